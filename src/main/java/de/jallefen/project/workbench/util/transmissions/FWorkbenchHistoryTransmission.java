/*
 * Creates each history part as an FWorkbenchHistoryTransmissionPart, adds it to the list returned
 * by getTransmissionParts() and returns it to the caller.
 */
package de.jallefen.project.workbench.util.transmissions;

import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmission;
import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmissionPart;

public class FWorkbenchHistoryTransmission extends FHistoryTransmission
{
    @Override
    public FHistoryTransmissionPart createTransmissionPart()
    {
        FHistoryTransmissionPart tHistoryTransmissionPart = new FWorkbenchHistoryTransmissionPart();
        getTransmissionParts().add(tHistoryTransmissionPart);
        return tHistoryTransmissionPart;
    }
}
