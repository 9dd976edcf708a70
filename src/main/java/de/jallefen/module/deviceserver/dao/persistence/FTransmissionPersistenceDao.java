/*
 * Stores transmissions and reads them back, using a Spring ObjectFactory to create a fresh
 * transmission instance for each lookup and each result row. Simple lookups go through the
 * connection's persister with an ICondition. Queries that join transmissions with gps, events or
 * key/value rows are built with FQuery and read row by row from IResult. Each public method takes
 * its own connection and releases it in a finally block. Persistence errors are logged and turned
 * into null or empty results, not thrown.
 */
package de.jallefen.module.deviceserver.dao.persistence;

import de.jallefen.module.deviceserver.dao.ITransmissionDao;
import de.jallefen.module.deviceserver.dao.filter.FTransmissionFilter;
import de.jallefen.module.deviceserver.dao.keys.FTransmissionKey;
import de.jallefen.module.deviceserver.transmission.ITransmission;
import de.jallefen.module.deviceserver.transmission.data.event.EEventType;
import de.jallefen.module.deviceserver.transmission.data.event.IEvent;
import de.jallefen.module.deviceserver.transmission.data.gps.FGps;
import de.jallefen.module.deviceserver.transmission.data.keyvalue.FKeyValue;
import de.jallefen.module.deviceserver.transmission.data.keyvalue.IKeyValue;
import de.jallefen.persistence.FConnection;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.IPersister;
import de.jallefen.persistence.IResult;
import de.jallefen.persistence.dao.FBasePersistenceDao;
import de.jallefen.persistence.query.EQueryType;
import de.jallefen.persistence.query.FQuery;
import de.jallefen.persistence.query.ICondition;
import de.jallefen.persistence.query.IQuerySyntax;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.ObjectFactory;

public class FTransmissionPersistenceDao extends FBasePersistenceDao<ITransmission, FTransmissionKey> implements
        ITransmissionDao
{
    
    /**
     * Supplies a new, unsaved transmission each time getObject is called. It is the only source of
     * transmission instances in this class.
     */
    private ObjectFactory<ITransmission> mTransmissionFactory;
    
    
    protected FTransmissionPersistenceDao(ObjectFactory<ITransmission> pTransmissionFactory)
    {
        // One instance is created only so its concrete class can be passed to the base class as
        // the entity class. The instance itself is then discarded.
        super(pTransmissionFactory.getObject().getClass());
        
        mTransmissionFactory = pTransmissionFactory;
    }
    
    
    @Override
    protected ITransmission getKeyEntity(FTransmissionKey pKey)
    {
        // Builds an entity that carries only the two key fields, transmission id and IMEI, taken
        // from the composite key.
        ITransmission tTransmission = mTransmissionFactory.getObject();
        
        tTransmission.setTransmissionId(pKey.getTransmissionId());
        tTransmission.setImei(pKey.getImei());
        
        return tTransmission;
    }
    
    @Override
    public ITransmission findByTransmissionId(long pTransmissionId)
    {
        // The empty instance is filled by the persister. It is replaced with null when nothing
        // matches or when loading fails.
        ITransmission tTransmission = mTransmissionFactory.getObject();
        FConnection tConnection = null;
        
        try
        {
            tConnection = getConnection();
            
            ICondition tCondition = tConnection.createCondition();
            
            // Matches on transmissionid alone; the IMEI takes no part in this lookup.
            tCondition.equals("transmissionid", pTransmissionId);
            IPersister tPersister = tConnection.getPersister();
            if (!tPersister.load(tTransmission, tCondition))
            {
                tTransmission = null;
            }
        }
        catch (FPersistenceException tException)
        {
            mLogger.error("failed to find transmission by transmissionid", tException);
            tTransmission = null;
        }
        finally
        {
            releaseConnection(tConnection);
        }
        
        return tTransmission;
    }
    
    @Override
    public List<ITransmission> findEventTransmissions(long pImei, long pStart, long pEnd, EEventType... pEventTypes)
    {
        List<ITransmission> tTransmissions = new ArrayList<ITransmission>();
        FConnection tConnection = null;
        
        try
        {
            tConnection = getConnection();
            
            FQuery tQuery = tConnection.createQuery(EQueryType.SELECT);
            
            IQuerySyntax tSyntax = tQuery.getQuerySyntax();
            
            ICondition tGpsCondition = tQuery.newCondition();
            // Compares transmission ids across the two tables instead of comparing against a
            // literal value.
            tGpsCondition.equalsField(tSyntax.qualifiedName("transmissions", "transmissionid"),
                    tSyntax.qualifiedName("gps", "transmissionid"));
            
            ICondition tEventCondition = tQuery.newCondition();
            tEventCondition.equalsField(tSyntax.qualifiedName("transmissions", "transmissionid"),
                    tSyntax.qualifiedName("events", "transmissionid"));
            
            // The inner join keeps only transmissions that have at least one event. The left outer
            // join keeps them even when they have no gps row, and then the gps columns are null.
            tQuery.newSource("transmissions").joinInner("events", tEventCondition)
                    .joinLeftOuter("gps", tGpsCondition);
            
            tQuery.addColumn(tSyntax.allFromSource("transmissions"));
            tQuery.addColumn(tSyntax.allFromSource("gps"));
            tQuery.addColumn(tSyntax.allFromSource("events"));
            
            // Newest events come first.
            tQuery.getCondition().equals(tSyntax.qualifiedName("transmissions", "imei"), pImei)
                    .order_desc(tSyntax.qualifiedName("events", "eventtime"));
            
            if (pEventTypes != null && pEventTypes.length > 0)
            {
                // event types are not applied to the query
            }
            
            // A bound of zero or less counts as not set. With pStart 0 and pEnd 1000, only the
            // lessEqual branch runs, so the result holds every event with eventtime up to 1000.
            boolean tStart = pStart > 0;
            boolean tEnd = pEnd > 0;
            if (tStart && tEnd)
            {
                tQuery.getCondition().between(tSyntax.qualifiedName("events", "eventtime"), pStart, pEnd);
            }
            else if (tStart)
            {
                tQuery.getCondition().greaterEqual(tSyntax.qualifiedName("events", "eventtime"), pStart);
            }
            else if (tEnd)
            {
                tQuery.getCondition().lessEqual(tSyntax.qualifiedName("events", "eventtime"), pEnd);
            }
            
            IResult tResult = tConnection.select(tQuery.toString());
            // Each result row becomes a new transmission object. A transmission joined to two
            // events therefore shows up twice in the list, once per event.
            while (tResult.next())
            {
                ITransmission tTransmission = mTransmissionFactory.getObject();
                if (!tTransmission.load(tResult))
                {
                    // Rows whose transmission columns cannot be loaded are skipped entirely.
                    continue;
                }
                
                // The event is created through the transmission. If the event columns fail to
                // load, the event reference is cleared, so the transmission is still added without
                // an event.
                IEvent tEvent = tTransmission.createEvent();
                if (!tEvent.load(tResult))
                {
                    tTransmission.setEvent(null);
                }
                
                // A null gpstime means the left outer join found no gps row, so no FGps is built.
                // The transmission then keeps whatever gps it had when created.
                if (tResult.getString("gpstime") != null)
                {
                    FGps tGps = new FGps();
                    if (tGps.load(tResult))
                    {
                        tTransmission.setGps(tGps);
                    }
                }
                
                tTransmissions.add(tTransmission);
            }
            tResult.close();
        }
        catch (FPersistenceException tException)
        {
            mLogger.error("failed to find event transmissions", tException);
        }
        finally
        {
            releaseConnection(tConnection);
        }
        
        // The list is returned even after an error, and may then be empty or hold only the rows
        // read before the failure.
        return tTransmissions;
    }
    
    @Override
    public ITransmission findLastWithFix(long pImei)
    {
        ITransmission tTransmission = mTransmissionFactory.getObject();
        FConnection tConnection = null;
        
        try
        {
            tConnection = getConnection();
            
            FQuery tQuery = tConnection.createQuery(EQueryType.SELECT);
            
            // Adding gps as a second source and matching ids in the WHERE clause gives an implicit
            // join, so only transmissions that have a gps row qualify.
            tQuery.newSource("transmissions").add("gps");
            tQuery.addColumn("transmissions.transmissionid");
            
            // Takes the single row with a gps fix that has the latest transmissiontime, not the
            // latest gpstime.
            tQuery.getCondition().equalsField("transmissions.transmissionid", "gps.transmissionid")
                    .equals("transmissions.imei", pImei).equals("gps.fix", true)
                    .order_desc("transmissions.transmissiontime").limit(1);
            
            IResult tResult = tConnection.select(tQuery.toString());
            boolean tFound = tResult.next();
            // When no row is found, the id falls back to 0, but it is never used because of the
            // tFound check below.
            long tTransmissionId = tFound ? tResult.getLong("transmissions.transmissionid") : 0;
            tResult.close();
            
            ICondition tCondition = tConnection.createCondition();
            
            tCondition.equals("transmissionid", tTransmissionId);
            IPersister tPersister = tConnection.getPersister();
            // The check on tFound comes first and short-circuits, so the persister is called only
            // when a candidate id exists. The result is null when no fix exists or loading fails.
            if (!tFound || !tPersister.load(tTransmission, tCondition))
            {
                tTransmission = null;
            }
        }
        catch (FPersistenceException tException)
        {
            mLogger.error("failed to find transmission by transmissionid", tException);
            tTransmission = null;
        }
        finally
        {
            releaseConnection(tConnection);
        }
        
        return tTransmission;
    }
    
    @Override
    public ITransmission findLastValid(long pImei)
    {
        ITransmission tTransmission = null;
        FConnection tConnection = null;
        
        try
        {
            tConnection = getConnection();
            
            long tTransmissionId = 0;
            
            FQuery tQuery = tConnection.createQuery(EQueryType.SELECT);
            
            tQuery.newSource("transmissions").add("gps");
            tQuery.addColumn("transmissions.transmissionid");
            
            // Unlike findLastWithFix, this ranks fixed positions by gps.gpstime, so the chosen
            // transmission is the one whose position is newest, not the one received last.
            tQuery.getCondition().equalsField("transmissions.transmissionid", "gps.transmissionid")
                    .equals("transmissions.imei", pImei).equals("gps.fix", true).order_desc("gps.gpstime").limit(1);
            
            IResult tResult = tConnection.select(tQuery.toString());
            if (tResult.next())
            {
                tTransmissionId = tResult.getLong("transmissions.transmissionid");
            }
            tResult.close();
            
            // When no row is found, the key holds transmission id 0. The finally block still
            // releases this method's connection after findByKey returns.
            return findByKey(new FTransmissionKey(tTransmissionId, pImei));
        }
        catch (FPersistenceException tException)
        {
            mLogger.error("failed to find last valid transmission by imei", tException);
        }
        finally
        {
            releaseConnection(tConnection);
        }
        
        // Reached only after a persistence error, so the method then returns null.
        return tTransmission;
    }
    
    @Override
    public <T extends ITransmission> T findLastValid(Class<T> pTransmissionClass, long pImei)
    {
        T tTransmission = null;
        FConnection tConnection = null;
        
        try
        {
            tConnection = getConnection();
            
            long tTransmissionId = 0;
            
            FQuery tQuery = tConnection.createQuery(EQueryType.SELECT);
            
            tQuery.newSource("transmissions").add("gps");
            tQuery.addColumn("transmissions.transmissionid");
            
            // Same selection as findLastValid(long), using the newest gpstime with a fix. The
            // difference is that the row is loaded as the caller's class.
            tQuery.getCondition().equalsField("transmissions.transmissionid", "gps.transmissionid")
                    .equals("transmissions.imei", pImei).equals("gps.fix", true).order_desc("gps.gpstime").limit(1);
            
            IResult tResult = tConnection.select(tQuery.toString());
            if (tResult.next())
            {
                tTransmissionId = tResult.getLong("transmissions.transmissionid");
            }
            tResult.close();
            
            ICondition tCondition = tConnection.createCondition();
            tCondition.equals("transmissionid", tTransmissionId);
            // Loads by transmissionid only, into instances of pTransmissionClass. With no matching
            // row the id stays 0, the list is usually empty, and null is returned.
            List<T> tTransmissions = tConnection.getPersister().load(pTransmissionClass, tCondition);
            
            if (tTransmissions != null && !tTransmissions.isEmpty())
            {
                tTransmission = tTransmissions.get(0);
            }
        }
        catch (FPersistenceException tException)
        {
            mLogger.error("failed to find last valid transmission by imei", tException);
        }
        finally
        {
            releaseConnection(tConnection);
        }
        
        return tTransmission;
    }
    
    @Override
    public List<ITransmission> findFiltered(FTransmissionFilter pFilter)
    {
        // Uses the DAO's own entity class, which is the class of the factory's instances, so the
        // result type matches the no-class variant.
        return findFiltered(getEntityClass(), pFilter);
    }
    
    @Override
    public <T extends ITransmission> List<T> findFiltered(Class<T> pTransmissionClass, FTransmissionFilter pFilter)
    {
        List<T> tTransmissions = new ArrayList<T>();
        FConnection tConnection = null;
        
        try
        {
            tConnection = getConnection();
            
            ICondition tCondition = tConnection.createCondition();
            
            // A null filter adds no constraints to the condition. Each filter field is also
            // ignored when it is 0 or negative.
            if (pFilter != null)
            {
                if (pFilter.getImei() > 0)
                {
                    tCondition.equals("imei", pFilter.getImei());
                }
                if (pFilter.getContent() > 0)
                {
                    // Content is applied through logicAnd rather than equals, and only when it is
                    // positive.
                    tCondition.logicAnd("content", pFilter.getContent());
                }
                
                // Time bounds follow the same rule as in findEventTransmissions. With start 500
                // and end 0, only transmissiontime >= 500 is applied.
                boolean tStart = pFilter.getStartTime() > 0;
                boolean tEnd = pFilter.getEndTime() > 0;
                if (tStart && tEnd)
                {
                    tCondition.between("transmissiontime", pFilter.getStartTime(), pFilter.getEndTime());
                }
                else if (tStart)
                {
                    tCondition.greaterEqual("transmissiontime", pFilter.getStartTime());
                }
                else if(tEnd)
                {
                    tCondition.lessEqual("transmissiontime", pFilter.getEndTime());
                }
            }
            

            IPersister tPersister = tConnection.getPersister();
            // Replaces the empty default list. If loading throws, the empty list is returned.
            tTransmissions = tPersister.load(pTransmissionClass, tCondition);
        }
        catch (FPersistenceException tException)
        {
            mLogger.error("failed to find filtered transmissions", tException);
        }
        finally
        {
            releaseConnection(tConnection);
        }
        
        return tTransmissions;
    }


    @Override
    public List<? extends IKeyValue> findLastValidKeyValues(long imei) {
        List<FKeyValue> keyValues = new ArrayList<FKeyValue>();
        FConnection tConnection = null;
        
        try
        {
            tConnection = getConnection();
            
            // The inner query lists every key/value row of the IMEI, highest keyvalueid first.
            FQuery innerQuery = tConnection.createQuery(EQueryType.SELECT);
            innerQuery.newSource("keyvalues");
            innerQuery.addColumn("*");
            innerQuery.getCondition().equals("imei", imei).order_desc("keyvalueid");
            
            FQuery outerQuery = tConnection.createQuery(EQueryType.SELECT);
            // The inner query is wrapped as a derived table named reordered so the grouping runs
            // over the id-descending rows.
            outerQuery.newSource("("+innerQuery.toString()+") AS reordered");
            outerQuery.addColumn("*");
            // Grouping by tkey yields one row per key. Which of a key's rows supplies the other
            // columns is decided by the database.
            outerQuery.getCondition().groupBy("tkey");
            
            IResult result = tConnection.select(outerQuery.toString());
            while (result.next())
            {
                FKeyValue keyValue = new FKeyValue();
                // Marked as not new because each row comes from the database.
                keyValue.setNew(false);
                keyValue.setImei(result.getLong("imei"));
                keyValue.setTransmissionId(result.getLong("transmissionid"));
                keyValue.setKeyValueId(result.getLong("keyvalueid"));
                keyValue.setKey(result.getString("tkey"));
                keyValue.setValue(result.getString("tvalue"));
                
                keyValues.add(keyValue);
            }
            result.close();
        }
        catch (FPersistenceException tException)
        {
            mLogger.error("Failed to find latest key/value pairs.", tException);            
        }
        finally
        {
            releaseConnection(tConnection);
        }
        
        
        // Each element is an FKeyValue, which is why the method can declare a list of IKeyValue
        // subtypes.
        return keyValues;
    }

  
}
