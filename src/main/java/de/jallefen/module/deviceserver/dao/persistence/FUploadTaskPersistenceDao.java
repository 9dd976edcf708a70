/*
 * Stores upload tasks keyed by a long task id, always using FUploadTask as the concrete class, and
 * finds them either by device IMEI or by upload UUID. Each finder takes its own connection and
 * releases it in a finally block. A persistence error is logged and yields an empty list or null.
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
import java.util.UUID;

public class FUploadTaskPersistenceDao extends FBasePersistenceDao<IUploadTask, Long> implements IUploadTaskDao
{
    
    protected FUploadTaskPersistenceDao()
    {
        super(FUploadTask.class);
    }
    
    
    @Override
    protected IUploadTask getKeyEntity(Long pTaskId)
    {
        // Creates a task that carries only the key field, the task id.
        IUploadTask tUploadTask = new FUploadTask();
        
        tUploadTask.setTaskId(pTaskId);
        
        return tUploadTask;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public List<IUploadTask> findByImei(final long imei)
    {
        List<IUploadTask> tEntities = new ArrayList<IUploadTask>();
        FConnection tConnection = null;
        
        try
        {
            tConnection = getConnection();
            ICondition condition = tConnection.createCondition().equals("imei", imei);
            // The raw cast lets the list of FUploadTask be returned as a list of IUploadTask,
            // which the unchecked suppression above covers.
            tEntities = (List) tConnection.getPersister().load(FUploadTask.class, condition);
        }
        catch (FPersistenceException tException)
        {
            mLogger.error("failed to find all entities", tException);
        }
        finally
        {
            releaseConnection(tConnection);
        }
        
        // On error the empty list created at the start is returned.
        return tEntities;
    }


    @Override
    public IUploadTask findByUploadId(final UUID uploadId)
    {
        FConnection tConnection = null;
        IUploadTask uploadTask = null;
        try
        {
            tConnection = getConnection();
            // The UUID is matched by its string form, so uploadId must not be null.
            ICondition condition = tConnection.createCondition().equals("uploadid", uploadId.toString());
            List<FUploadTask> tasks = tConnection.getPersister().load(FUploadTask.class, condition);
            // Only the first match is used; if several tasks share an upload id, the rest are
            // ignored.
            if (!tasks.isEmpty()) {
                uploadTask = tasks.get(0);
            }
        } catch (FPersistenceException e) {
            mLogger.error("failed to find all entities", e);
        } finally {
            releaseConnection(tConnection);
        }
        
        return uploadTask;
    }
    
}
