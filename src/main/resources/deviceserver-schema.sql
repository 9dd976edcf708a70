-- Tables of the device server (MariaDB / MySQL), as the persistence annotations of the entities and the DAO SQL need them.
-- Column names: the Column of @APersistableField, else the field name without the "m" prefix (compared without case).
-- Java long -> BIGINT, int -> INT, short -> SMALLINT, byte -> TINYINT, boolean -> BOOLEAN, double -> DOUBLE, float -> FLOAT,
-- enumerations are stored by name (VARCHAR). AUTO keys (@APersistableKey(KeyMode = AUTO)) are AUTO_INCREMENT.
-- Every statement ends with ";" at the end of a line. Re-running the script keeps existing tables.

CREATE TABLE IF NOT EXISTS devices (
    imei BIGINT NOT NULL PRIMARY KEY,
    esn VARCHAR(64),
    name VARCHAR(255),
    description VARCHAR(1024),
    enabled BOOLEAN NOT NULL DEFAULT FALSE,
    online BOOLEAN NOT NULL DEFAULT FALSE,
    extversion BOOLEAN NOT NULL DEFAULT FALSE,
    inseckey VARCHAR(255),
    outseckey VARCHAR(255),
    lastdatatransfer BIGINT NOT NULL DEFAULT 0,
    created BIGINT NOT NULL DEFAULT 0,
    lastsync BIGINT NOT NULL DEFAULT 0,
    agpsenabled BOOLEAN NOT NULL DEFAULT FALSE,
    lastagps BIGINT NOT NULL DEFAULT 0,
    agpstimestamp BIGINT NOT NULL DEFAULT 0,
    agpsvalid BIGINT NOT NULL DEFAULT 0,
    KEY devices_esn (esn)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- extensible attributes of the devices (FExtensibleAttribute, table of the parent + "_av")
CREATE TABLE IF NOT EXISTS devices_av (
    imei BIGINT NOT NULL,
    attr_name VARCHAR(64) NOT NULL,
    attr_type VARCHAR(16),
    value_string VARCHAR(1024),
    value_long BIGINT NOT NULL DEFAULT 0,
    value_int INT NOT NULL DEFAULT 0,
    value_short SMALLINT NOT NULL DEFAULT 0,
    value_double DOUBLE NOT NULL DEFAULT 0,
    value_float FLOAT NOT NULL DEFAULT 0,
    value_boolean BOOLEAN NOT NULL DEFAULT FALSE,
    PRIMARY KEY (imei, attr_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS devicehardware (
    imei BIGINT NOT NULL PRIMARY KEY,
    devicetype VARCHAR(64)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS devicemodules (
    moduleid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    imei BIGINT NOT NULL DEFAULT 0,
    moduletype VARCHAR(64),
    revision VARCHAR(64),
    moduleoption VARCHAR(64),
    KEY devicemodules_imei (imei)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS deviceresources (
    resourceid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    moduleid INT NOT NULL DEFAULT 0,
    resourcetype VARCHAR(64),
    variant VARCHAR(64),
    brand VARCHAR(64),
    KEY deviceresources_moduleid (moduleid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS resourceversions (
    versionid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    resourceid INT NOT NULL DEFAULT 0,
    version VARCHAR(255),
    major INT NOT NULL DEFAULT 0,
    minor INT NOT NULL DEFAULT 0,
    micro INT NOT NULL DEFAULT 0,
    build BIGINT NOT NULL DEFAULT 0,
    softwarestate VARCHAR(64),
    softwarestateno INT NOT NULL DEFAULT 0,
    KEY resourceversions_resourceid (resourceid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- read by FDeviceEntryPersistenceDao: hardware = device type, software = firmware version
CREATE OR REPLACE VIEW v_deviceentries AS
    SELECT h.imei AS imei, h.devicetype AS hardware,
        (SELECT v.version FROM devicemodules m
            JOIN deviceresources r ON r.moduleid = m.moduleid
            JOIN resourceversions v ON v.resourceid = r.resourceid
            WHERE m.imei = h.imei AND r.resourcetype = 'FIRMWARE'
            ORDER BY v.versionid DESC LIMIT 1) AS software
    FROM devicehardware h;

CREATE TABLE IF NOT EXISTS deviceproxyinfos (
    imei BIGINT NOT NULL PRIMARY KEY,
    proxyenabled BOOLEAN NOT NULL DEFAULT FALSE,
    proxytype VARCHAR(64),
    proxyurl VARCHAR(1024)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- all transmission classes (FTransmission, FCommandTransmission, FFullTransmission, ...) map to this table
CREATE TABLE IF NOT EXISTS transmissions (
    transmissionid BIGINT NOT NULL AUTO_INCREMENT,
    imei BIGINT NOT NULL,
    transmissiontime BIGINT NOT NULL DEFAULT 0,
    content SMALLINT NOT NULL DEFAULT 0,
    source SMALLINT NOT NULL DEFAULT 0,
    valid BOOLEAN NOT NULL DEFAULT TRUE,
    history BOOLEAN NOT NULL DEFAULT FALSE,
    PRIMARY KEY (transmissionid, imei),
    KEY transmissions_imei_time (imei, transmissiontime)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS gps (
    transmissionid BIGINT NOT NULL,
    imei BIGINT NOT NULL,
    gpstime BIGINT NOT NULL DEFAULT 0,
    fix BOOLEAN NOT NULL DEFAULT FALSE,
    lastvalid BOOLEAN NOT NULL DEFAULT FALSE,
    latitude DOUBLE NOT NULL DEFAULT 0,
    longitude DOUBLE NOT NULL DEFAULT 0,
    speed DOUBLE NOT NULL DEFAULT 0,
    heading DOUBLE NOT NULL DEFAULT 0,
    altitude DOUBLE NOT NULL DEFAULT 0,
    PRIMARY KEY (transmissionid, imei),
    KEY gps_imei_time (imei, gpstime)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS gpsqualities (
    transmissionid BIGINT NOT NULL,
    imei BIGINT NOT NULL,
    satsinuse TINYINT NOT NULL DEFAULT 0,
    satsinview TINYINT NOT NULL DEFAULT 0,
    autofix BOOLEAN NOT NULL DEFAULT FALSE,
    fixtype VARCHAR(32),
    pdop FLOAT NOT NULL DEFAULT 0,
    hdop FLOAT NOT NULL DEFAULT 0,
    vdop FLOAT NOT NULL DEFAULT 0,
    satidsinuse TEXT,
    satinfos TEXT,
    PRIMARY KEY (transmissionid, imei)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inouts (
    transmissionid BIGINT NOT NULL,
    imei BIGINT NOT NULL,
    digital_in VARCHAR(255),
    digital_out VARCHAR(255),
    analogs TEXT,
    PRIMARY KEY (transmissionid, imei)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS events (
    transmissionid BIGINT NOT NULL,
    imei BIGINT NOT NULL,
    eventtime BIGINT NOT NULL DEFAULT 0,
    type VARCHAR(64),
    subtype VARCHAR(255),
    message TEXT,
    PRIMARY KEY (transmissionid, imei),
    KEY events_imei_time (imei, eventtime)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS keyvalues (
    keyvalueid BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    transmissionid BIGINT NOT NULL,
    imei BIGINT NOT NULL,
    tkey VARCHAR(255),
    tvalue TEXT,
    kv_time BIGINT NOT NULL DEFAULT 0,
    KEY keyvalues_transmission (transmissionid, imei),
    KEY keyvalues_imei (imei, keyvalueid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS antdata (
    transmissionid BIGINT NOT NULL,
    imei BIGINT NOT NULL,
    heartbeat INT NOT NULL DEFAULT 0,
    stepcount INT NOT NULL DEFAULT 0,
    cadence INT NOT NULL DEFAULT 0,
    rotations INT NOT NULL DEFAULT 0,
    PRIMARY KEY (transmissionid, imei)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS candata (
    transmissionid BIGINT NOT NULL,
    imei BIGINT NOT NULL,
    candata TEXT,
    PRIMARY KEY (transmissionid, imei)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS trips (
    tripid BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    imei BIGINT NOT NULL DEFAULT 0,
    name VARCHAR(255),
    starttime BIGINT NOT NULL DEFAULT 0,
    endtime BIGINT DEFAULT 0,
    duration BIGINT DEFAULT 0,
    distance FLOAT DEFAULT 0,
    maxspeed DOUBLE DEFAULT 0,
    climb INT DEFAULT 0,
    dirty BOOLEAN NOT NULL DEFAULT FALSE,
    complete BOOLEAN NOT NULL DEFAULT FALSE,
    calories DOUBLE DEFAULT 0,
    KEY trips_imei_start (imei, starttime)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS uploadjobs (
    jobid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    resourcekey VARCHAR(255),
    resourcename VARCHAR(255),
    state VARCHAR(32),
    created BIGINT NOT NULL DEFAULT 0,
    started BIGINT NOT NULL DEFAULT 0,
    finished BIGINT NOT NULL DEFAULT 0,
    maxretries TINYINT NOT NULL DEFAULT 0,
    slots TINYINT NOT NULL DEFAULT 0,
    packetsize INT NOT NULL DEFAULT 0,
    timeout INT NOT NULL DEFAULT 0,
    uploadretries INT NOT NULL DEFAULT 0,
    uploaddelay BIGINT NOT NULL DEFAULT 0,
    keepconfig BOOLEAN NOT NULL DEFAULT FALSE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS uploadtasks (
    taskid BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    jobid INT NOT NULL DEFAULT 0,
    uploadid VARCHAR(64),
    imei BIGINT NOT NULL DEFAULT 0,
    state VARCHAR(32),
    retry INT NOT NULL DEFAULT 0,
    complete BOOLEAN NOT NULL DEFAULT FALSE,
    created BIGINT NOT NULL DEFAULT 0,
    started BIGINT NOT NULL DEFAULT 0,
    finished BIGINT NOT NULL DEFAULT 0,
    lastupdated BIGINT NOT NULL DEFAULT 0,
    progress DOUBLE NOT NULL DEFAULT 0,
    message TEXT,
    messageparams TEXT,
    packets MEDIUMTEXT,
    messagelog MEDIUMTEXT,
    KEY uploadtasks_jobid (jobid),
    KEY uploadtasks_imei (imei),
    KEY uploadtasks_uploadid (uploadid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sla_devices (
    imei BIGINT NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    lastdatatransfer BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS version (
    major VARCHAR(16) NOT NULL DEFAULT '0',
    minor VARCHAR(16) NOT NULL DEFAULT '0',
    micro VARCHAR(16) NOT NULL DEFAULT '0'
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- the simulator's trackers (FSimCreator ids 0..9, FSimBaseDevice.createIMEI(id), name FOX3_<id>), enabled; kept on re-runs
INSERT IGNORE INTO devices (imei, name, enabled) VALUES
    (999000000000003, 'FOX3_0', TRUE), (999000000000011, 'FOX3_1', TRUE), (999000000000029, 'FOX3_2', TRUE),
    (999000000000037, 'FOX3_3', TRUE), (999000000000045, 'FOX3_4', TRUE), (999000000000052, 'FOX3_5', TRUE),
    (999000000000060, 'FOX3_6', TRUE), (999000000000078, 'FOX3_7', TRUE), (999000000000086, 'FOX3_8', TRUE),
    (999000000000094, 'FOX3_9', TRUE);
