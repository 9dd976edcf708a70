/*
 * Job that asks a device for its extended version info. Execute checks the device and starts the
 * thread only when the production id is missing or the extended version flag is false. Run then
 * sends the extended version command over the device's current session and waits for it.
 */
package de.jallefen.module.deviceserver.device.jobs;

import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.impl.FMsgVersionCompleteExtCommand;
import de.jallefen.module.deviceserver.command.transmitter.FTransmitter;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;

import org.springframework.beans.factory.annotation.Autowired;

public class FRequestExtVersionInfo extends FAbstractDeviceJob
{
    @Autowired
    private FServerSessionManager mServerSessionManager;

    public FRequestExtVersionInfo()
    {
        super.setName("RequestExtVersionJob");
    }

    @Override
    public void execute()
    {
        IDevice tDevice = getDevice();

        if (tDevice != null)
        {
            // Thread.start throws IllegalThreadStateException on a second call, so one instance
            // can send at most one request.
            if ((tDevice.getProductionId() == null) || (tDevice.isExtVersion() == false))
                start();
        }
    }

    @Override
    public void run()
    {
        // The device is looked up again here, on the job's own thread; with no session nothing is
        // sent.
        FAbstractServerSession tSession = mServerSessionManager.getServerSession(getDevice());

        if (tSession != null)
        {
            FTransmitter tTransmitter = new FTransmitter();

            FPfalCommand tCommand = new FMsgVersionCompleteExtCommand(tSession, tTransmitter);

            // The timeout argument works out as 0.5 * 60 * 1000 = 30000.
            tTransmitter.sendAndWait(tSession, tCommand, (int) (0.5 * 60 * 1000));
        }
    }
}
