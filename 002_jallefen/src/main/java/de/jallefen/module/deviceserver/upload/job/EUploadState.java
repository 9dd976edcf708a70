/*
 * Lifecycle states of one upload task, which starts at NEW.
 */
package de.jallefen.module.deviceserver.upload.job;

public enum EUploadState
{
   NEW, RUNNING, RETRYING, SUCCEED, ABORTED, FAILED;
}
