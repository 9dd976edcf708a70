package de.jallefen.module.sla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import de.jallefen.module.deviceserver.FDeviceServerError;
import de.jallefen.module.deviceserver.dao.persistence.FDevicePersistenceDao;
import de.jallefen.module.deviceserver.device.FDevice;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.service.FDeviceServerServiceException;
import de.jallefen.module.deviceserver.service.device.IDeviceService;
import de.jallefen.module.sla.dao.persistence.FSlaDevicePersistenceDao;
import de.jallefen.module.sla.device.FSlaDevice;
import de.jallefen.module.sla.device.ISlaDevice;
import de.jallefen.module.sla.device.SlaDeviceCreator;
import de.jallefen.module.sla.device.SlaDeviceCreatorImpl;
import de.jallefen.persistence.FPersistenceManager;
import de.jallefen.persistence.FTestDatabase;
import de.jallefen.persistence.dao.FAbstractPersistenceDao;
import de.jallefen.service.FServiceException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;

/**
 * SLA devices against the tests' MariaDB ({@link FTestDatabase}), with the DAOs wired as the server wires them
 * (persistence manager + data source name): {@link SlaDeviceCreatorImpl} gets its <code>deviceService</code> by
 * <code>@Autowired @Qualifier</code> in a Spring context and stores the new device (table <code>devices</code>);
 * {@link FSlaDevicePersistenceDao} stores an SLA device (table <code>sla_devices</code>). The device service is
 * a stand-in of the three calls of FDeviceService the creator makes (exists, create from the device factory, save
 * through the device DAO), since FDeviceService does not build yet (its upload line).
 */
class FSlaDeviceTest {

	private static final long IMEI = 357520072879808L;

	private static String sDataSource;

	@BeforeAll
	static void setUp() throws Exception {
		sDataSource = FTestDatabase.setUp().getName();
		FTestDatabase.sql("DELETE FROM devices WHERE imei = " + IMEI);
		FTestDatabase.sql("DELETE FROM sla_devices WHERE imei = " + IMEI);
	}

	@AfterAll
	static void tearDown() {
		FPersistenceManager.getInstance().shutdown();
	}

	private static <D extends FAbstractPersistenceDao> D wire(D pDao) {
		pDao.setPersistenceManager(FPersistenceManager.getInstance());
		pDao.setDataSource(sDataSource);
		return pDao;
	}

	@Test
	void creatorStoresTheDevice() throws Exception {
		FDevicePersistenceDao tDeviceDao = wire(new FDevicePersistenceDao(FDevice::new) {
		});
		try (GenericApplicationContext tContext = new GenericApplicationContext()) {
			AnnotationConfigUtils.registerAnnotationConfigProcessors(tContext);
			tContext.getBeanFactory().registerSingleton("deviceService", new DeviceService(tDeviceDao));
			tContext.registerBeanDefinition("slaDeviceCreator", new RootBeanDefinition(SlaDeviceCreatorImpl.class));
			tContext.refresh();

			SlaDeviceCreator tCreator = tContext.getBean(SlaDeviceCreator.class);
			IDevice tDevice = tCreator.createDevice(IMEI);
			assertNotNull(tDevice);
			assertEquals(IMEI, tDevice.getImei());
			assertEquals(1L, ((Number) FTestDatabase.sql("SELECT COUNT(*) FROM devices WHERE imei = " + IMEI)).longValue());
			assertNull(tCreator.createDevice(IMEI), "a second device with the same IMEI");
		}
	}

	@Test
	void slaDeviceStoredAndLoaded() throws Exception {
		FSlaDevicePersistenceDao tDao = wire(new FSlaDevicePersistenceDao() {
		});
		FSlaDevice tSlaDevice = new FSlaDevice();
		tSlaDevice.setImei(IMEI);
		tSlaDevice.setName("SLA 1");
		tSlaDevice.setLastDataTransfer(1735732810000L);
		assertEquals(true, tDao.save(tSlaDevice));

		assertEquals("SLA 1", FTestDatabase.sql("SELECT name FROM sla_devices WHERE imei = " + IMEI));
		ISlaDevice tLoaded = tDao.findByKey(IMEI);
		assertNotNull(tLoaded);
		assertEquals(1735732810000L, tLoaded.getLastDataTransfer());
	}

	/** Stand-in of FDeviceService for the calls of the creator */
	private static final class DeviceService implements IDeviceService {

		private final FDevicePersistenceDao mDeviceDao;

		DeviceService(FDevicePersistenceDao pDeviceDao) {
			mDeviceDao = pDeviceDao;
		}

		@Override
		public boolean existsDevice(long pImei) {
			return mDeviceDao.exists(pImei);
		}

		@Override
		public IDevice createDevice(long pImei) throws FServiceException {
			if (existsDevice(pImei)) {
				throw new FDeviceServerServiceException(
						FDeviceServerError.DS_ERROR.DEVICE_ALREADY_EXISTS.getError());
			}
			IDevice tDevice = new FDevice();
			tDevice.setImei(pImei);
			return tDevice;
		}

		@Override
		public void saveDevice(IDevice pDevice) {
			mDeviceDao.save(pDevice);
		}

		@Override
		public IDevice getDevice(long pImei) {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<IDevice> getDevices() {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<IDevice> getOnlineDevices() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void removeDevice(long pImei) {
			throw new UnsupportedOperationException();
		}
	}
}
