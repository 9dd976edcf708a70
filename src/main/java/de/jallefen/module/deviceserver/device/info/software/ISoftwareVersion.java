/*
 * Empty interface, used as the result type of ISoftwareDecoder.decode.
 */
package de.jallefen.module.deviceserver.device.info.software;

public interface ISoftwareVersion
{
}
