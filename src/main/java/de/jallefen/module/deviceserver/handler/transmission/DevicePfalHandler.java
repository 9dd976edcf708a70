/*
 * Relays the PFAL command text of a received DevicePfalTransmission to the server session of its
 * target device. handleMessage is fully overridden, so none of the default saving, publishing or
 * device notification of FDefaultTransmissionHandler takes place.
 */
package de.jallefen.module.deviceserver.handler.transmission;

import com.google.common.base.Strings;

import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;
import de.jallefen.module.deviceserver.transmission.extended.DevicePfalTransmission;

import org.apache.mina.core.session.IoSession;
import org.springframework.beans.factory.annotation.Autowired;

public class DevicePfalHandler extends FDefaultTransmissionHandler<DevicePfalTransmission> {

    @Autowired
    private FServerSessionManager serverSessionManager;

    @Override
    public void handleMessage(IoSession session, DevicePfalTransmission transmission) throws Exception {
        // The session is looked up by the target device's id, not the sender's. If no session is
        // found, the command is only logged and dropped.
        FAbstractServerSession serverSession = serverSessionManager.getServerSession(Long.valueOf(transmission.getTargetImei()));
        if (serverSession == null) {
            mLogger.info("[{}]: Failed to send PFAL to target device {}, no session found!", transmission.getImei(), transmission.getTargetImei());
            return;
        }
        String command = transmission.getPfal();
        // Both null and empty command text are rejected before any command object is built.
        if (Strings.isNullOrEmpty(command)) {
            mLogger.warn("[{}]: Failed to send PFAL to target device {}, command was empty!", transmission.getImei(), transmission.getTargetImei());
            return;
        }

        FPfalCommand pfalCommand = new FPfalCommand(serverSession, command, null);
        // The command goes out on the target's session; the sender's session receives nothing.
        serverSession.send(pfalCommand);
    }
}
