/*
 * Exception raised when a software version string cannot be decoded; it only passes a message on.
 */
package de.jallefen.module.deviceserver.device.info.software;

import de.jallefen.module.deviceserver.FDeviceServerException;

public class FSoftwareVersionDecodeException extends FDeviceServerException
{
    private static final long serialVersionUID = -5813386076756386487L;

    public FSoftwareVersionDecodeException(String pMessage)
    {
        super(pMessage);
    }
}
