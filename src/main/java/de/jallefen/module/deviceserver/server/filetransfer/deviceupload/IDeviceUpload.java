package de.jallefen.module.deviceserver.server.filetransfer.deviceupload;

/**
 * Holds upload information on a device.
 */
public interface IDeviceUpload {

}
