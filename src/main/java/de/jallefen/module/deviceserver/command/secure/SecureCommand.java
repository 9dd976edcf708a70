/*
 * Builds a device command whose payload comes from the SecureCommandEncoder bean, all at
 * construction time. It looks up the device for the session's IMEI to get its production id, then
 * encodes that id with the command byte and data. The result is wrapped in a $PFAL Secured frame
 * and stored as the command bytes. Subclasses only choose the command byte and the data.
 */
package de.jallefen.module.deviceserver.command.secure;

import de.jallefen.module.deviceserver.command.FAbstractCommand;
import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.manager.FDeviceManager;
import de.jallefen.module.deviceserver.security.command.SecureCommandEncoder;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.spring.beans.BeanFactorySingleton;

public abstract class SecureCommand extends FAbstractCommand
{
    public SecureCommand(FAbstractSession pSession, ICommandReceiver pReceiver, byte command, byte[] data)
    {
        super(pSession, pReceiver);
        createCommand(command, data);
    }

    private void createCommand(byte command, byte[] data)
    {
        final SecureCommandEncoder secureCommandEncoder = BeanFactorySingleton.getInstance().getBean(SecureCommandEncoder.class);

        // This is null when no device is known for the IMEI, and the encoder then gets a null
        // production id.
        final String productionId = determineProductionId();
        final String commandData = secureCommandEncoder.encodeCommand(productionId, command, data);

        // A null encoder result makes the constructor throw IllegalStateException, so no command
        // object exists without a payload.
        if (commandData != null)
        {
            // the encoded payload is wrapped into a secured PFAL frame
            final String secureCommand = String.format("$PFAL:ID%s,Secured,\"%s\"\r\n", getId(), commandData);
            // getBytes here and new String in getCommandString both use the platform default
            // charset. The frame carries the command id from getId(), the payload in quotes and a
            // closing CR LF.
            mCommandData = secureCommand.getBytes();
        }
        else
        {
            throw new IllegalStateException("Illegal secure command");
        }
    }

    private String determineProductionId()
    {
        final FDeviceManager deviceManager = BeanFactorySingleton.getInstance().getBean(FDeviceManager.class);
        final IDevice device = deviceManager.getDevice(getImei());

        if (device != null)
        {
            return device.getProductionId();
        }

        return null;
    }

    @Override
    public String getCommandString()
    {
        return new String(mCommandData);
    }
}
