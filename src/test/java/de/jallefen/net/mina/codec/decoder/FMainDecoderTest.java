/*
 * Feeds device-port byte streams through the decoder that MultiStageCodecFactory hands out per
 * session and checks which transmission objects come out. A Spring context built once for the
 * class mirrors the server wiring: prototype beans for the transmission data types, one
 * ObjectFactory per prototype, decoders that each draw transmissions from one factory, and a
 * registry mapping message keys to decoders. Each test opens a fresh dummy session with its own
 * SessionConfig. It sets the session id when the device should count as logged in, passes one or
 * more byte chunks to decode, and reads everything the decoder queued.
 */
package de.jallefen.net.mina.codec.decoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.FTransmission;
import de.jallefen.module.deviceserver.transmission.data.event.FEvent;
import de.jallefen.module.deviceserver.transmission.data.gps.FGps;
import de.jallefen.module.deviceserver.transmission.data.gps.FGpsQuality;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;
import de.jallefen.module.deviceserver.transmission.data.io.FInOut;
import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmission;
import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmissionPart;
import de.jallefen.module.deviceserver.transmission.extended.FPingTransmission;
import de.jallefen.module.deviceserver.transmission.extended.FServerLoginTransmission;
import de.jallefen.net.mina.codec.MultiStageCodecFactory;
import de.jallefen.net.mina.codec.decoder.command.FCommandEndDecoder;
import de.jallefen.net.mina.codec.decoder.command.FDefaultDecoder;
import de.jallefen.net.mina.codec.decoder.command.FGpsHistoryReadDecoder;
import de.jallefen.net.mina.codec.decoder.command.FPingDecoder;
import de.jallefen.net.mina.codec.decoder.command.FServerLoginDecoder;
import de.jallefen.net.mina.codec.decoder.util.CodecMapping;
import de.jallefen.net.mina.codec.decoder.util.CommandCodecRegistryFactoryBean;
import de.jallefen.net.mina.common.SessionConfig;
import de.jallefen.net.mina.util.IoBufferHelper;
import de.jallefen.spring.beanfactory.FBeanFactorySingleton;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.ObjectFactoryCreatingFactoryBean;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The device port's decoding path: bytes as the simulator (FSimBaseDevice) sends them go through the real
 * {@link MainDecoder}, created by {@link MultiStageCodecFactory} from a context wired like the server's Spring file.
 */
class FMainDecoderTest {

	/**
	 * Matches the $IMEI line in LOGIN. The other tests put it into SessionConfig as the session
	 * id, and the transmissions decoded there are expected to carry it.
	 */
	private static final long IMEI = 357520072879006L;

	/**
	 * A full login block from header to $<end>, each line ending in CRLF. Its GPRMC line has fix
	 * A, 5130.0000 N and date 010125 at 120000.000, which the login test expects as latitude
	 * 5130.0 and 2025-01-01T12:00:00Z.
	 */
	private static final String LOGIN = "$<MSG.Info.ServerLogin>\r\n$DeviceName=SIM1\r\n$Security=0\r\n$Software=1.0 X\r\n"
			+ "$Hardware=FOX3 1\r\n$LastValidPosition=$GPRMC,120000.000,A,5130.0000,N,01300.0000,E,0.0,0.0,010125,,\r\n"
			+ "$IMEI=357520072879006\r\n$PhoneNumber=123\r\n$LocalIP=127.0.0.1\r\n$CmdVersion=2\r\n$SUCCESS\r\n$<end>\r\n";

	/**
	 * A text position whose header carries the _batt and _temp key values. Its GPRMC line gives
	 * 5130.0010 N, 01300.0010 E and heading 90.0 at 12:00:10 on 010125.
	 */
	private static final String POSITION = "$<sfal.pos _batt='4.1' _temp='20' >\r\n"
			+ "$GPRMC,120010.000,A,5130.0010,N,01300.0010,E,12.5,90.0,010125,,\r\n$<end>\r\n";

	/**
	 * Built once in createContext and closed in closeContext; every test asks it for the codec
	 * factory.
	 */
	private static GenericApplicationContext sContext;

	/**
	 * Session, config and decoder are replaced for each test in openSession, so neither decoder
	 * state nor a session id carries over from one test to the next.
	 */
	private ProtocolCodecSession mSession;
	private SessionConfig mConfig;
	private ProtocolDecoder mDecoder;

	/**
	 * Only registers bean definitions; nothing is created until refresh, so a reference may name a
	 * bean that is registered later in this method.
	 */
	@BeforeAll
	static void createContext() {
		GenericApplicationContext tContext = new GenericApplicationContext();
		tContext.registerBeanDefinition("beanFactorySingleton",
				BeanDefinitionBuilder.genericBeanDefinition(FBeanFactorySingleton.class).getBeanDefinition());
		prototype(tContext, "gps", FGps.class);
		prototype(tContext, "event", FEvent.class);
		prototype(tContext, "gpsQuality", FGpsQuality.class);
		prototype(tContext, "inOut", FInOut.class);
		// A plain transmission gets factories for gps and event only, while the command, login and
		// ping kinds below also get gpsQuality and inOut. prototype() turns each listed name into
		// a property called name + Factory.
		prototype(tContext, "transmission", FTransmission.class, "gps", "event");
		// Each row pairs a bean name with its class; the casts are needed because the table is
		// typed Object[][].
		for (Object[] tEntry : new Object[][] { { "commandTransmission", FCommandTransmission.class },
				{ "serverLoginTransmission", FServerLoginTransmission.class }, { "pingTransmission", FPingTransmission.class } })
			prototype(tContext, (String) tEntry[0], (Class<?>) tEntry[1], "gps", "event", "gpsQuality", "inOut");

		// Parts are registered as their own prototype, and the history transmission receives
		// historyTransmissionPartFactory as one more property.
		prototype(tContext, "historyTransmissionPart", FHistoryTransmissionPart.class, "gps", "event", "inOut");
		prototype(tContext, "historyTransmission", FHistoryTransmission.class, "gps", "event", "gpsQuality", "inOut", "historyTransmissionPart");

		// Decoders are singletons, each given the ObjectFactory of the transmission kind it
		// builds. positionDecoder is a second FDefaultDecoder bean, reached through the registry,
		// while defaultDecoder is set on MainDecoder directly below.
		decoder(tContext, "defaultDecoder", FDefaultDecoder.class, "commandTransmission");
		decoder(tContext, "serverLoginDecoder", FServerLoginDecoder.class, "serverLoginTransmission");
		decoder(tContext, "commandEndDecoder", FCommandEndDecoder.class, "commandTransmission");
		decoder(tContext, "positionDecoder", FDefaultDecoder.class, "commandTransmission");
		decoder(tContext, "pingDecoder", FPingDecoder.class, "pingTransmission");
		decoder(tContext, "gpsHistoryReadDecoder", FGpsHistoryReadDecoder.class, "historyTransmission");

		// Each row holds a key and a decoder bean name. Every key is lower case and, except ping,
		// starts with '<' as the header text does after the $, although the login message itself
		// is written in mixed case.
		ManagedList<AbstractBeanDefinition> tMappings = new ManagedList<>();
		for (String[] tMapping : new String[][] { { "<msg.info.serverlogin>", "serverLoginDecoder" }, { "<end", "commandEndDecoder" },
				{ "<sfal.pos", "positionDecoder" }, { "ping", "pingDecoder" },
				{ "<gps.history.read", "gpsHistoryReadDecoder" } })
			tMappings.add(BeanDefinitionBuilder.genericBeanDefinition(CodecMapping.class).addPropertyValue("name", tMapping[0])
					.addPropertyReference("decoder", tMapping[1]).getBeanDefinition());
		// The registry comes from a FactoryBean fed with the CodecMapping list; the ManagedList
		// lets the inner bean definitions be resolved at refresh.
		tContext.registerBeanDefinition("codecRegistry", BeanDefinitionBuilder
				.genericBeanDefinition(CommandCodecRegistryFactoryBean.class).addPropertyValue("decoders", tMappings).getBeanDefinition());
		// MainDecoder is a prototype reached through mainDecoderFactory, so each getDecoder call
		// can get its own instance sharing the singleton defaultDecoder and registry.
		tContext.registerBeanDefinition("mainDecoder", BeanDefinitionBuilder.genericBeanDefinition(MainDecoder.class).setScope("prototype")
				.addPropertyReference("defaultDecoder", "defaultDecoder").addPropertyReference("codecRegistry", "codecRegistry").getBeanDefinition());
		factory(tContext, "mainDecoder");
		tContext.registerBeanDefinition("codecFactory", BeanDefinitionBuilder.genericBeanDefinition(MultiStageCodecFactory.class)
				.addPropertyReference("mainDecoderFactory", "mainDecoderFactory").getBeanDefinition());
		// refresh creates the singletons, including every decoder and the codec factory, so a
		// wiring error fails here before any test runs.
		tContext.refresh();
		sContext = tContext;
	}

	@AfterAll
	static void closeContext() {
		sContext.close();
	}

	/**
	 * Stores a new SessionConfig under SessionConfig.CONFIG before the decoder is fetched. The
	 * tests set the session id and read the data mode through mConfig.
	 */
	@BeforeEach
	void openSession() throws Exception {
		mSession = new ProtocolCodecSession();
		mConfig = new SessionConfig();
		mSession.setAttribute(SessionConfig.CONFIG, mConfig);
		// The cast on the next line requires the returned decoder to be a
		// CumulativeProtocolDecoder; any other type throws ClassCastException.
		mDecoder = sContext.getBean(MultiStageCodecFactory.class).getDecoder(mSession);
		// the dummy session's transport claims no fragmentation; accumulate split data as on a TCP session
		((CumulativeProtocolDecoder) mDecoder).setTransportMetadataFragmentation(false);
	}

	@Test
	void loginMessageGivesServerLoginTransmission() throws Exception {
		// The whole block goes in one decode call. mConfig has no session id yet, since the login
		// message itself supplies the IMEI.
		List<Object> tOut = decode(bytes(LOGIN));

		assertEquals(1, tOut.size());
		FServerLoginTransmission tLogin = assertInstanceOf(FServerLoginTransmission.class, tOut.get(0));
		assertEquals(IMEI, tLogin.getImei());
		assertEquals("SIM1", tLogin.getDeviceName());
		assertEquals("FOX3 1", tLogin.getHardware());
		assertEquals((short) 2, tLogin.getCmdVersion());
		assertTrue(tLogin.isValid());
		assertTrue(tLogin.getGps().isFix());
		// 5130.0000 N is expected as 5130.0, kept in the degrees-and-minutes form as written
		// rather than converted to decimal degrees.
		assertEquals(5130.0, tLogin.getGps().getLatitude(), 1e-9);
		// The GPRMC time 120000.000 and date 010125 together give this instant in UTC.
		assertEquals(Instant.parse("2025-01-01T12:00:00Z").toEpochMilli(), tLogin.getGps().getGpsTimestamp());
		// the login handler resumes the session once the device is known
		assertTrue(mSession.isReadSuspended());
	}

	@Test
	void positionMessageGivesImeiGpsAndKeyValues() throws Exception {
		mConfig.setSessionId(IMEI); // set by the login handler
		// delivered in pieces, split inside a line
		List<Object> tOut = decode(bytes(POSITION.substring(0, 20)), bytes(POSITION.substring(20, 70)), bytes(POSITION.substring(70)));

		// The first cut falls inside the header's _batt attribute and the second inside the GPRMC
		// line. The three calls together still yield exactly one transmission.
		assertEquals(1, tOut.size());
		FCommandTransmission tPos = assertInstanceOf(FCommandTransmission.class, tOut.get(0));
		assertEquals(IMEI, tPos.getImei());
		// Key values from the header attributes come back as strings, without their quotes.
		assertEquals("4.1", tPos.getValue("_batt"));
		assertEquals("20", tPos.getValue("_temp"));
		IGps tGps = tPos.getGps();
		assertEquals(5130.001, tGps.getLatitude(), 1e-9);
		// 01300.0010 E loses its leading zero and keeps degrees-and-minutes form, giving 1300.001.
		assertEquals(1300.001, tGps.getLongitude(), 1e-9);
		assertEquals(90.0, tGps.getHeading(), 1e-9);
		assertEquals(Instant.parse("2025-01-01T12:00:10Z").toEpochMilli(), tGps.getGpsTimestamp());
		assertTrue(tPos.isValid());
		// A plain $<end> with no id gives command id -1.
		assertEquals(-1, tPos.getCommandId());
	}

	@Test
	void messageBeforeLoginClosesSession() throws Exception {
		// No session id is set, so nothing may be emitted and the session is expected to be
		// closing.
		List<Object> tOut = decode(bytes(POSITION));

		assertTrue(tOut.isEmpty());
		assertTrue(mSession.isClosing());
	}

	@Test
	void commandAnswerEndCarriesCommandId() throws Exception {
		mConfig.setSessionId(IMEI);
		// an answer to $PFAL:ID42,Cnf.Get,... has no registry entry: the default decoder takes it
		List<Object> tOut = decode(bytes("$<Cnf.Get>\r\n$DEVICE.NAME=SIM1\r\n$SUCCESS\r\n$<end:42>\r\n"));

		assertEquals(1, tOut.size());
		FCommandTransmission tAnswer = assertInstanceOf(FCommandTransmission.class, tOut.get(0));
		// 42 is the number in the <end:42> line.
		assertEquals(42L, tAnswer.getCommandId());
		assertTrue(tAnswer.isValid());
		// Raw data keeps every line, header and end included, without its leading $ and trailing
		// CRLF.
		assertEquals(List.of("<Cnf.Get>", "DEVICE.NAME=SIM1", "SUCCESS", "<end:42>"), tAnswer.getRawData());
	}

	@Test
	void binaryRecordBitfieldsGivePosition() throws Exception {
		mConfig.setSessionId(IMEI);
		// BIN4000: day 5, month 4, year 7, fix 1, (4), hour 5, minute 6, millis 16, lat 32, lon 32, speed 16, heading 16, altitude 16
		long[] tValues = { 1, 1, 25, 1, 0, 12, 0, 10500, 515000000, -130000000, 1250, 9000, 100 };
		// Parallel arrays: field f holds tValues[f] written in tBits[f] bits. The widths add up to
		// 160 bits, exactly the 20 bytes of tRecord.
		int[] tBits = { 5, 4, 7, 1, 4, 5, 6, 16, 32, 32, 16, 16, 16 };
		byte[] tRecord = new byte[20];
		// Writes each field most significant bit first at a running bit position, into byte tBit /
		// 8 with mask 0x80 >> (tBit % 8). For example, the first field, day 1 in 5 bits, sets only
		// stream bit 4, which is 0x08 in byte 0. The negative longitude goes in as the low 32 bits
		// of its two's complement.
		int tBit = 0;
		for (int f = 0; f < tBits.length; f++)
			for (int i = tBits[f] - 1; i >= 0; i--, tBit++)
				if (((tValues[f] >> i) & 1) != 0)
					tRecord[tBit / 8] |= 0x80 >> (tBit % 8);

		ByteArrayOutputStream tMessage = new ByteArrayOutputStream();
		// The raw record follows $! directly, with its CRLF and the end line written after it.
		tMessage.writeBytes(bytes("$<sfal.pos>\r\n$!"));
		tMessage.writeBytes(tRecord);
		tMessage.writeBytes(bytes("\r\n$<end>\r\n"));
		List<Object> tOut = decode(tMessage.toByteArray());

		assertEquals(1, tOut.size());
		IGps tGps = ((FCommandTransmission) tOut.get(0)).getGps();
		assertTrue(tGps.isFix());
		// The expected results trace the values: 515000000 as 5130.0, -130000000 as -1300.0, 1250
		// as speed 12.5, 9000 as heading 90.0, and hour 12 with 10500 ms as 12:00:10.500.
		assertEquals(5130.0, tGps.getLatitude(), 1e-9);
		assertEquals(-1300.0, tGps.getLongitude(), 1e-9);
		assertEquals(12.5, tGps.getSpeed(), 1e-9);
		assertEquals(90.0, tGps.getHeading(), 1e-9);
		assertEquals(100.0, tGps.getAltitude(), 1e-9);
		assertEquals(Instant.parse("2025-01-01T12:00:10.500Z").toEpochMilli(), tGps.getGpsTimestamp());
	}

	@Test
	void binaryHistoryBlockAfterHistoryHeader() throws Exception {
		mConfig.setSessionId(IMEI);
		// one absolute record: time, lat, lon (1e-7 degree), altitude, speed, heading, satellites (bit 7 fix)
		IoBuffer tBlock = IoBuffer.allocate(22);
		tBlock.putShort((short) 20).put((byte) 0x01).putInt((int) Instant.parse("2025-01-01T12:00:00Z").getEpochSecond())
				.putInt(515000000).putInt(130000000).putShort((short) 100).putShort((short) 500).putShort((short) 9000).put((byte) 0x87)
				.flip();
		ByteArrayOutputStream tMessage = new ByteArrayOutputStream();
		// The binary block follows the history header line directly; after the block and $<end>,
		// the data mode is expected back at DATA_TEXT.
		tMessage.writeBytes(bytes("$<gps.history.read>\r\n"));
		tMessage.writeBytes(IoBufferHelper.getBytes(tBlock));
		tMessage.writeBytes(bytes("\r\n$<end>\r\n"));
		List<Object> tOut = decode(tMessage.toByteArray());

		assertEquals(1, tOut.size());
		List<FHistoryTransmissionPart> tParts = assertInstanceOf(FHistoryTransmission.class, tOut.get(0)).getTransmissionParts();
		assertEquals(1, tParts.size());
		// 515000000 in units of 1e-7 degree is 51.5 degrees, expected here as 5130.0.
		assertEquals(5130.0, tParts.get(0).getGps().getLatitude(), 1e-9);
		assertEquals(1300.0, tParts.get(0).getGps().getLongitude(), 1e-9);
		assertEquals(SessionConfig.READ_DATA_MODES.DATA_TEXT, mConfig.getDataMode());
	}

	@Test
	void pingLineWithoutStartMark() throws Exception {
		mConfig.setSessionId(IMEI);
		// Sent without the $ start mark, matching the bare registry key ping.
		List<Object> tOut = decode(bytes("ping\r\n"));

		assertEquals(1, tOut.size());
		assertInstanceOf(FPingTransmission.class, tOut.get(0));
	}

	@Test
	void shortBinaryRecordGivesNoPosition() throws Exception {
		mConfig.setSessionId(IMEI);
		// a record cut short after ten bytes: no position may come of it
		ByteArrayOutputStream tMessage = new ByteArrayOutputStream();
		tMessage.writeBytes(bytes("$<sfal.pos>\r\n$!"));
		// Ten bytes, where the bit layout used in the other binary test needs twenty.
		tMessage.writeBytes(new byte[] { 0x09, 0x0c, 0x40, 0x00, 0x00, 0x0a, 0x05, 0x12, 0x34, 0x56 });
		tMessage.writeBytes(bytes("\r\n"));
		// $<end> arrives in a second decode call, after the line holding the short record is
		// complete.
		List<Object> tOut = decode(tMessage.toByteArray(), bytes("$<end>\r\n"));

		assertEquals(1, tOut.size());
		FCommandTransmission tPos = (FCommandTransmission) tOut.get(0);
		// The message still yields a transmission, but with no GPS object at all.
		assertNull(tPos.getGps());
	}

	/**
	 * Each chunk goes into its own auto-expanding buffer, flipped for reading, and through its own
	 * decode call, as separate TCP reads would arrive. Outputs are collected only after the last
	 * chunk and polled off the session queue, which leaves the queue empty.
	 */
	private List<Object> decode(byte[]... pChunks) throws Exception {
		for (byte[] tChunk : pChunks) {
			IoBuffer tBuffer = IoBuffer.allocate(tChunk.length).setAutoExpand(true);
			tBuffer.put(tChunk).flip();
			mDecoder.decode(mSession, tBuffer, mSession.getDecoderOutput());
		}
		List<Object> tOut = new ArrayList<>();
		while (!mSession.getDecoderOutputQueue().isEmpty())
			tOut.add(mSession.getDecoderOutputQueue().poll());
		return tOut;
	}

	private static byte[] bytes(String pText) {
		// ISO-8859-1 maps each char below 256 to one byte of the same value, so text and raw bytes
		// line up one to one.
		return pText.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Registers pName as a prototype of pClass. For each name in pFactories it sets a property
	 * name + Factory to the bean of the same name, then registers pName's own factory. Every
	 * referenced type must therefore be registered through this method or factory().
	 */
	private static void prototype(GenericApplicationContext pContext, String pName, Class<?> pClass, String... pFactories) {
		BeanDefinitionBuilder tBuilder = BeanDefinitionBuilder.genericBeanDefinition(pClass).setScope("prototype");
		for (String tFactory : pFactories)
			tBuilder.addPropertyReference(tFactory + "Factory", tFactory + "Factory");
		pContext.registerBeanDefinition(pName, tBuilder.getBeanDefinition());
		factory(pContext, pName);
	}

	/**
	 * Spring's ObjectFactoryCreatingFactoryBean exposes an ObjectFactory that looks pTarget up by
	 * name on each getObject, giving a new instance of a prototype every time. The naming pTarget
	 * + Factory is what prototype() and decoder() rely on.
	 */
	private static void factory(GenericApplicationContext pContext, String pTarget) {
		pContext.registerBeanDefinition(pTarget + "Factory", BeanDefinitionBuilder.genericBeanDefinition(ObjectFactoryCreatingFactoryBean.class)
				.addPropertyValue("targetBeanName", pTarget).getBeanDefinition());
	}

	/**
	 * Registers a singleton decoder of pClass whose transmissionFactory points at the factory of
	 * the given transmission prototype.
	 */
	private static void decoder(GenericApplicationContext pContext, String pName, Class<?> pClass, String pTransmission) {
		pContext.registerBeanDefinition(pName, BeanDefinitionBuilder.genericBeanDefinition(pClass)
				.addPropertyValue("transmissionFactory", new RuntimeBeanReference(pTransmission + "Factory")).getBeanDefinition());
	}
}
