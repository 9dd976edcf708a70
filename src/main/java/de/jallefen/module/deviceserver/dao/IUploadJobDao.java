/*
 * Data access for upload jobs keyed by Integer, adding a lookup by task id and updateWithoutTasks.
 */
package de.jallefen.module.deviceserver.dao;

import de.jallefen.module.deviceserver.upload.job.IUploadJob;
import de.jallefen.persistence.dao.IDao;

public interface IUploadJobDao extends IDao<IUploadJob, Integer> {
	
	IUploadJob findByTaskId(long pTaskId);
	
	boolean updateWithoutTasks(final IUploadJob pJob);
	
}
