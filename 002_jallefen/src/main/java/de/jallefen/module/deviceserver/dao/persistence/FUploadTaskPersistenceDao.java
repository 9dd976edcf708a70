/*
 * Stores upload tasks with the entity class fixed to FUploadTask. Key entities are created
 * directly with new instead of through a factory.
 */
package de.jallefen.module.deviceserver.dao.persistence;

import de.jallefen.module.deviceserver.dao.IUploadTaskDao;
import de.jallefen.module.deviceserver.upload.job.FUploadTask;
import de.jallefen.module.deviceserver.upload.job.IUploadTask;
import de.jallefen.persistence.dao.FBasePersistenceDao;

/**
 * Upload task DAO using DB persistence.
 *
 */
public class FUploadTaskPersistenceDao extends FBasePersistenceDao<IUploadTask, Long> implements IUploadTaskDao {

	/**
	 * Creates the upload task DAO.
	 *
	 */
	protected FUploadTaskPersistenceDao() {

		super( FUploadTask.class );
	}

	@Override
	protected IUploadTask getKeyEntity( Long pTaskId ) {

		// The key entity has only its task id set.
		IUploadTask tUploadTask = new FUploadTask();
		tUploadTask.setTaskId( pTaskId );
		return tUploadTask;
	}
}
