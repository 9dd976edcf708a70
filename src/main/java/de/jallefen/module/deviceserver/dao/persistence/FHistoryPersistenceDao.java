/*
 * Removes from the caller's map every history part whose timestamp already has a row in the gps
 * table for the given IMEI, so the map ends up holding only parts not yet stored. The map is
 * changed in place and nothing is returned. A persistence failure is only logged, which can leave
 * the map partly trimmed.
 */
package de.jallefen.module.deviceserver.dao.persistence;

import de.jallefen.module.deviceserver.dao.IHistoryDao;
import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmissionPart;
import de.jallefen.persistence.FConnection;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.IResult;
import de.jallefen.persistence.dao.FAbstractPersistenceDao;
import de.jallefen.persistence.query.EQueryType;
import de.jallefen.persistence.query.FQuery;
import de.jallefen.util.FStringUtils;

import java.util.Map;

public class FHistoryPersistenceDao extends FAbstractPersistenceDao implements IHistoryDao
{
    
    @Override
    public void checkHistoryParts(long pImei, Map<Long, FHistoryTransmissionPart> pPartsToCheck)
    {
        FConnection tConnection = null;
        
        try
        {
            tConnection = getConnection();
            
            // The map keys are the gps timestamps, and they are joined into one comma-separated
            // string that the IN condition below uses.
            String tTimestamps = FStringUtils.collectionToCommaDelimitedString(pPartsToCheck.keySet());
            
            FQuery tQuery = tConnection.createQuery(EQueryType.SELECT);
            
            tQuery.newSource("gps");
            tQuery.addColumn(tConnection.getQuerySyntax().distinct("gpstime"));
            // With keys 100, 200 and 300, where only 200 is stored for this IMEI, one distinct
            // gpstime row comes back.
            tQuery.getCondition().equals("imei", pImei).in("gpstime", tTimestamps);
            
            IResult tResult = tConnection.select(tQuery.toString());
            
            while (tResult.next())
            {
                // Each returned timestamp is removed as a key. In the example, only the entries
                // for 100 and 300 stay in the map.
                pPartsToCheck.remove(tResult.getLong("gpstime"));
            }
            tResult.close();
        }
        catch (FPersistenceException tException)
        {
            mLogger.error("failed to check history parts", tException);
        }
        finally
        {
            releaseConnection(tConnection);
        }
    }
    
}
