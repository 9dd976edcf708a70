package de.jallefen.module.sla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.jallefen.module.deviceserver.FDeviceServerInJvm;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.sla.dao.persistence.FSlaDevicePersistenceDao;
import de.jallefen.module.sla.device.FSlaDevice;
import de.jallefen.module.sla.device.ISlaDevice;
import de.jallefen.module.sla.device.SlaDeviceCreator;
import de.jallefen.module.sla.device.SlaDeviceCreatorImpl;
import de.jallefen.persistence.FPersistenceManager;
import de.jallefen.persistence.FTestDatabase;
import de.jallefen.persistence.dao.FAbstractPersistenceDao;
import de.jallefen.persistence.database.jdbc.FJdbcDataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

/**
 * SLA devices against the tests' MariaDB ({@link FTestDatabase}), in the device server started as main starts it
 * ({@link FDeviceServerInJvm}): {@link SlaDeviceCreatorImpl}, created in the server's context, gets the server's
 * <code>deviceService</code> by <code>@Autowired @Qualifier</code> and stores the new device (table <code>devices</code>);
 * {@link FSlaDevicePersistenceDao}, wired as the server wires its DAOs (persistence manager + data source name), stores
 * an SLA device (table <code>sla_devices</code>).
 */
class FSlaDeviceTest {

	private static final long IMEI = 357520072879808L;

	private static ApplicationContext sContext;

	@BeforeAll
	static void setUp() throws Exception {
		// The cast is needed for getAutowireCapableBeanFactory, which BeanFactory lacks.
		sContext = (ApplicationContext) FDeviceServerInJvm.start();
		// Old rows are removed because a second createDevice for a stored IMEI returns null, as
		// the creator test expects.
		FTestDatabase.sql("DELETE FROM devices WHERE imei = " + IMEI);
		FTestDatabase.sql("DELETE FROM sla_devices WHERE imei = " + IMEI);
	}

	private static <D extends FAbstractPersistenceDao> D wire(D pDao) {
		// The DAO is built outside the context, so the persistence manager and data source name
		// are set by hand.
		pDao.setPersistenceManager(FPersistenceManager.getInstance());
		pDao.setDataSource(sContext.getBean("dataSource", FJdbcDataSource.class).getName());
		return pDao;
	}

	@Test
	void creatorStoresTheDevice() throws Exception {
		// createBean lets the server's context fill the @Autowired @Qualifier fields, which a
		// plain new would leave empty.
		SlaDeviceCreator tCreator = sContext.getAutowireCapableBeanFactory().createBean(SlaDeviceCreatorImpl.class);
		IDevice tDevice = tCreator.createDevice(IMEI);
		assertNotNull(tDevice);
		assertEquals(IMEI, tDevice.getImei());
		assertEquals(1L, ((Number) FTestDatabase.sql("SELECT COUNT(*) FROM devices WHERE imei = " + IMEI)).longValue());
		assertNull(tCreator.createDevice(IMEI), "a second device with the same IMEI");
	}

	@Test
	void slaDeviceStoredAndLoaded() throws Exception {
		// The empty body makes an anonymous subclass, so the DAO can be instantiated even if its
		// class is abstract.
		FSlaDevicePersistenceDao tDao = wire(new FSlaDevicePersistenceDao() {
		});
		FSlaDevice tSlaDevice = new FSlaDevice();
		tSlaDevice.setImei(IMEI);
		tSlaDevice.setName("SLA 1");
		// A millisecond value that must come back unchanged from findByKey.
		tSlaDevice.setLastDataTransfer(1735732810000L);
		assertEquals(true, tDao.save(tSlaDevice));

		assertEquals("SLA 1", FTestDatabase.sql("SELECT name FROM sla_devices WHERE imei = " + IMEI));
		ISlaDevice tLoaded = tDao.findByKey(IMEI);
		assertNotNull(tLoaded);
		assertEquals(1735732810000L, tLoaded.getLastDataTransfer());
	}
}
