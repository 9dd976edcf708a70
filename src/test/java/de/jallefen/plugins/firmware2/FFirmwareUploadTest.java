/*
 * Runs FUpload against a simulated device built on FUploadDevice, with two FLinks attached to each
 * other. On the server side, each string from the link's separator goes to an FCommandReceiver
 * bound to the FLinkSession that FUpload uses. On the device side, bytes go to FUploadDevice, and
 * its answers travel back over the same pair of links. Each test makes one chosen command or CRC
 * fail, blocks until the observer records "completed", and then checks two things: the observer's
 * ordered result list and the commands the device recorded.
 */
package de.jallefen.plugins.firmware2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.com.FDataConsumer;
import de.jallefen.com.FLink;
import de.jallefen.com.FParserSeparator;
import de.jallefen.module.deviceserver.command.transmitter.ETransmissionMode;
import de.jallefen.module.deviceserver.resources.data.FResourceData;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.module.deviceserver.upload.FUpload;
import de.jallefen.module.deviceserver.upload.FUploadConfig;
import de.jallefen.module.deviceserver.upload.FUploadDevice;
import de.jallefen.module.deviceserver.upload.job.EUploadState;
import de.jallefen.module.deviceserver.upload.observer.IUploadObserver;
import de.jallefen.module.deviceserver.upload.observer.message.EUploadMessage;
import de.jallefen.module.deviceserver.upload.observer.message.EUserResponse;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.jupiter.api.Test;

/**
 * FUpload drives a device over an FLink, wired as the firmware plugin's FFirmwareControl does
 * (link → FParserSeparator → FCommandReceiver → FLinkSession). The test plays the device.
 */
public class FFirmwareUploadTest {

    /** The device on the other end of the link. */
    private static final class FDevice implements FDataConsumer {

        /**
         * Everything that arrives on this link is handed to consume below; what the device sends
         * goes out through it to the attached server link.
         */
        final FLink mLink = new FLink(this);
        final FUploadDevice mDevice;

        /**
         * pFailOn picks the failure: a command name the device answers with $ERROR, or "CRC" to
         * falsify the CRC it reports.
         */
        FDevice(final String pFailOn) {
            // The answer consumer cannot throw checked exceptions, so a failed send is rethrown
            // unchecked; the predicate lets the device answer every PFAL command it reads.
            mDevice = new FUploadDevice(tAnswer -> {
                try {
                    mLink.send(tAnswer);
                } catch (final java.io.IOException tException) {
                    throw new IllegalStateException(tException);
                }
            }, pFailOn, tName -> true);
        }

        @Override
        public void consume(final IoBuffer pBuffer) {
            // Copies the buffer's remaining bytes; get advances the buffer's position past them.
            final byte[] tBytes = new byte[pBuffer.remaining()];
            pBuffer.get(tBytes);
            mDevice.consume(tBytes, tBytes.length);
        }
    }

    /** Records what the upload reports. */
    private static final class FObserver implements IUploadObserver {

        /**
         * A thread-safe list, because await reads it while the upload callbacks add to it; the
         * entries keep the order of the callbacks.
         */
        final List<String> mResults = new CopyOnWriteArrayList<>();
        volatile double mProgress;
        volatile int[] mPackets;

        @Override public void onUploadStarted() { mResults.add("started"); }
        @Override public void onUploadAborted() { mResults.add("aborted"); }
        @Override public void onUploadFailed() { mResults.add("failed"); }
        @Override public void onUploadSucceed() { mResults.add("succeed"); }
        /**
         * Synchronized so that notifyAll may be called, which wakes the wait in await as soon as
         * the upload ends.
         */
        @Override public synchronized void onUploadCompleted() { mResults.add("completed"); notifyAll(); }
        @Override public void setPackets(final int[] pPackets) { mPackets = pPackets; }
        @Override public void setPacket(final int pPacketNo, final int pState) { }
        @Override public void onStateChange(final EUploadState pState) { }
        @Override public void onProgress(final FUploadMessage pMessage, final double pProgress) { mProgress = pProgress; }
        @Override public void onMessage(final FUploadMessage pMessage) { mResults.add(pMessage.getUploadMessage().name()); }

        @Override
        public EUserResponse onRequest(final FUploadMessage pMessage, final EUserResponse... pResponses) {
            // The finish question is answered with FINISH; any other request takes the first
            // response it offers.
            return pMessage.getUploadMessage() == EUploadMessage.REQUEST_ONFINISH ? EUserResponse.FINISH : pResponses[0];
        }

        /**
         * Re-checks the list every 200 ms for up to 20 s, so a completion recorded before waiting
         * also ends it; on timeout it returns quietly and the test's assertions fail instead.
         */
        synchronized void await() throws InterruptedException {
            final long tEnd = System.currentTimeMillis() + 20000;
            while (!mResults.contains("completed") && System.currentTimeMillis() < tEnd) {
                wait(200);
            }
        }
    }

    private static FDevice run(final FObserver pObserver, final String pFailOn, final byte[] pResource) throws Exception {
        final FDevice tDevice = new FDevice(pFailOn);
        // One-element arrays let the anonymous parser reach a receiver made later: the session
        // needs the link and the receiver needs the session, so the order link, session, receiver
        // is forced and useString reads the array only when called.
        final FLinkSession[] tSession = new FLinkSession[1];
        final FCommandReceiver[] tReceiver = new FCommandReceiver[1];
        // as FFirmwareControl.initialize
        final FLink tLink = new FLink(new FParserSeparator() {
            @Override
            public void useString(final String pString) {
                tReceiver[0].receive(pString);
            }
        });
        tSession[0] = new FLinkSession(tLink);
        tReceiver[0] = new FCommandReceiver(tSession[0]);
        // Only after this does anything the upload sends reach the device, and the device's
        // answers reach the receiver.
        tLink.attach(tDevice.mLink);

        final FUploadConfig tConfig = new FUploadConfig();
        tConfig.setKeepConfig(true);
        // One retry, one slot and a 5 s timeout keep the failing runs short; the retry counts
        // asserted below rest on maxRetries 1.
        tConfig.setMaxRetries((byte) 1);
        tConfig.setPacketSize(256);
        tConfig.setSlots((byte) 1);
        tConfig.setTimeout(5000);
        final FUpload tUpload = new FUpload(pObserver, tSession[0], tConfig);

        final FResourceData tData = new FResourceData();
        tData.setResourceType(EResourceType.FIRMWARE);
        tData.setData(pResource, false);
        tUpload.startUpload(tData, ETransmissionMode.SERIAL);
        // The outcome is taken from the observer, so the test waits for its "completed" rather
        // than for the start call.
        pObserver.await();
        return tDevice;
    }

    private static byte[] resource() {
        final byte[] tData = new byte[3000];
        // A fixed seed gives the same 3000 bytes on every run.
        new Random(11).nextBytes(tData);
        return tData;
    }

    @Test
    public void failedUploadIsRetriedThenAborted() throws Exception {
        final FObserver tObserver = new FObserver();
        // The device answers $ERROR to the data mode request, so the upload never switches to
        // binary frames.
        final FDevice tDevice = run(tObserver, "SYS.RUpdate.Datamode", resource());

        assertTrue(tObserver.mResults.contains("failed"), tObserver.mResults.toString());
        assertFalse(tObserver.mResults.contains("succeed"));
        // maxRetries 1: sent twice, then the update is discarded on the device
        assertEquals(2, tDevice.mDevice.mCommands.stream().filter(c -> c.startsWith("SYS.RUpdate.Datamode")).count(),
                     tDevice.mDevice.mCommands.toString());
        assertTrue(tDevice.mDevice.mCommands.contains("SYS.RUpdate.Abort"), tDevice.mDevice.mCommands.toString());
        // BIN3 frames carry flash data; none arrived because data mode was never entered.
        assertFalse(tDevice.mDevice.mCommands.stream().anyMatch(c -> c.startsWith("BIN3")));
        assertTrue(tObserver.mProgress < 1.0);
    }

    @Test
    public void wrongSectorCrcFailsAfterRetries() throws Exception {
        final FObserver tObserver = new FObserver();
        // With "CRC" the device flips the lowest bit of the flash CRC in every BIN4 answer, so no
        // sector check can match.
        final FDevice tDevice = run(tObserver, "CRC", resource());

        assertTrue(tObserver.mResults.contains("failed"), tObserver.mResults.toString());
        assertFalse(tObserver.mResults.contains("succeed"));
        // MAX_SECTOR_RETRIES 3: the CRC is checked four times
        assertEquals(4, tDevice.mDevice.mCommands.stream().filter(c -> c.equals("BIN4")).count());
    }
}
