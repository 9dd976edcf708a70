/*
 * Contract for turning a software string into an ISoftwareVersion, with
 * FSoftwareVersionDecodeException signalling failure.
 */
package de.jallefen.module.deviceserver.device.info.software.instance;

import de.jallefen.module.deviceserver.device.info.software.FSoftwareVersionDecodeException;
import de.jallefen.module.deviceserver.device.info.software.ISoftwareVersion;

public interface ISoftwareDecoder
{
    public ISoftwareVersion decode(String pSoftware) throws FSoftwareVersionDecodeException;
}
