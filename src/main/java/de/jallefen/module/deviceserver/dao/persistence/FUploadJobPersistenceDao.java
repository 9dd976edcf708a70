/*
 * Stores upload jobs keyed by an integer job id and adds two custom operations: finding the job
 * that owns a task, and updating a job's status columns alone. Each job instance comes from a
 * Spring ObjectFactory, and each operation uses its own connection, released in a finally block.
 * The base class is told to sort jobs by creation time, oldest first. Errors are logged and
 * reported as null or false.
 */
package de.jallefen.module.deviceserver.dao.persistence;

import de.jallefen.module.deviceserver.dao.IUploadJobDao;
import de.jallefen.module.deviceserver.upload.job.IUploadJob;
import de.jallefen.persistence.FConnection;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.dao.FBasePersistenceDao;
import de.jallefen.persistence.query.EQueryType;
import de.jallefen.persistence.query.FQuery;
import de.jallefen.persistence.query.ICondition;

import org.springframework.beans.factory.ObjectFactory;

public class FUploadJobPersistenceDao extends FBasePersistenceDao<IUploadJob, Integer> implements IUploadJobDao
{
    
    /**
     * Every call to getObject supplies a fresh job instance.
     */
    private ObjectFactory<IUploadJob> mUploadJobFactory;
    
    
    protected FUploadJobPersistenceDao(ObjectFactory<IUploadJob> pUploadJobFactory)
    {
        // The factory's concrete class becomes the entity class of the base DAO; the instance made
        // for this is discarded.
        super(pUploadJobFactory.getObject().getClass());
        
        mUploadJobFactory = pUploadJobFactory;
    }
    
    
    @Override
    protected IUploadJob getKeyEntity(Integer pJobId)
    {
        IUploadJob tUploadJob = mUploadJobFactory.getObject();
        
        tUploadJob.setJobId(pJobId);
        
        return tUploadJob;
    }
    
    @Override
    public IUploadJob findByTaskId(long pTaskId)
    {
        IUploadJob tUploadJob = null;
        FConnection tConnection = null;
        
        try
        {
            tConnection = getConnection();
            
            FQuery tTaskQuery = tConnection.createQuery(EQueryType.SELECT);
            
            // Builds a subquery that selects the job id owning the given task.
            tTaskQuery.newSource("uploadtasks");
            tTaskQuery.addColumn("jobid");
            tTaskQuery.getCondition().equals("taskid", pTaskId);
            
            ICondition tCondition = tConnection.createCondition();
            
            // The subquery text becomes the IN list, so the job is matched through its task
            // without a separate round trip.
            tCondition.in("jobid", tTaskQuery.toString());
            
            tUploadJob = mUploadJobFactory.getObject();
            // The job loads itself using the connection and condition. It becomes null when no job
            // matches.
            if (!tUploadJob.load(tConnection, tCondition))
            {
                tUploadJob = null;
            }
        }
        catch (FPersistenceException tException)
        {
            mLogger.error("failed to find uploadjob by taskid", tException);
            tUploadJob = null;
        }
        finally
        {
            releaseConnection(tConnection);
        }
        
        return tUploadJob;
    }
    
    @Override
    public boolean updateWithoutTasks(IUploadJob pUploadJob)
    {
        boolean tSuccess = false;
        
        // A null job or a job id of 0 counts as unsaved and returns false without opening a
        // connection.
        if (pUploadJob == null || pUploadJob.getJobId() == 0)
        {
            return tSuccess;
        }
        
        FConnection tConnection = null;
        
        try
        {
            tConnection = getConnection();
            
            FQuery tQuery = tConnection.createQuery(EQueryType.UPDATE);
            
            tQuery.newSource("uploadjobs");
            // Only started, finished and state are written; the job's tasks and any other columns
            // are left untouched.
            tQuery.addAssignment("started", tConnection.toQuery(pUploadJob.getStarted()));
            tQuery.addAssignment("finished", tConnection.toQuery(pUploadJob.getFinished()));
            tQuery.addAssignment("state", tConnection.toQuery(pUploadJob.getState()));
            tQuery.getCondition().equals("jobid", pUploadJob.getJobId());
            
            // True only when exactly one row changed. A missing job id yields 0 rows and therefore
            // false.
            tSuccess = tConnection.execute(tQuery.toString()).getAffectedRows() == 1;
        }
        catch (FPersistenceException tException)
        {
            mLogger.error("failed to update job", tException);
        }
        finally
        {
            releaseConnection(tConnection);
        }
        
        return tSuccess;
    }
    
    @Override
    protected ICondition getSortCondition(FConnection pConnection) throws FPersistenceException
    {
        // Orders by the created column, ascending, so jobs are returned oldest first.
        return pConnection.createCondition().order_asc("created");
    }
    
}
