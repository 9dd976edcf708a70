package de.jallefen.plugins.firmware2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
import de.jallefen.module.deviceserver.upload.job.EUploadState;
import de.jallefen.module.deviceserver.upload.observer.IUploadObserver;
import de.jallefen.module.deviceserver.upload.observer.message.EUploadMessage;
import de.jallefen.module.deviceserver.upload.observer.message.EUserResponse;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;
import de.jallefen.util.FBytes;
import de.jallefen.util.FCRC16;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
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

    /** The device: answers PFAL lines and binary data mode frames with $&lt;...&gt; blocks. */
    private static final class FDevice implements FDataConsumer {

        final FLink mLink = new FLink(this);
        final List<String> mCommands = new CopyOnWriteArrayList<>();
        final ByteArrayOutputStream mIn = new ByteArrayOutputStream();
        final byte[] mFlash = new byte[0x20000];
        final String mFailOn;
        int mFlashLength;

        FDevice(final String pFailOn) {
            mFailOn = pFailOn;
        }

        @Override
        public synchronized void consume(final IoBuffer pBuffer) {
            while (pBuffer.hasRemaining()) {
                mIn.write(pBuffer.get());
            }
            byte[] tIn = mIn.toByteArray();
            int tPos = 0;
            while (tPos < tIn.length) {
                if (tIn[tPos] == (byte) 0xFF) {
                    tPos++;
                } else if (tIn[tPos] == (byte) 0xBA) {
                    if (tPos + 2 > tIn.length) {
                        break;
                    }
                    final boolean tWide = (tIn[tPos + 1] & 0x80) != 0;
                    final int tHead = tWide ? 3 : 2;
                    if (tPos + tHead > tIn.length) {
                        break;
                    }
                    final int tLen = tWide ? ((tIn[tPos + 1] & 0x7F) << 8) | (tIn[tPos + 2] & 0xFF) : tIn[tPos + 1] & 0xFF;
                    if (tPos + tHead + tLen + 1 > tIn.length) {
                        break;
                    }
                    assertEquals((byte) 0xEA, tIn[tPos + tHead + tLen]);
                    final byte[] tFrame = new byte[tLen];
                    System.arraycopy(tIn, tPos + tHead, tFrame, 0, tLen);
                    tPos += tHead + tLen + 1;
                    binary(tFrame);
                } else {
                    final int tEnd = new String(tIn, tPos, tIn.length - tPos, StandardCharsets.ISO_8859_1).indexOf("\r\n");
                    if (tEnd < 0) {
                        break;
                    }
                    final String tLine = new String(tIn, tPos, tEnd, StandardCharsets.ISO_8859_1);
                    tPos += tEnd + 2;
                    pfal(tLine);
                }
            }
            mIn.reset();
            mIn.write(tIn, tPos, tIn.length - tPos);
        }

        private void pfal(final String pLine) {
            // $PFAL:ID<n>,<command>
            final int tComma = pLine.indexOf(',');
            final String tId = pLine.substring("$PFAL:ID".length(), tComma);
            final String tCmd = pLine.substring(tComma + 1);
            mCommands.add(tCmd);
            final String tName = tCmd.split(",")[0];
            final boolean tOk = !tName.equals("SYS.RUpdate.State") && !tName.equals(mFailOn);
            answer(tId, tName, tOk);
        }

        private void binary(final byte[] pFrame) {
            final int tCmd = pFrame[0] & 0xFF;
            final String tId = Integer.toString(pFrame[1] & 0xFF);
            mCommands.add("BIN" + tCmd);
            if (tCmd == 0x03) {
                final int tOffset = ((pFrame[2] & 0xFF) << 8) | (pFrame[3] & 0xFF);
                System.arraycopy(pFrame, 4, mFlash, tOffset, pFrame.length - 4);
                mFlashLength = Math.max(mFlashLength, tOffset + pFrame.length - 4);
            }
            answer(tId, "BIN" + tCmd, !("BIN" + tCmd).equals(mFailOn));
        }

        private void answer(final String pId, final String pName, final boolean pOk) {
            final StringBuilder tB = new StringBuilder("$<").append(pName).append(">\r\n");
            if (pName.equals("BIN4")) {
                tB.append("$CRC=").append(FBytes.numToHex(FCRC16.doCRC16Cumul(0, mFlash, 0, mFlashLength), 16)).append("\r\n");
            }
            tB.append(pOk ? "$SUCCESS" : "$ERROR").append("\r\n$<end:").append(pId).append(">\r\n");
            try {
                mLink.send(tB.toString().getBytes(StandardCharsets.ISO_8859_1));
            } catch (final java.io.IOException tException) {
                throw new IllegalStateException(tException);
            }
        }
    }

    /** Records what the upload reports. */
    private static final class FObserver implements IUploadObserver {

        final List<String> mResults = new CopyOnWriteArrayList<>();
        volatile double mProgress;
        volatile int[] mPackets;

        @Override public void onUploadStarted() { mResults.add("started"); }
        @Override public void onUploadAborted() { mResults.add("aborted"); }
        @Override public void onUploadFailed() { mResults.add("failed"); }
        @Override public void onUploadSucceed() { mResults.add("succeed"); }
        @Override public synchronized void onUploadCompleted() { mResults.add("completed"); notifyAll(); }
        @Override public void setPackets(final int[] pPackets) { mPackets = pPackets; }
        @Override public void setPacket(final int pPacketNo, final int pState) { }
        @Override public void onStateChange(final EUploadState pState) { }
        @Override public void onProgress(final FUploadMessage pMessage, final double pProgress) { mProgress = pProgress; }
        @Override public void onMessage(final FUploadMessage pMessage) { mResults.add(pMessage.getUploadMessage().name()); }

        @Override
        public EUserResponse onRequest(final FUploadMessage pMessage, final EUserResponse... pResponses) {
            return pMessage.getUploadMessage() == EUploadMessage.REQUEST_ONFINISH ? EUserResponse.FINISH : pResponses[0];
        }

        synchronized void await() throws InterruptedException {
            final long tEnd = System.currentTimeMillis() + 20000;
            while (!mResults.contains("completed") && System.currentTimeMillis() < tEnd) {
                wait(200);
            }
        }
    }

    private static FDevice run(final FObserver pObserver, final String pFailOn, final byte[] pResource) throws Exception {
        final FDevice tDevice = new FDevice(pFailOn);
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
        tLink.attach(tDevice.mLink);

        final FUploadConfig tConfig = new FUploadConfig();
        tConfig.setKeepConfig(true);
        tConfig.setMaxRetries((byte) 1);
        tConfig.setPacketSize(256);
        tConfig.setSlots((byte) 1);
        tConfig.setTimeout(5000);
        final FUpload tUpload = new FUpload(pObserver, tSession[0], tConfig);

        final FResourceData tData = new FResourceData();
        tData.setResourceType(EResourceType.FIRMWARE);
        tData.setData(pResource, false);
        tUpload.startUpload(tData, ETransmissionMode.SERIAL);
        pObserver.await();
        return tDevice;
    }

    private static byte[] resource() {
        final byte[] tData = new byte[3000];
        new Random(11).nextBytes(tData);
        return tData;
    }

    @Test
    public void uploadsResourceToDevice() throws Exception {
        final FObserver tObserver = new FObserver();
        final byte[] tResource = resource();
        final FDevice tDevice = run(tObserver, null, tResource);

        assertTrue(tObserver.mResults.contains("succeed"), tObserver.mResults.toString());
        assertTrue(tObserver.mResults.contains("completed"));
        assertEquals(1.0, tObserver.mProgress, 1e-9);
        for (final int tPacket : tObserver.mPackets) {
            assertEquals(4, tPacket);
        }
        final FResourceData tData = new FResourceData();
        tData.setData(tResource, false);
        final byte[] tFlashed = new byte[tDevice.mFlashLength];
        System.arraycopy(tDevice.mFlash, 0, tFlashed, 0, tFlashed.length);
        assertArrayEquals(tData.getPackedData(), tFlashed);
        assertTrue(tDevice.mCommands.get(tDevice.mCommands.size() - 1).startsWith("SYS.RUpdate.Finish"),
                   tDevice.mCommands.toString());
        assertTrue(tDevice.mCommands.stream().anyMatch(c -> c.startsWith("SYS.RUpdate.Init,FW_cpr,new,")));
    }

    @Test
    public void failedUploadIsRetriedThenAborted() throws Exception {
        final FObserver tObserver = new FObserver();
        final FDevice tDevice = run(tObserver, "SYS.RUpdate.Datamode", resource());

        assertTrue(tObserver.mResults.contains("failed"), tObserver.mResults.toString());
        assertFalse(tObserver.mResults.contains("succeed"));
        // maxRetries 1: sent twice, then the update is discarded on the device
        assertEquals(2, tDevice.mCommands.stream().filter(c -> c.startsWith("SYS.RUpdate.Datamode")).count(),
                     tDevice.mCommands.toString());
        assertTrue(tDevice.mCommands.contains("SYS.RUpdate.Abort"), tDevice.mCommands.toString());
        assertFalse(tDevice.mCommands.stream().anyMatch(c -> c.startsWith("BIN3")));
        assertTrue(tObserver.mProgress < 1.0);
    }
}
