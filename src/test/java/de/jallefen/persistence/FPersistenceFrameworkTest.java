/*
 * Runs device-server DAOs against the test database: positions, upload jobs with their tasks,
 * devices with extra attributes, and the SQL text that conditions and queries produce. setUp
 * prepares the database and removes rows left by earlier runs for the two IMEIs and the test
 * resource key. tearDown shuts down the shared persistence manager. Every DAO is created as an
 * empty anonymous subclass and wired to that manager and the test data source before use.
 */
package de.jallefen.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.module.deviceserver.dao.keys.FTransmissionKey;
import de.jallefen.module.deviceserver.dao.persistence.FDevicePersistenceDao;
import de.jallefen.module.deviceserver.dao.persistence.FGpsPersistenceDao;
import de.jallefen.module.deviceserver.dao.persistence.FUploadJobPersistenceDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.transmission.data.gps.FGps;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;
import de.jallefen.module.deviceserver.upload.job.FUploadJob;
import de.jallefen.module.deviceserver.upload.job.FUploadTask;
import de.jallefen.module.deviceserver.upload.job.IUploadJob;
import de.jallefen.module.deviceserver.upload.job.IUploadTask;
import de.jallefen.persistence.query.EQueryType;
import de.jallefen.persistence.query.FQuery;
import de.jallefen.persistence.query.ICondition;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The persistence framework against MariaDB (see {@link FTestDatabase} for the settings), through the DAOs
 * of the device server wired as the server wires them (persistence manager + data source name).
 */
class FPersistenceFrameworkTest {

    /**
     * With two IMEIs, the last-valid test writes to IMEI2 and does not mix with the positions
     * stored for IMEI by the round-trip test, whatever order JUnit runs them in.
     */
    private static final long IMEI = 357520072879006L;
    private static final long IMEI2 = 357520072879007L;

    @BeforeAll
    static void setUp() throws Exception {
        FTestDatabase.setUp();
        // Clears the four tables by IMEI; uploadjobs is cleared by its resource key instead.
        for (String tTable : new String[] { "gps", "devices", "devices_av", "uploadtasks" }) {
            FTestDatabase.sql("DELETE FROM " + tTable + " WHERE imei IN (" + IMEI + "," + IMEI2 + ")");
        }
        FTestDatabase.sql("DELETE FROM uploadjobs WHERE resourcekey = 'test'");
    }

    @AfterAll
    static void tearDown() {
        // Shuts down the singleton once all tests are done; each test reaches it through
        // getInstance.
        FPersistenceManager.getInstance().shutdown();
    }

    /**
     * Gives a DAO the shared persistence manager and the test data source name, which every DAO
     * here gets before its first call.
     */
    private static <D extends de.jallefen.persistence.dao.FAbstractPersistenceDao> D wire(D pDao) {
        pDao.setPersistenceManager(FPersistenceManager.getInstance());
        pDao.setDataSource(FTestDatabase.DATASOURCE);
        return pDao;
    }

    /** A position stored and read back through the GPS DAO. */
    @Test
    void gpsStoredAndLoadedThroughDao() {
        FGpsPersistenceDao tDao = wire(new FGpsPersistenceDao(FGps::new) {
        });
        FGps tGps = new FGps();
        // Transmission id and IMEI together form the key, as FTransmissionKey(11, IMEI) below
        // shows; id 12 with the same IMEI has no row.
        tGps.setTransmissionId(11);
        tGps.setImei(IMEI);
        tGps.setGpsTimestamp(1735732810000L);
        tGps.setFix(true);
        tGps.setLatitude(5130.001);
        tGps.setLongitude(1300.001);
        tGps.setSpeed(12.5);
        assertTrue(tDao.save(tGps));
        // save clears the new flag, so the second save further down takes the update path.
        assertFalse(tGps.isNew());

        IGps tLoaded = tDao.findByKey(new FTransmissionKey(11, IMEI));
        assertNotNull(tLoaded);
        assertEquals(1735732810000L, tLoaded.getGpsTimestamp());
        assertTrue(tLoaded.isFix());
        assertEquals(5130.001, tLoaded.getLatitude(), 1e-9);
        assertEquals(12.5, tLoaded.getSpeed(), 1e-9);
        assertNull(tDao.findByKey(new FTransmissionKey(12, IMEI)));

        // a changed object is updated, not inserted twice
        tGps.setSpeed(20.0);
        assertTrue(tDao.save(tGps));
        // Reading back through findLastValid shows the stored row now has speed 20.0.
        assertEquals(20.0, tDao.findLastValid(IMEI).getSpeed(), 1e-9);
    }

    /** The last valid position skips a newer position without a fix. */
    @Test
    void lastValidSkipsPositionWithoutFix() {
        FGpsPersistenceDao tDao = wire(new FGpsPersistenceDao(FGps::new) {
        });
        FGps tFix = new FGps();
        tFix.setTransmissionId(21);
        tFix.setImei(IMEI2);
        tFix.setGpsTimestamp(1735732810000L);
        tFix.setFix(true);
        tFix.setSpeed(30.0);
        assertTrue(tDao.save(tFix));
        FGps tNoFix = new FGps();
        tNoFix.setTransmissionId(22);
        tNoFix.setImei(IMEI2);
        // Ten seconds newer than tFix but without a fix, so findLastValid must still return tFix
        // with speed 30.0.
        tNoFix.setGpsTimestamp(1735732820000L);
        tNoFix.setFix(false);
        assertTrue(tDao.save(tNoFix));
        IGps tLast = tDao.findLastValid(IMEI2);
        assertTrue(tLast.isFix());
        assertEquals(30.0, tLast.getSpeed(), 1e-9);
    }

    /** AUTO keys are read back; a one-to-many relation is stored, loaded, and children cut off are deleted. */
    @Test
    void autoKeyAndOneToManyRelation() throws Exception {
        FUploadJobPersistenceDao tDao = wire(new FUploadJobPersistenceDao(FUploadJob::new) {
        });
        FUploadJob tJob = new FUploadJob();
        tJob.setResourceKey("test");
        // Neither the job id nor the task ids are set here; save fills in the AUTO keys.
        tJob.setCreated(1000);
        FUploadTask tTask1 = tJob.addNewTask(IMEI);
        FUploadTask tTask2 = tJob.addNewTask(IMEI2);
        assertTrue(tDao.save(tJob));

        assertTrue(tJob.getJobId() > 0, "job id read back");
        assertTrue(tTask1.getTaskId() > 0 && tTask2.getTaskId() > 0 && tTask1.getTaskId() != tTask2.getTaskId(), "task ids read back");
        assertEquals(tJob.getJobId(), tTask1.getJobId(), "parent key given to the child");

        IUploadJob tLoaded = tDao.findByKey(tJob.getJobId());
        assertNotNull(tLoaded);
        assertEquals("test", tLoaded.getResourceKey());
        List<Long> tImeis = new ArrayList<>();
        for (IUploadTask tTask : tLoaded.getTasks()) {
            tImeis.add(tTask.getImei());
        }
        // Sorted because the order in which tasks load is not asserted; IMEI is smaller than
        // IMEI2, so the sorted list matches.
        tImeis.sort(null);
        assertEquals(List.of(IMEI, IMEI2), tImeis);
        // findByTaskId resolves a child task id to its parent job.
        assertEquals(tJob.getJobId(), tDao.findByTaskId(tTask2.getTaskId()).getJobId());

        // cut one task off the loaded job: the update deletes its row
        assertTrue(tLoaded.removeTask(tTask2.getTaskId()));
        assertTrue(tDao.save(tLoaded));
        // Counts the rows straight from the table rather than through the DAO.
        assertEquals(1L, ((Number) FTestDatabase.sql("SELECT COUNT(*) FROM uploadtasks WHERE jobid = " + tJob.getJobId())).longValue());

        // Deleting the job also removes its remaining task row, as the count of 0 below shows.
        assertTrue(tDao.deleteByKey(tJob.getJobId()));
        assertNull(tDao.findByKey(tJob.getJobId()));
        assertEquals(0L, ((Number) FTestDatabase.sql("SELECT COUNT(*) FROM uploadtasks WHERE jobid = " + tJob.getJobId())).longValue());
    }

    /** A device with extensible attributes (table devices_av) and quoting of strings. */
    @Test
    void deviceWithExtensibleAttributes() {
        FDevicePersistenceDao tDao = wire(new FDevicePersistenceDao(FFullModeDevice::new) {
        });
        // The full-mode subclass is both saved here and created by the DAO's factory on load.
        IDevice tDevice = new FFullModeDevice();
        tDevice.setImei(IMEI);
        // A single quote and a backslash check that the string is quoted for SQL.
        tDevice.setName("O'Brien \\ 1");
        tDevice.setEnabled(true);
        // Attributes are stored by name and read back with the matching typed getter.
        tDevice.setStringAttribute("iccid", "8949");
        tDevice.setLongAttribute("productionid", 42);
        assertTrue(tDao.save(tDevice));

        assertTrue(tDao.exists(IMEI));
        IDevice tLoaded = tDao.findByKey(IMEI);
        assertEquals("O'Brien \\ 1", tLoaded.getName());
        assertTrue(tLoaded.isEnabled());
        assertEquals("8949", tLoaded.getStringAttribute("iccid"));
        assertEquals(42, tLoaded.getLongAttribute("productionid"));

        tLoaded.setOnline(true);
        tLoaded.setLastDataTransfer(5000);
        // Online is set too, but only lastDataTransfer is checked after this update.
        assertTrue(tDao.updateLastDataTransfer(tLoaded));
        assertEquals(5000, tDao.findByKey(IMEI).getLastDataTransfer());
    }

    /** The SQL text of queries and conditions (MySQL dialect). */
    @Test
    void querySql() throws Exception {
        // Borrowed with this test as owner and released in finally, so a failing assertion still
        // returns the connection.
        FConnection tConnection = FPersistenceManager.getInstance().getConnection(FTestDatabase.DATASOURCE, this);
        try {
            ICondition tCondition = tConnection.createCondition();
            // Each call appends an AND term. The Instants print as epoch millis 1 and 2, a null
            // value becomes IS NULL, and ORDER BY and LIMIT follow the WHERE terms.
            tCondition.equals("imei", IMEI).between("gpstime", Instant.ofEpochMilli(1L), Instant.ofEpochMilli(2L)).equals("name", null).order_desc("gpstime").limit(1);
            assertEquals(" WHERE imei = " + IMEI + " AND gpstime BETWEEN 1 AND 2 AND name IS NULL ORDER BY gpstime DESC LIMIT 1",
                    tCondition.toString());

            ICondition tOr = tConnection.createCondition();
            // not() opens NOT ( and notEnd() closes it. Inside, or() separates a = 1 AND b =
            // 'x''y' from a = 2, with the quote in x'y doubled, and and() then joins c = TRUE
            // outside the group.
            tOr.not().or().equals("a", 1).equals("b", "x'y").or().equals("a", 2).notEnd().and().equals("c", true);
            assertEquals(" WHERE NOT (a = 1 AND b = 'x''y' OR a = 2) AND c = TRUE", tOr.toString());

            FQuery tQuery = tConnection.createQuery(EQueryType.SELECT);
            tQuery.newSource("transmissions").joinInner("gps",
                    tConnection.createCondition().equalsField("transmissions.transmissionid", "gps.transmissionid"));
            tQuery.addColumn(tConnection.getQuerySyntax().distinct("gps.gpstime"));
            // in takes the list as ready text and writes it between the parentheses unchanged.
            tQuery.getCondition().in("gps.gpstime", "1,2");
            assertEquals("SELECT DISTINCT gps.gpstime FROM transmissions INNER JOIN gps "
                    + "ON transmissions.transmissionid = gps.transmissionid WHERE gps.gpstime IN (1,2)", tQuery.toString());

            FQuery tUpdate = tConnection.createQuery(EQueryType.UPDATE);
            tUpdate.newSource("devices");
            // addValue renders the literal false as FALSE, while addAssignment writes its
            // expression as given.
            tUpdate.addValue("online", false).addAssignment("lastdatatransfer", "lastdatatransfer + 1");
            tUpdate.getCondition().equals("imei", 7L);
            assertEquals("UPDATE devices SET online = FALSE, lastdatatransfer = lastdatatransfer + 1 WHERE imei = 7", tUpdate.toString());
        } finally {
            FPersistenceManager.getInstance().releaseConnection(tConnection);
        }
    }
}
