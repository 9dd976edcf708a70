/*
 * Data access for upload tasks keyed by Long, with no extra methods.
 */
package de.jallefen.module.deviceserver.dao;

import de.jallefen.module.deviceserver.upload.job.IUploadTask;
import de.jallefen.persistence.dao.IDao;

public interface IUploadTaskDao extends IDao<IUploadTask, Long> {

	
	
}
