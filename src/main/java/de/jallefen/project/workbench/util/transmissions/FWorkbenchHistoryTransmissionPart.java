/*
 * Factory methods for one history part: createGps, createEvent and createInOut each build a new
 * empty object, pass it to the matching setter and return that same instance. No GPS quality
 * factory is defined here.
 */
package de.jallefen.project.workbench.util.transmissions;

import de.jallefen.module.deviceserver.transmission.data.event.FEvent;
import de.jallefen.module.deviceserver.transmission.data.gps.FGps;
import de.jallefen.module.deviceserver.transmission.data.io.FInOut;
import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmissionPart;

public class FWorkbenchHistoryTransmissionPart extends FHistoryTransmissionPart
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
        FInOut tVectors = new FInOut();
        setInOut(tVectors);
        return tVectors;
    }
}
