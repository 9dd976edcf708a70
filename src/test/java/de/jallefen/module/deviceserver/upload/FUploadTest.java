package de.jallefen.module.deviceserver.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.module.deviceserver.FDeviceServerInJvm;
import de.jallefen.module.deviceserver.agps.config.FAgpsConfig;
import de.jallefen.module.deviceserver.agps.service.IAgpsService;
import de.jallefen.module.deviceserver.agps.types.EAgpsJobResult;
import de.jallefen.module.deviceserver.agps.upload.FAgpsCheckTask;
import de.jallefen.module.deviceserver.dao.IDeviceDao;
import de.jallefen.module.deviceserver.resources.manager.FResourceManager;
import de.jallefen.module.deviceserver.resources.resource.FAbstractResource;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.module.deviceserver.service.device.upload.UploadService;
import de.jallefen.persistence.FTestDatabase;

import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanFactory;

/**
 * Uploads through the device server started as its main starts it ({@link FDeviceServerInJvm}): the upload service (as the
 * device service calls it) makes a job of a resource of the resource manager (the firmware of the package the server
 * loaded from its resource folder at the start) for a logged-in tracker, the upload manager stores it and runs FUpload over the tracker's session, and the progress lands
 * in <code>uploadtasks</code>; the AGPS service sends the almanac with its own job and stores the device's AGPS times.
 * The tracker on loopback logs in, agrees to the change-IP job and plays the device's side ({@link FUploadDevice}).
 */
class FUploadTest {

	private static final long UPLOAD_TRACKER = 357520072879733L;
	private static final long AGPS_TRACKER = 357520072879741L;

	private static BeanFactory sContext;
	private static FAbstractResource sAlmanac;
	private static FAbstractResource sFirmware;

	@BeforeAll
	static void startServer() throws Exception {
		sContext = FDeviceServerInJvm.start();
		FDeviceServerInJvm.registerTrackers(UPLOAD_TRACKER, AGPS_TRACKER);
		FResourceManager tResources = sContext.getBean("resourceManager", FResourceManager.class);
		// Polled, because the resource may not be in the manager yet when the context is returned.
		sAlmanac = await(() -> tResources.getResource("7 day alamanac"));
		// The first firmware resource found is used, whichever package it comes from.
		sFirmware = tResources.getResources().stream()
				.filter(tResource -> tResource.getResourceInfo().getResourceType() == EResourceType.FIRMWARE).findFirst().orElse(null);
		assertNotNull(sFirmware, "firmware package not loaded from the resource folder");
	}

	@Test
	void uploadServiceSendsTheResourceToTheTracker() throws Exception {
		assertNotNull(sContext.getBean(UploadService.class).createUpload(sFirmware, UPLOAD_TRACKER)); // queued while the tracker is offline
		try (Socket tSocket = tracker(UPLOAD_TRACKER)) {
			FUploadDevice tDevice = play(tSocket);

			// Maps a count of 1 to TRUE and anything else to null, so await keeps polling.
			await(() -> ((Number) FTestDatabase.sql("SELECT COUNT(*) FROM uploadtasks WHERE complete AND imei = " + UPLOAD_TRACKER)).intValue() == 1 ? Boolean.TRUE : null);
			assertEquals(1.0, ((Number) FTestDatabase.sql("SELECT progress FROM uploadtasks WHERE imei = " + UPLOAD_TRACKER)).doubleValue(), 1e-9);
			assertEquals("SUCCEED", FTestDatabase.sql("SELECT state FROM uploadtasks WHERE imei = " + UPLOAD_TRACKER));
			// Byte equality with the packed data checks every data frame's offset and length, not
			// just the number of bytes sent.
			assertArrayEquals(sFirmware.getResourceData().getPackedData(), tDevice.flashed());
			assertTrue(tDevice.mCommands.stream().anyMatch(tCommand -> tCommand.startsWith("SYS.RUpdate.Finish")), tDevice.mCommands.toString());
		}
	}

	@Test
	void agpsUploadStoresTheAlmanacTimes() throws Exception {
		try (Socket tSocket = tracker(AGPS_TRACKER)) {
			FUploadDevice tDevice = play(tSocket);
			IDeviceDao tDevices = sContext.getBean("deviceDao", IDeviceDao.class);
			FAgpsConfig tConfig = sContext.getBean(FAgpsConfig.class);
			IAgpsService tService = sContext.getBean(IAgpsService.class);
			// OK only reports the outcome of uploadAgps. The stored timestamp is still polled
			// below before the stored bytes are checked.
			assertEquals(EAgpsJobResult.OK, tService.uploadAgps(tDevices.findByKey(AGPS_TRACKER), new FAgpsCheckTask(tConfig, tService)));

			Object tTimestamp = await(() -> {
				Object tValue = FTestDatabase.sql("SELECT agpstimestamp FROM devices WHERE imei = " + AGPS_TRACKER);
				// An agpstimestamp of 0 means not stored yet.
				return ((Number) tValue).longValue() == 0 ? null : tValue;
			});
			assertEquals(FDeviceServerInJvm.ALMANAC_MODIFIED, ((Number) tTimestamp).longValue());
			assertArrayEquals(FDeviceServerInJvm.ALMANAC, tDevice.flashed());
			// The job count drops to 0 only after the ended job is removed, which can lag behind
			// the stored timestamp.
			await(() -> tConfig.getJobCount() == 0 ? Boolean.TRUE : null); // the ended job no longer counts
		}
	}

	private static Socket tracker(long pImei) throws Exception {
		Socket tSocket = new Socket("127.0.0.1", FDeviceServerInJvm.port());
		tSocket.getOutputStream().write(String.format(FDeviceServerInJvm.LOGIN, pImei).getBytes());
		return tSocket;
	}

	/** The tracker answers the change-IP request and the upload; other commands stay unanswered. */
	private static FUploadDevice play(Socket pSocket) throws Exception {
		// Only cnf.set and SYS.RUpdate* commands are answered, while binary frames always are.
		// TCP.Client.Disconnect is read but not answered, so the session stays.
		FUploadDevice tDevice = FUploadDevice.onSocket(pSocket, tName -> tName.equals("cnf.set") || tName.startsWith("SYS.RUpdate"));
		// Waits until the change-IP job has sent its disconnect request, so both of its commands
		// have been read before the test goes on.
		await(() -> tDevice.mCommands.contains("TCP.Client.Disconnect") ? Boolean.TRUE : null);
		return tDevice;
	}

	private static <T> T await(Callable<T> pValue) throws Exception {
		// Calls once before the first sleep, then every 200 ms for up to 20 s. Null means not
		// reached yet.
		long tEnd = System.currentTimeMillis() + 20000;
		T tValue = pValue.call();
		while (tValue == null && System.currentTimeMillis() < tEnd) {
			Thread.sleep(200);
			tValue = pValue.call();
		}
		assertNotNull(tValue, "not reached in time");
		return tValue;
	}
}
