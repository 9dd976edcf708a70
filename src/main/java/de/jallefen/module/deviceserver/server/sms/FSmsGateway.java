/*
 * Sends one SMS over HTTP. A provider object, fetched per call from the stored provider type and
 * credentials, turns the number and text into a request URL. The gateway reads the reply body, and
 * the provider judges whether that body means success. main sends one test message and prints the
 * outcome.
 */
package de.jallefen.module.deviceserver.server.sms;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.server.sms.provider.ESmsProvider;
import de.jallefen.module.deviceserver.server.sms.provider.FSmsProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FSmsGateway {

	private FLogger mLogger = FLoggerFactory.getLogger(getClass());
	private ESmsProvider mSmsProvider = null;
	private String mUser = null;
	private String mPassword = null;

	public FSmsGateway(final ESmsProvider pSmsProvider, final String pUser, final String pPassword) {
		mSmsProvider = pSmsProvider;
		mUser = pUser;
		mPassword = pPassword;
	}

	public boolean sendSms(final String pPhoneNumber, final String pText) {

		FSmsProvider tProvider = FSmsProvider.getInstance(mSmsProvider, mUser, mPassword);

		// pText must not be null, since its length is read here for the log.
		mLogger.info("Sending SMS [{}] with length {} to [{}]", pText, pText.length(), pPhoneNumber);

		tProvider.setSecure(true);
		String tSmsRequest = tProvider.createSmsRequest(pPhoneNumber, pText);

		StringBuilder tResponse = new StringBuilder();

		// the request url carries the credentials, so only the provider is logged
		mLogger.debug("Sending SMS request via [{}]", mSmsProvider);
		try {
			URL tUrl = new URL(tSmsRequest);
			URLConnection tConnection = tUrl.openConnection();
			BufferedReader tReader = new BufferedReader(new InputStreamReader(tConnection.getInputStream()));
			String tResponseLine;
			// Each line is kept with a trailing newline, so a two-line reply "A", "B" becomes
			// "A\nB\n".
			while ((tResponseLine = tReader.readLine()) != null) {
				tResponse.append(tResponseLine).append("\n");

				mLogger.debug("SMS response [{}]", tResponseLine);
			}
			tReader.close();
		} catch (MalformedURLException tException) {
			mLogger.error("invalid sms request url", tException);
		} catch (IOException tException) {
			mLogger.error("failure during sms request", tException);
		}

		return tProvider.checkSuccess(tResponse.toString());

	}

	public static void main(String[] args) {

		FSmsGateway tSmsGateway = new FSmsGateway(ESmsProvider.SMSKAUFEN, "smsuser", "<password>");

		boolean tSuccess = tSmsGateway.sendSms("00491234567890", "Hallo, das ist ein Test");
		if (tSuccess) {
			System.out.println("Success");
		} else {
			System.out.println("Failure");
		}
	}

}
