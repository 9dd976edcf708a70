/*
 * Stores upload tasks keyed by a Long id and lists every task that belongs to one imei.
 */
package de.jallefen.module.deviceserver.dao;

import de.jallefen.module.deviceserver.upload.job.IUploadTask;
import de.jallefen.persistence.dao.IDao;

import java.util.List;

public interface IUploadTaskDao extends IDao<IUploadTask, Long> {

  public List<IUploadTask> findByImei(long imei);

}
