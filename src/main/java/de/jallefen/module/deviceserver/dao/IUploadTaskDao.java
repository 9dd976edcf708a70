/*
 * DAO for upload tasks keyed by Long, with lookups of all tasks of one IMEI and of one task by its
 * upload UUID.
 */
package de.jallefen.module.deviceserver.dao;

import de.jallefen.module.deviceserver.upload.job.IUploadTask;
import de.jallefen.persistence.dao.IDao;

import java.util.List;
import java.util.UUID;

public interface IUploadTaskDao extends IDao<IUploadTask, Long> {

    List<IUploadTask> findByImei(long pImei);

    IUploadTask findByUploadId(UUID pUploadId);

}
