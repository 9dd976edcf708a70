/*
 * Loads upload tasks stored as FUploadTask rows through the base persistence DAO and adds a lookup
 * of all tasks with a given imei.
 */
package de.jallefen.module.deviceserver.dao.persistence;

import de.jallefen.module.deviceserver.dao.IUploadTaskDao;
import de.jallefen.module.deviceserver.upload.job.FUploadTask;
import de.jallefen.module.deviceserver.upload.job.IUploadTask;
import de.jallefen.persistence.FConnection;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.dao.FBasePersistenceDao;
import de.jallefen.persistence.query.ICondition;

import java.util.ArrayList;
import java.util.List;

public class FUploadTaskPersistenceDao extends FBasePersistenceDao<IUploadTask, Long> implements IUploadTaskDao {

  protected FUploadTaskPersistenceDao() {
    super(FUploadTask.class);
  }

  @Override
  protected IUploadTask getKeyEntity(Long pTaskId) {
    // The key entity sets only the task id; no other field is filled.
    IUploadTask tUploadTask = new FUploadTask();
    tUploadTask.setTaskId(pTaskId);
    return tUploadTask;
  }
  
  @Override
  public List<IUploadTask> findByImei(long imei) {
    // Starts empty, so a persistence failure returns an empty list rather than null.
    List<IUploadTask> tEntities = new ArrayList<IUploadTask>();
    FConnection tConnection = null;
    try {
      tConnection = this.getConnection();
      ICondition condition = tConnection.createCondition().equals("imei", Long.valueOf(imei));
      // The persister's result is cast unchecked to List<IUploadTask> and replaces the prepared
      // empty list.
      tEntities = (List) tConnection.getPersister().load(FUploadTask.class, condition);
    } catch (FPersistenceException e) {
      this.mLogger.error("failed to find all entities", e);
    } finally {
      this.releaseConnection(tConnection);
    }
    return tEntities;
  }

}
