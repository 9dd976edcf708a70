package de.jallefen.module.deviceserver.server.filetransfer.commands;

import de.jallefen.module.deviceserver.command.ICommand;

/**
 * marker interface for file transfer commands
 * 
 */
public interface IFileTransferCommand extends ICommand
{

}
