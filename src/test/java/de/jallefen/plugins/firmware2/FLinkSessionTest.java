package de.jallefen.plugins.firmware2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.com.FLink;
import de.jallefen.com.FParserSeparator;
import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.ICommand;
import de.jallefen.module.deviceserver.command.ICommandReceiver;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The firmware upload's session over a link, joined as {@link FFirmwareControl} joins it (link with a line parser
 * feeding {@link FCommandReceiver}): an upload command sent on the session reaches the device (an {@link FLink}
 * peer playing the device) as a PFAL line with its id; the device's framed answer <code>$&lt;…&gt; … $&lt;end:ID&gt;</code>
 * comes back to the command's receiver with its lines.
 */
@Timeout(20)
class FLinkSessionTest {

    @Test
    void commandGoesDownTheLinkAndItsFramedAnswerComesBack() throws Exception {
        BlockingQueue<String> tAtDevice = new ArrayBlockingQueue<>(10);
        BlockingQueue<ICommand> tAnswered = new ArrayBlockingQueue<>(10);
        // A holder, because the parser is made before the receiver, which needs the session.
        FCommandReceiver[] tReceiver = new FCommandReceiver[1];
        FLink tLink = new FLink(new FParserSeparator() {
            @Override
            public void useString(final String pString) {
                tReceiver[0].receive(pString);
            }
        });
        FLinkSession tSession = new FLinkSession(tLink);
        tReceiver[0] = new FCommandReceiver(tSession);
        // Each buffer the device gets is decoded as one string; the assert expects the whole
        // command line in one buffer.
        FLink tDevice = new FLink(pBuffer -> tAtDevice.add(StandardCharsets.UTF_8.decode(pBuffer.buf()).toString()));
        // Attached only after session and receiver exist, so no answer line can be lost.
        tDevice.attach(tLink);

        // timeout is left empty; a lost answer shows as poll() returning null below.
        FPfalCommand tCmd = new FPfalCommand(tSession, "SYS.RUpdate.Init,FILE0,new,1024,1,current_cfg", new ICommandReceiver() {
            @Override
            public void received(final ICommand pCmd) {
                tAnswered.add(pCmd);
            }

            @Override
            public void timeout(final ICommand pCmd) {
            }
        });
        tSession.send(tCmd, 5000);

        String tLine = tAtDevice.poll(5, TimeUnit.SECONDS);
        // The session prefixes the command with its id as "ID<id>" and ends the line with CRLF.
        assertEquals("$PFAL:ID" + tCmd.getId() + ",SYS.RUpdate.Init,FILE0,new,1024,1,current_cfg\r\n", tLine);
        // The answer is framed by a "$<command>" header and "$<end:id>"; the id ties it to tCmd.
        tDevice.send(("$<SYS.RUpdate.Init>\r\n$ready\r\n$SUCCESS\r\n$<end:" + tCmd.getId() + ">\r\n").getBytes(StandardCharsets.US_ASCII));

        ICommand tAnswer = tAnswered.poll(5, TimeUnit.SECONDS);
        assertEquals(tCmd, tAnswer);
        // The lines between header and end come back as the response data.
        assertTrue(tAnswer.getResponse().getResponseData().contains("$SUCCESS"), tAnswer.getResponse().getResponseData().toString());
    }
}
