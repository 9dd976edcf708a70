/*
 * Tests the MQTT client port against an embedded moquette broker, started once for the class on a
 * free loopback port. Anonymous access is off, and a password file holds USER with the SHA-256 hex
 * of PASS. A paho MqttClient acts as the device: it subscribes to TOPIC, collects payloads in a
 * queue and publishes the answer the port must pass up to its view. The port is built by port()
 * and attached to an FPortProbe. The tests check the port name, the bytes both ways and the
 * counters, and that a wrong password makes openPort throw.
 */
package de.jallefen.plugins.port.net.mqtt;

import static de.jallefen.plugins.port.FPortProbe.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.port.FPortProbe;
import de.jallefen.plugins.port.net.FNetPortException;

import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;
import io.moquette.broker.config.MemoryConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The MQTT client port against an in-JVM broker (moquette, user/password required) on loopback: a command of a
 * view goes to the topic, the answer of a device on the topic comes up to the view; a wrong password is reported
 * when the port opens.
 */
class FMqttClientPortTest {

    private static final String USER = "workbench";
    private static final String PASS = "secret";
    private static final String TOPIC = "devices/357000000000001";

    @TempDir
    static Path sDir;
    /**
     * Static because one broker serves every test of the class; port() and the device client both
     * read sPortNumber.
     */
    private static Server sBroker;
    private static int sPortNumber;

    /** A view joined to the port. */
    private final FPortProbe mView = new FPortProbe();

    @BeforeAll
    static void startBroker() throws Exception {
        sPortNumber = freePort();
        Path tPasswords = sDir.resolve("passwords.conf");
        // The line becomes USER:hash, where hash is the 64 lowercase hex characters of SHA-256
        // over PASS in UTF-8.
        String tHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(PASS.getBytes(StandardCharsets.UTF_8)));
        Files.writeString(tPasswords, USER + ":" + tHash + "\n");
        Properties tProperties = new Properties();
        tProperties.setProperty(IConfig.HOST_PROPERTY_NAME, "127.0.0.1");
        tProperties.setProperty(IConfig.PORT_PROPERTY_NAME, String.valueOf(sPortNumber));
        tProperties.setProperty(IConfig.WEB_SOCKET_PORT_PROPERTY_NAME, "disabled");
        tProperties.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        tProperties.setProperty(IConfig.DATA_PATH_PROPERTY_NAME, sDir.toString());
        // With anonymous access off, every client must give USER and a matching password.
        tProperties.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "false");
        tProperties.setProperty(IConfig.PASSWORD_FILE_PROPERTY_NAME, tPasswords.toString());
        tProperties.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");
        sBroker = new Server();
        sBroker.startServer(new MemoryConfig(tProperties));
    }

    @AfterAll
    static void stopBroker() {
        // Guards against a startBroker that failed before sBroker was set.
        if (sBroker != null) sBroker.stopServer();
    }

    private FMqttClientPort port(int pPortNumber, String pPass) {
        FMqttPortSettings tSettings = new FMqttPortSettings(new FNode("porttype"));
        tSettings.setAddress("127.0.0.1");
        tSettings.setPortNumber(pPortNumber);
        tSettings.setUser(USER);
        tSettings.setPass(pPass);
        tSettings.setTopic(TOPIC);
        FMqttClientPort tPort = new FMqttClientPort();
        tPort.setSettings(tSettings);
        return mView.attach(tPort);
    }

    @Test
    void commandAndAnswerGoThroughTheTopic() throws Exception {
        // the device: another client on the topic
        MqttClient tDevice = new MqttClient("tcp://127.0.0.1:" + sPortNumber, "device", new MemoryPersistence());
        MqttConnectOptions tOptions = new MqttConnectOptions();
        tOptions.setUserName(USER);
        tOptions.setPassword(PASS.toCharArray());
        BlockingQueue<String> tDeviceGot = new LinkedBlockingQueue<>();
        for (int tTry = 1; ; tTry++) { // moquette may drop a subscribe that comes before it has finished the connect
            try {
                if (!tDevice.isConnected()) tDevice.connect(tOptions);
                // ISO-8859-1 maps each byte to one char, matching how the answer is encoded when
                // it is published.
                tDevice.subscribe(TOPIC, 0, (pTopic, pMessage) -> tDeviceGot.add(new String(pMessage.getPayload(), StandardCharsets.ISO_8859_1)));
                break;
            } catch (MqttException e) {
                // The fifth failure is rethrown; earlier ones retry, and connect is called again
                // only if the client is not yet connected.
                if (tTry == 5) throw e;
            }
        }
        // The finally block disconnects the device client even when an assertion fails.
        try {
            FMqttClientPort tPort = port(sPortNumber, PASS);
            assertTrue(tPort.openPort());
            // The name holds scheme, user, host, port and topic, but no password.
            assertEquals("mqtt://workbench@127.0.0.1:" + sPortNumber + "/" + TOPIC, tPort.getPortName());

            mView.send("$PFAL,Cnf.Show\r\n");
            // The device gets the exact line, CRLF included; poll gives null after five seconds,
            // which fails the equals.
            assertEquals("$PFAL,Cnf.Show\r\n", tDeviceGot.poll(5, TimeUnit.SECONDS));
            // 16 is the byte length of $PFAL,Cnf.Show\r\n.
            mView.await(() -> mView.sent() == 16);

            // Published as one message with no trailing CRLF; the view still gets one.
            String tAnswer = "$<Cnf.Show>\r\n$GPS.Fix=1\r\n$SUCCESS\r\n$<end>";
            tDevice.publish(TOPIC, tAnswer.getBytes(StandardCharsets.ISO_8859_1), 0, false);
            mView.await(() -> mView.got().endsWith(tAnswer + "\r\n")); // one line per message
            // Only a lower bound is checked, since the count may include the line end added to the
            // message.
            assertTrue(mView.received() >= tAnswer.length(), "" + mView.received());

            tPort.closePort();
            assertFalse(tPort.portIsConnected());
        } finally {
            tDevice.disconnect();
            tDevice.close();
        }
    }

    @Test
    void wrongPasswordIsReported() throws Exception {
        FMqttClientPort tPort = port(sPortNumber, "wrong");
        // A wrong password makes openPort throw rather than return false, and the message must
        // mention the password.
        FNetPortException tError = assertThrows(FNetPortException.class, tPort::openPort);
        assertNotNull(tError.getMessage());
        assertTrue(tError.getMessage().toLowerCase().contains("password"), tError.getMessage());
        assertFalse(tPort.portIsConnected());
    }
}
