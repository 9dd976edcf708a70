/*
 * Base for each persisted piece of device data in this package. It holds the transmission id and
 * IMEI that every subclass shares, and both are marked as persistable key columns with manual key
 * mode. It also keeps a logger for each instance. Subclasses add their own table annotation and
 * fields, and they inherit these final accessors.
 */
package de.jallefen.module.deviceserver.transmission.data;

import de.jallefen.entity.persistence.FPersistableEntity;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.EKeyMode;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.mapping.persistence.annotations.APersistableKey;

public abstract class FTransmissionData 
extends FPersistableEntity 
implements ITransmissionData
{
	/**
	 * The logger is created for the runtime class, so log lines name the subclass. Being transient
	 * keeps it out of Java serialization and, under Gson's default rules, out of JSON.
	 */
	protected transient FLogger mLogger = FLoggerFactory.getLogger(this.getClass());
	
	@AMappableField
	@APersistableField(Column = "transmissionid")
	@APersistableKey(KeyMode = EKeyMode.MANUALLY)
	private long mTransmissionId = 0;
	@AMappableField
	@APersistableField(Column = "imei")
	@APersistableKey(KeyMode = EKeyMode.MANUALLY)
	private long mImei = 0;

	public final long getTransmissionId() {
		return mTransmissionId;
	}
	public final void setTransmissionId(long pTransmissionId) {
		mTransmissionId = pTransmissionId;
	}
	public final long getImei() {
		return mImei;
	}
	public final void setImei(long pImei) {
		mImei = pImei;
	}
}
