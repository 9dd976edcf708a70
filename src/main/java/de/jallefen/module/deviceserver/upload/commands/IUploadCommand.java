package de.jallefen.module.deviceserver.upload.commands;

import de.jallefen.module.deviceserver.command.ICommand;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;

/**
 * A command of the upload line ({@link de.jallefen.module.deviceserver.upload.FUpload}).
 */
public interface IUploadCommand extends ICommand {

    /**
     * @return the progress message shown while the command is sent, or null
     */
    FUploadMessage getUploadMessage();
}
