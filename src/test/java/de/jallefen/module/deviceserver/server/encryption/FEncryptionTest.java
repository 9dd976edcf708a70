package de.jallefen.module.deviceserver.server.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.module.deviceserver.FDeviceServerInJvm;
import de.jallefen.persistence.FTestDatabase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * AES sessions: a tracker on loopback logs in in clear text with <code>$Security=1</code> (AES/ECB/NoPadding) or
 * <code>2</code> (AES/CBC/NoPadding, zero IV). From then on the server encrypts what it sends and decrypts what it reads
 * (FEncryptionFilter with the encrypter the login handler sets). The tracker waits for the server's first command, which
 * it can read only with the server's encryption key, then sends a position encrypted (zero padded to whole blocks), and
 * the position is stored. The keys come from the key store the settings name (made here, see {@link #keyStoreSettings()});
 * a device's own keys (devices.inseckey/outseckey, Base64) take their place.
 */
public class FEncryptionTest {

	private static final long IMEI_ECB = 357520072881001L;
	private static final long IMEI_CBC = 357520072881019L;
	private static final long IMEI_OWN_KEYS = 357520072881027L;

	/** Key store key the server decrypts the devices' data with */
	private static final byte[] STORE_IN = "in-key-of-store!".getBytes(StandardCharsets.US_ASCII);
	/** Key store key the server encrypts its data with */
	private static final byte[] STORE_OUT = "out-key-of-store".getBytes(StandardCharsets.US_ASCII);
	private static final String PASSWORD = "keystore-secret";

	/** 2025-01-01 12:00:10 UTC, the time of the position sent */
	private static final long POSITION_TIME = 1735732810000L;

	/**
	 * Makes the key store (PKCS12 in a temporary folder) with the device keys and returns the settings that point the
	 * server at it (FDeviceServerInJvm adds them before the start).
	 *
	 * @return the settings deviceserver.keystore.file and .password
	 * @throws Exception if the key store can't be written
	 */
	public static Map<String, String> keyStoreSettings() throws Exception {
		KeyStore tStore = KeyStore.getInstance("PKCS12");
		// load(null, null) starts an empty key store.
		tStore.load(null, null);
		KeyStore.ProtectionParameter tProtection = new KeyStore.PasswordProtection(PASSWORD.toCharArray());
		// Both entries are protected with the store password.
		tStore.setEntry("deviceserver.device.decryption", new KeyStore.SecretKeyEntry(new SecretKeySpec(STORE_IN, "AES")), tProtection);
		tStore.setEntry("deviceserver.device.encryption", new KeyStore.SecretKeyEntry(new SecretKeySpec(STORE_OUT, "AES")), tProtection);
		Path tFile = Files.createTempDirectory("keystore").resolve("deviceserver.p12");
		try (OutputStream tOut = Files.newOutputStream(tFile)) {
			tStore.store(tOut, PASSWORD.toCharArray());
		}
		return Map.of("deviceserver.keystore.file", tFile.toString(), "deviceserver.keystore.password", PASSWORD);
	}

	@ParameterizedTest
	@ValueSource(ints = { 1, 2 })
	void encryptedPositionIsStored(int pMode) throws Exception {
		long tImei = pMode == 1 ? IMEI_ECB : IMEI_CBC;
		FDeviceServerInJvm.start();
		// The SQL NULLs leave the device without own keys, so the key store keys apply.
		device(tImei, "NULL", "NULL");
		sendPosition(tImei, pMode, STORE_IN, STORE_OUT);
	}

	@Test
	void ownKeysOfTheDeviceWinOverTheKeyStore() throws Exception {
		byte[] tIn = "own-in-key-16by!".getBytes(StandardCharsets.US_ASCII);
		byte[] tOut = "own-out-key-16b!".getBytes(StandardCharsets.US_ASCII);
		FDeviceServerInJvm.start();
		// Quoted Base64 strings become the device's own keys in the insert.
		device(IMEI_OWN_KEYS, "'" + Base64.getEncoder().encodeToString(tIn) + "'", "'" + Base64.getEncoder().encodeToString(tOut) + "'");
		sendPosition(IMEI_OWN_KEYS, 2, tIn, tOut);
	}

	private static void device(long pImei, String pInKey, String pOutKey) throws Exception {
		for (String tTable : new String[] { "devices", "transmissions", "gps" }) {
			FTestDatabase.sql("DELETE FROM " + tTable + " WHERE imei = " + pImei);
		}
		FTestDatabase.sql("INSERT INTO devices (imei, name, enabled, inseckey, outseckey) VALUES (" + pImei + ", 'SIM1', TRUE, " + pInKey + ", "
				+ pOutKey + ")");
	}

	/** Logs in with the mode, reads the server's first (encrypted) command, sends a position encrypted, awaits its row. */
	private static void sendPosition(long pImei, int pMode, byte[] pDeviceKey, byte[] pServerKey) throws Exception {
		try (Socket tSocket = new Socket("127.0.0.1", FDeviceServerInJvm.port())) {
			tSocket.setSoTimeout(15000);
			OutputStream tOut = tSocket.getOutputStream();
			// LOGIN carries $Security=0; the replace asks for the mode, and the login itself still
			// goes in clear text.
			tOut.write(String.format(FDeviceServerInJvm.LOGIN, pImei).replace("$Security=0", "$Security=" + pMode).getBytes(StandardCharsets.US_ASCII));

			// The server encrypts with its out key, so the tracker decrypts with that key.
			Cipher tDecrypt = cipher(pMode, Cipher.DECRYPT_MODE, pServerKey);
			InputStream tIn = tSocket.getInputStream();
			ByteArrayOutputStream tClear = new ByteArrayOutputStream();
			byte[] tBuffer = new byte[256];
			// With NoPadding, update returns only whole 16 byte blocks, so reading goes on until a
			// decrypted line end shows.
			while (!tClear.toString(StandardCharsets.ISO_8859_1).contains("\r\n")) {
				int tRead = tIn.read(tBuffer);
				assertTrue(tRead > 0, "closed before the first command");
				byte[] tPart = tDecrypt.update(tBuffer, 0, tRead);
				// update may return null while less than one block has arrived.
				if (tPart != null) {
					tClear.write(tPart);
				}
			}
			assertTrue(tClear.toString(StandardCharsets.ISO_8859_1).startsWith("$PFAL:ID"), tClear.toString(StandardCharsets.ISO_8859_1));

			byte[] tPosition = "$<sfal.pos _batt='4.1'>\r\n$GPRMC,120010.000,A,5130.0010,N,01300.0010,E,12.5,90.0,010125,,\r\n$<end>\r\n"
					.getBytes(StandardCharsets.US_ASCII);
			// Zero padded to whole blocks: the 98 byte position becomes 112 bytes, 14 of them
			// zero.
			tOut.write(cipher(pMode, Cipher.ENCRYPT_MODE, pDeviceKey).update(Arrays.copyOf(tPosition, (tPosition.length + 15) / 16 * 16)));
			tOut.flush();

			long tEnd = System.currentTimeMillis() + 15000;
			String tQuery = "SELECT COUNT(*) FROM gps WHERE imei = " + pImei + " AND gpstime = " + POSITION_TIME;
			// The position is stored asynchronously, so its row is polled for up to 15 s.
			while (((Number) FTestDatabase.sql(tQuery)).longValue() == 0 && System.currentTimeMillis() < tEnd) {
				Thread.sleep(200);
			}
			assertEquals(1L, ((Number) FTestDatabase.sql(tQuery)).longValue(), "encrypted position stored");
			// The latitude is stored as sent, in degrees and minutes.
			assertEquals(5130.001, ((Number) FTestDatabase.sql("SELECT latitude FROM gps WHERE imei = " + pImei + " AND gpstime = " + POSITION_TIME))
					.doubleValue(), 1e-6);
		}
	}

	/**
	 * In CBC mode a cipher chains across update calls, so one cipher is kept per direction for the
	 * whole stream.
	 */
	private static Cipher cipher(int pMode, int pDirection, byte[] pKey) throws Exception {
		Cipher tCipher = Cipher.getInstance(pMode == 1 ? "AES/ECB/NoPadding" : "AES/CBC/NoPadding");
		if (pMode == 1) {
			tCipher.init(pDirection, new SecretKeySpec(pKey, "AES"));
		} else {
			// 16 zero bytes as IV, as mode 2 of the login asks.
			tCipher.init(pDirection, new SecretKeySpec(pKey, "AES"), new IvParameterSpec(new byte[16]));
		}
		return tCipher;
	}
}
