package de.jallefen.module.deviceserver.server.filetransfer;

/**
 * Filetransfer manager for manage all filetransfers
 */
public class FFileTransferManager
{

}
