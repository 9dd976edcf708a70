/*
 * Base type whose subclasses render themselves as command text for sending.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.commands;

public abstract class FileTransferUploadCommand {

    public abstract String getCommandString();
}
