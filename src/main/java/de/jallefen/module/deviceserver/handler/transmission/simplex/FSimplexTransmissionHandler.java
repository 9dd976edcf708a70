/*
 * Handles an incoming simplex transmission by checking each unit's device by ESN, copying that
 * device's IMEI onto the unit, saving it through the transmission DAO and passing it to the
 * device. An unknown or disabled device stops the loop at once and sends a failure reply. An
 * invalid unit is still saved and forwarded, but the overall reply becomes a failure. Both reply
 * paths build an HTTP 200 response with an XML stuResponseMsg body, write it and close the
 * session.
 */
package de.jallefen.module.deviceserver.handler.transmission.simplex;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.dao.ITransmissionDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.manager.FDeviceManager;
import de.jallefen.module.deviceserver.handler.transmission.FAbstractTransmissionHandler;
import de.jallefen.module.deviceserver.server.simplex.FSimplexTransmission;
import de.jallefen.module.deviceserver.server.simplex.FSimplexUnitTransmission;
import de.jallefen.module.deviceserver.server.simplex.http.DefaultHttpResponse;
import de.jallefen.module.deviceserver.server.simplex.http.HttpResponseStatus;
import de.jallefen.xml.FXmlFactory;
import de.jallefen.xml.IXmlDocument;
import de.jallefen.xml.IXmlElement;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.session.IoSession;

/**
 * the FSimplexTransmissionHandler is used to persist simplex transmissions.
 *
 */
public class FSimplexTransmissionHandler extends FAbstractTransmissionHandler<FSimplexTransmission>
{
	/**
	 * Shared by both reply builders to log XML generation errors.
	 */
	private static FLogger sLogger = FLoggerFactory.getLogger(FSimplexTransmissionHandler.class);

	// transmission DAO
	private ITransmissionDao mTransmissionDao;

	/**
	 * persists all unit transmissions of the supplied simplex transmission, hands them over to their devices and
	 * sends an XML response to the session.
	 * 
	 * @param pSession
	 *            the session to respond to
	 * @param pTransmission
	 *            the simplex transmission
	 * @throws Exception
	 */
	@Override
	public void handleMessage(IoSession pSession, FSimplexTransmission pTransmission) throws Exception
	{
		// Stays true only if every unit reports valid; an invalid unit does not stop the loop.
		boolean tSuccess = true;
		FDeviceManager tDeviceManager = FDeviceManager.getInstance();
		for (FSimplexUnitTransmission tUnitTransmission : pTransmission.getUnitTransmissions())
		{
			// obtain device
			IDevice tDevice = tDeviceManager.getDevice(tUnitTransmission.getEsn());
			// Returning here leaves earlier units already saved and handed to their devices, and
			// later units are never looked at.
			if (tDevice == null)
			{
				onFailure(pSession, "device with ESN [" + tUnitTransmission.getEsn() + "] unknown");
				return;
			}
			if (!tDevice.isEnabled())
			{
				onFailure(pSession, "access denied for device with ESN [" + tUnitTransmission.getEsn() + "]");
				return;
			}
			// Invalid units still go through the IMEI, save and hand-over steps below; only the
			// final reply changes.
			if (!tUnitTransmission.isValid())
				tSuccess = false;

			// Must come before save so the stored record carries the device's IMEI.
			tUnitTransmission.setImei(tDevice.getImei());
			// persist transmission
			mTransmissionDao.save(tUnitTransmission);

			// hand it over to the device for processing
			tDevice.onIncomingTransmission(tUnitTransmission);
		}
		// With an empty unit list the flag stays true and a pass reply is sent.
		if (tSuccess)
			onSuccess(pSession);
		else
			onFailure(pSession, "at least on message was invalid");
	}

	/**
	 * send response if all supplied transmissions were stored successfully.
	 */
	private void onSuccess(IoSession pSession)
	{
		// The HTTP status is OK for both pass and fail; the outcome is carried only in the XML
		// state element.
		DefaultHttpResponse tResponse = new DefaultHttpResponse();
		tResponse.setStatus(HttpResponseStatus.OK);
		tResponse.setStatusReasonPhrase(HttpResponseStatus.OK.getDescription());
		tResponse.setContentType("text/xml");

		try
		{
			IXmlDocument tDocument = FXmlFactory.newInstance().newDocument("stuResponseMsg");
			tDocument.setEncoding("UTF-8");
			// The pattern uses hh, a 12-hour field with no AM/PM marker, and the GMT zone prints
			// as the trailing zone name.
			DateFormat tDF = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss z", Locale.US);
			tDF.setTimeZone(TimeZone.getTimeZone("GMT"));
			IXmlElement tRoot = tDocument.getRoot();
			tRoot.setAttribute("deliveryTimeStamp", tDF.format(new Date(System.currentTimeMillis())));
			IXmlElement tState = tRoot.addChild("state");
			tState.setValue("pass");

			ByteArrayOutputStream tOut = new ByteArrayOutputStream();
			tDocument.serialize(tOut, true);
			tResponse.setContent(IoBuffer.wrap(tOut.toByteArray()));
			tOut.close();
		}
		catch (Exception tException)
		{
			// The response is still written below if this fails, but no body was set for it in
			// this method.
			sLogger.error("failed to generate success response for simplex", tException);
		}
		// The CLOSE listener closes the session once the write completes; close(false) asks MINA
		// to close after queued writes are flushed.
		pSession.write(tResponse).addListener(IoFutureListener.CLOSE); // close
		pSession.close(false);
	}

	/**
	 * send response if not all supplied transmissions were stored successfully.
	 * 
	 * @param pFailure
	 */
	private void onFailure(IoSession pSession, String pFailure)
	{
		DefaultHttpResponse tResponse = new DefaultHttpResponse();
		tResponse.setStatus(HttpResponseStatus.OK);
		tResponse.setStatusReasonPhrase(HttpResponseStatus.OK.getDescription());
		tResponse.setContentType("text/xml");
		// This plain-text body is kept only if building the XML throws, because a successful build
		// replaces it.
		tResponse.setContent(IoBuffer.wrap("Wrong message format".getBytes()));
		try
		{
			IXmlDocument tDocument = FXmlFactory.newInstance().newDocument("stuResponseMsg");
			tDocument.setEncoding("UTF-8");
			DateFormat tDF = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss z", Locale.US);
			tDF.setTimeZone(TimeZone.getTimeZone("GMT"));
			IXmlElement tRoot = tDocument.getRoot();
			tRoot.setAttribute("deliveryTimeStamp", tDF.format(new Date(System.currentTimeMillis())));
			IXmlElement tState = tRoot.addChild("state");
			tState.setValue("fail");
			// Carries the reason text, such as the unknown-ESN or invalid-message message from
			// handleMessage.
			IXmlElement tStateMessage = tRoot.addChild("stateMessage");
			tStateMessage.setValue(pFailure);

			ByteArrayOutputStream tOut = new ByteArrayOutputStream();
			tDocument.serialize(tOut, true);
			tResponse.setContent(IoBuffer.wrap(tOut.toByteArray()));
			tOut.close();
		}
		catch (Exception tException)
		{
			sLogger.error("failed to generate failure response for simplex", tException);
		}
		pSession.write(tResponse).addListener(IoFutureListener.CLOSE); // close
		pSession.close(false);
	}

	public final ITransmissionDao getTransmissionDao()
	{
		return mTransmissionDao;
	}

	/**
	 * Must be set before handleMessage runs, since every saved unit goes through this DAO.
	 */
	public final void setTransmissionDao(ITransmissionDao pTransmissionDao)
	{
		mTransmissionDao = pTransmissionDao;
	}
}
