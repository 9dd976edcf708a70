/*
 * Bridges an MQTT broker to the port framework. start() builds a Paho client from the settings,
 * connects it and subscribes to one topic, and consume() publishes bytes from downstream to that
 * same topic with the configured QoS. Incoming messages are handed to a single daemon executor,
 * which counts their bytes, tells the listeners, appends CRLF and sends them on the uplink. A lost
 * connection becomes a portDisconnect() on that same thread. openPort() names the port from the
 * settings and connects through the base class, and stop() tears down the client before the
 * executor.
 */
package de.jallefen.plugins.port.net.mqtt;

import de.jallefen.com.FDataConsumer;
import de.jallefen.com.FLink;
import de.jallefen.com.FParserSeparator;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.plugins.port.EPortTypes;
import de.jallefen.plugins.port.IPortListener;
import de.jallefen.plugins.port.net.FNetPort;
import de.jallefen.plugins.port.net.FNetPortException;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.core.buffer.IoBuffer;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class FMqttClientPort extends FNetPort {

    @Override
    public boolean openPort() throws Exception {
        FLoggerFactory.getLogger(getClass()).debug("Port openPort()");
        FMqttPortSettings tSettings = (FMqttPortSettings) this.getSettings();
        String tName = tSettings.getUser() + "@" + tSettings.getAddress() + ":"
                + tSettings.getPortNumber() + "/" + tSettings.getTopic();
        if (!tName.toLowerCase().startsWith(getProtocolType())) {
            tName = this.getProtocolType() + tName;
        }
        this.portCreate(tName);

        // On a failed connect, stop() releases the client and executor and the port is
        // disconnected before the same exception is rethrown to the caller.
        try {
            this.portConnect();
        } catch (Exception e1) {
            FLoggerFactory.getLogger(getClass()).error("Exception occured: {e1}", e1);
            stop();
            portDisconnect();
            throw e1;
        }

        return portIsConnected();
    }

    /**
     * Copies all settings into fields at call time, so later edits to the settings reach the
     * client only on the next start(). It is synchronized with stop(), so a teardown cannot
     * interleave with building the client.
     */
    synchronized public void start() throws Exception {
        FLoggerFactory.getLogger(getClass()).debug("Port start()");
        FMqttPortSettings tSettings = (FMqttPortSettings) this.getSettings();
        this.mUsername = tSettings.getUser();
        this.mPassword = tSettings.getPass();
        this.mURL = tSettings.getAddress();
        this.mPort = tSettings.getPortNumber();
        this.mTopic = tSettings.getTopic();
        this.mQOS = tSettings.getQOS();
        this.mSSL = tSettings.getSSL();

        String tProto = "tcp://";
        if (mSSL) {
            tProto = "ssl://";
        }
        // the messages of the broker go up one after the other, off the threads of the MQTT client
        mUplink = Executors.newSingleThreadExecutor(pRunnable -> {
            Thread tThread = new Thread(pRunnable, "MQTT_CALLBACK_THREAD");
            // A daemon thread, so a pending uplink executor does not keep the JVM alive.
            tThread.setDaemon(true);
            return tThread;
        });

        // one attempt; a failed connection is reported to the caller
        try {
            // Each start uses a fresh random client id and in-memory persistence, so no in-flight
            // state survives a restart. The connection timeout below is in seconds.
            mMQTTclient = new MqttClient(tProto + this.mURL + ":" + this.mPort, MqttClient.generateClientId(), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(this.mUsername);
            options.setPassword(this.mPassword.toCharArray());
            options.setConnectionTimeout(5);

            mMQTTclient.setCallback(new MqttCallback() {

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    mUplink.execute(() -> {
                        try {
                            // This runs only on the single uplink thread, so one thread at a time
                            // updates the counter. It holds the total bytes received since the
                            // port object was created, not the size of this message.
                            mReceivedDataCount += message.getPayload().length;
                            // ISO-8859-1 maps each byte to one char and back, so the payload bytes
                            // reach the uplink unchanged apart from the appended CRLF. For
                            // example, a 3-byte payload goes up as 5 bytes.
                            String tMsg = new String(message.getPayload(), StandardCharsets.ISO_8859_1);
                            tMsg += "\r\n";
                            for (IPortListener tListener : mListeners) {
                                tListener.dataReceived(mReceivedDataCount);
                            }
                            getUpLink().send(tMsg.getBytes(StandardCharsets.ISO_8859_1));
                        } catch (Exception e) {
                            FLoggerFactory.getLogger(getClass()).error("Exception occured: {}", e);
                        }
                    });
                }

                // Outgoing publishes are not tracked here; consume() counts bytes before
                // publishing.
                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }

                @Override
                public void connectionLost(Throwable pCause) {
                    FLoggerFactory.getLogger(getClass()).error("Connection lost: {}", pCause);
                    // The disconnect is queued on the uplink thread, so it runs after messages
                    // already queued there and not on the Paho thread that reported the loss.
                    mUplink.execute(() -> {
                        try {
                            portDisconnect();
                        } catch (Exception e) {
                            FLoggerFactory.getLogger(getClass()).error("Exception occured: {}", e);
                        }
                    });
                }
            });

            mMQTTclient.connect(options);
            mMQTTclient.subscribe(mTopic, mQOS);
        } catch (Exception e1) {
            // The failure is rethrown as FNetPortException, whose message carries the URI and,
            // when present, the cause's message. The executor created above stays until stop()
            // runs.
            setConnected(false);
            throw new FNetPortException("Connection to " + tProto + this.mURL + ":" + this.mPort + " failed: " + e1.getMessage()
                    + (e1.getCause() != null ? " (" + e1.getCause().getMessage() + ")" : ""));
        }

        FLoggerFactory.getLogger(getClass()).debug("Port started");
    }

    synchronized public void stop() throws Exception {
        FLoggerFactory.getLogger(getClass()).debug("Port stop()");

        try {
            if (this.mMQTTclient != null) {
                // disconnectForcibly waits up to 1000 ms for in-flight work and is skipped when
                // the client is not connected. close(true) then releases the client either way.
                if (this.mMQTTclient.isConnected()) {
                    this.mMQTTclient.disconnectForcibly(1000);
                }
                this.mMQTTclient.close(true);
                this.mMQTTclient = null;
            }
            if (this.mUplink != null) {
                // shutdown() lets tasks already queued finish but accepts no new ones.
                this.mUplink.shutdown();
                this.mUplink = null;
            }
        } catch (Exception e) {
            // Errors during teardown are only logged at debug level and are not passed to the
            // caller.
            FLoggerFactory.getLogger(getClass()).debug("Port close()", e);
        }
    }

    @Override
    public SocketAddress getAddress() {
        // There is no socket address: the broker is reached through the settings, and setAddress()
        // ignores its argument.
        return null;
    }

    @Override
    public void setAddress(SocketAddress pAddress) {

    }

    @Override
    public String getProtocolType() {
        return "mqtt://";
    }

    public void consume(IoBuffer pBytes) {
        FLoggerFactory.getLogger(getClass()).debug("consume()" + pBytes.getHexDump());
        try {
            // Exactly the bytes between position and limit are published, and get() advances the
            // position to the limit. For example, position 2 and limit 10 publish 8 bytes.
            int tPos = pBytes.position();
            int tLim = pBytes.limit();
            int tCnt = tLim - tPos;
            this.mSentDataCount += tCnt;
            byte[] tBytes = new byte[tLim - tPos];
            pBytes.get(tBytes);
            for (IPortListener tListener : mListeners) {
                tListener.dataSent(mSentDataCount);
            }

            // The message goes to the subscribed topic with the configured QoS. Any failure is
            // logged here and not passed to the caller.
            MqttMessage message = new MqttMessage(tBytes);
            message.setQos(mQOS);
            mMQTTclient.publish(mTopic, message);

        } catch (Exception e2) {
            FLoggerFactory.getLogger(getClass()).error("Exception occured: {e2}", e2);
            e2.printStackTrace();
        }
    }

    @Override
    public EPortTypes getPortType() {
        return EPortTypes.MQTT_CLIENT;
    }

    /**
     * Running totals reported to the listeners; within this class they are only ever increased.
     */
    long mSentDataCount = 0;
    long mReceivedDataCount = 0;
    private String mUsername;
    private String mPassword;
    private String mURL;
    private String mTopic;
    private int mPort;
    private int mQOS;
    private boolean mSSL = false;
    /**
     * The single-thread uplink executor, set by start() and cleared by stop().
     */
    ExecutorService mUplink;
    /**
     * The client of the current session, null before start() and after stop().
     */
    MqttClient mMQTTclient;
    MqttConnectOptions mMQTToptions;

    /**
     * Demo entry point. It creates and connects a port, then attaches to its uplink a line parser
     * that prints each string and a consumer that prints each byte in hex. It hands a multi-line
     * text to that uplink, waits ten seconds and disconnects.
     */
    public static void main(String[] pArgs) {
        FMqttClientPort tPort = new FMqttClientPort();
        try {
            tPort.portCreate("mqtt://192.168.10.22:1883");
            tPort.portConnect();
            FParserSeparator tParser = new FParserSeparator() {

                @Override
                public void useString(String pString) {
                    System.out.println("Received string " + pString);
                }
            };

            tPort.getUpLink().attach(tParser.getDownLink());

            tPort.getUpLink().attach(new FLink(new FDataConsumer() {

                @Override
                public void consume(IoBuffer pBytes) {
                    while (pBytes.hasRemaining()) {
                        System.out.format(" %X", pBytes.get());
                    }
                }
            }));

            String tCmd = "$<MSG.Info.ServerLogin>\r\n"
                    + "$DeviceName=Virtual TCP Port\r\n"
                    + "$Software=Workbench suite\r\n"
                    + "$Hardware=Desktop PC\r\n"
                    + "$LastValidPosition=$GPRMC,000000.000,V,0000.0000,N,00000"
                    + ".0000,E,0.0,0.0,000000,,\r\n"
                    + "$IMEI=111111111111111\r\n"
                    + "$LocalIP=0.0.0.0\r\n"
                    + "$CmdVersion=0\r\n"
                    + "$SUCCESS\r\n"
                    + "$<end>\r\n";
            tPort.getUpLink().send(tCmd.getBytes());

            try {
                // An interrupted wait returns without calling portDisconnect().
                Thread.sleep(10000);
            } catch (Exception e) {
                return;
            }

            tPort.portDisconnect();

        } catch (Exception e) {
            // Any failure is reduced to this one printed line, without details.
            System.out.println("Port exception occured.");
        }
    }
}
