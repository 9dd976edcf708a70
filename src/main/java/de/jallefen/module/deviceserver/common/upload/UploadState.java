/*
 * Six upload states: NEW, RUNNING and RETRYING, then SUCCEED, ABORTED or FAILED.
 */
package de.jallefen.module.deviceserver.common.upload;

public enum UploadState {

    NEW,
    RUNNING,
    RETRYING,
    SUCCEED,
    ABORTED,
    FAILED;

}
