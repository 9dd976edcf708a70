/*
 * Service exception for the device-server module; it carries the application error that the device
 * service passes in for a failed check, save or delete.
 */
package de.jallefen.module.deviceserver.service;

import de.jallefen.app.FAppError;
import de.jallefen.service.FServiceException;

public class FDeviceServerServiceException
    extends
        FServiceException
{
    private static final long serialVersionUID = 3177259000956169997L;

    public FDeviceServerServiceException(FAppError pAppError)
    {
        super(pAppError);
    }
}
