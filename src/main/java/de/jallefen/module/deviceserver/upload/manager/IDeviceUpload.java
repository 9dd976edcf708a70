/*
 * Gives access to the job and the task that one device upload pairs.
 */
package de.jallefen.module.deviceserver.upload.manager;

import de.jallefen.module.deviceserver.upload.job.IUploadJob;
import de.jallefen.module.deviceserver.upload.job.IUploadTask;

public interface IDeviceUpload {

  IUploadJob getJob();
  IUploadTask getTask();
  
}
