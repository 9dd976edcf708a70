/*
 * Persistable SLA device entity mapped to the sla_devices table, with columns for IMEI, name and
 * last data transfer. The IMEI field is marked as the key with manual key mode. The other two
 * fields are plain mapped columns.
 */
package de.jallefen.module.sla.device;

import de.jallefen.entity.persistence.FPersistableEntity;
import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.persistence.EKeyMode;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.mapping.persistence.annotations.APersistableKey;

@AMappable(FieldMode = EFieldMode.FULL)
@APersistable(Table = FSlaDevice.SLADEVICE_TABLE)
public class FSlaDevice extends FPersistableEntity implements ISlaDevice {

    /**
     * Table and column names are public constants, so the annotations below and any other code
     * share one spelling.
     */
    public static final String SLADEVICE_TABLE = "sla_devices";
    public static final String SLADEVICE_FIELD_IMEI = "imei";
    public static final String SLADEVICE_FIELD_NAME = "name";
    public static final String SLADEVICE_FIELD_LASTDATATRANSFER = "lastdatatransfer";

    /**
     * Primitive long, so an IMEI that was never set reads as 0, not null.
     */
    @APersistableField(Column = SLADEVICE_FIELD_IMEI)
    @APersistableKey(KeyMode = EKeyMode.MANUALLY)
    private long mImei;

    @APersistableField(Column = SLADEVICE_FIELD_NAME)
    private String mName;

    /**
     * No unit is stated for this value; like the IMEI, it defaults to 0 when never set.
     */
    @APersistableField(Column = SLADEVICE_FIELD_LASTDATATRANSFER)
    private long mLastDataTransfer;

    @Override
    public long getImei() {
	return mImei;
    }

    @Override
    public void setImei(long pImei) {
	mImei = pImei;

    }

    @Override
    public String getName() {
	return mName;
    }

    @Override
    public void setName(String pName) {
	mName = pName;

    }

    @Override
    public long getLastDataTransfer() {
	return mLastDataTransfer;
    }

    @Override
    public void setLastDataTransfer(long pLastDataTransfer) {
	mLastDataTransfer = pLastDataTransfer;
    }

}
