/*
 * Outcome codes that file requesters return for a whole file.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.requester;

public enum FileRequesterResult {

	SUCCESS, 
	CRC_FAILED, 
	FAILED, 
	ERROR;
}
