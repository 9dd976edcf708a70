/*
 * Fills in the factory methods of FCommandTransmission: each create method builds a new empty data
 * object, passes it to the matching setter and returns that same instance for the caller to fill
 * in.
 */
package de.jallefen.project.workbench.util.transmissions;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.data.event.FEvent;
import de.jallefen.module.deviceserver.transmission.data.gps.FGps;
import de.jallefen.module.deviceserver.transmission.data.gps.FGpsQuality;
import de.jallefen.module.deviceserver.transmission.data.io.FInOut;

public class FWorkbenchCommandTransmission extends FCommandTransmission
{
    @Override
    public FGps createGps()
    {
        FGps tGps = new FGps();
        setGps(tGps);
        return tGps;
    }
    
    @Override
    public FEvent createEvent()
    {
        FEvent tEvent = new FEvent();
        setEvent(tEvent);
        return tEvent;
    }
    
    @Override
    public FInOut createInOut()
    {
        FInOut tInOut = new FInOut();
        setInOut(tInOut);
        return tInOut;
    }
    
    @Override
    public FGpsQuality createGpsQuality()
    {
        FGpsQuality tGpsQuality = new FGpsQuality();
        setGpsQuality(tGpsQuality);
        return tGpsQuality;
    }
}
