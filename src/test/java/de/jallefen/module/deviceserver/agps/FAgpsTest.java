package de.jallefen.module.deviceserver.agps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.module.deviceserver.FDeviceServerInJvm;
import de.jallefen.module.deviceserver.resources.manager.FResourceManager;

import org.junit.jupiter.api.Test;

/**
 * AGPS download: the server (started as main starts it) runs FAgpsDownloadTask every second on the configured URL, here
 * the local HTTP stand-in of {@link FDeviceServerInJvm}; the almanac lands in the resource manager (folder from the
 * setting <code>deviceserver.resources.path</code>) as the AGPS resource the upload takes.
 */
class FAgpsTest {

	@Test
	void almanacIsDownloadedIntoTheResourceManager() throws Exception {
		FResourceManager tResourceManager = FDeviceServerInJvm.start().getBean("resourceManager", FResourceManager.class);
		// Both folders are made canonical so a relative or linked folder setting still compares
		// equal.
		assertEquals(FDeviceServerInJvm.resourceFolder().getCanonicalFile(), tResourceManager.getResourceFolder().getCanonicalFile());

		// The download task runs on its own schedule, so the test polls up to 15 s for the
		// resource instead of reading it once.
		long tEnd = System.currentTimeMillis() + 15000;
		while (tResourceManager.getResource("7 day alamanac") == null && System.currentTimeMillis() < tEnd) {
			Thread.sleep(200);
		}
		FAgpsResource tResource = assertInstanceOf(FAgpsResource.class, tResourceManager.getResource("7 day alamanac"));
		assertArrayEquals(FDeviceServerInJvm.ALMANAC, tResource.getResourceData().getPlainData());
		assertEquals(FDeviceServerInJvm.ALMANAC_MODIFIED, tResource.getAgpsTimestamp());
		// The validity must end after the almanac's own timestamp, not at it.
		assertTrue(tResource.getValidUntil() > tResource.getAgpsTimestamp());
	}
}
