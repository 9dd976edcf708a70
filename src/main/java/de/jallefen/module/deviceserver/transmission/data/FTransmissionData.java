/*
 * Abstract base for transmission data records. It adds two long identifiers, a transmission id and
 * an IMEI, plus a logger to the persistable entity base. Both ids carry mapping annotations, and
 * Gson @Expose and @SerializedName annotations with the names "transmissionid" and "imei".
 * Subclasses such as the event and key-value records inherit them. The logger is built from
 * getClass(), so it is named after the concrete subclass, and it is transient, so serialization
 * skips it. The accessors are final, so subclasses cannot change how the two ids are read or
 * written.
 */
package de.jallefen.module.deviceserver.transmission.data;

import de.jallefen.entity.persistence.FPersistableEntity;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

/**
* The abstract class FTransmissionData
* is the base implementation of the
* interface {@link ITransmissionData}.
*/
public abstract class FTransmissionData
extends FPersistableEntity
implements ITransmissionData
{
	// >>>> Attributes (private) ----------------------

	/**
	 * The logger.
	 */
	protected transient FLogger mLogger = FLoggerFactory.getLogger(getClass());

	/**
	 * This field and mImei are both marked as keys in MANUALLY mode, and only their setters assign
	 * them, so each stays 0 until the caller sets it.
	 */
	@SuppressWarnings("unused")
	@de.jallefen.mapping.base.annotations.AMappableField
	@de.jallefen.mapping.persistence.annotations.APersistableField(Column = "transmissionid")
	@de.jallefen.mapping.persistence.annotations.APersistableKey(KeyMode= de.jallefen.mapping.persistence.EKeyMode.MANUALLY)
	@com.google.gson.annotations.Expose
	@com.google.gson.annotations.SerializedName("transmissionid")
	private long mTransmissionId = 0;

	@SuppressWarnings("unused")
	@de.jallefen.mapping.base.annotations.AMappableField
	@de.jallefen.mapping.persistence.annotations.APersistableField(Column = "imei")
	@de.jallefen.mapping.persistence.annotations.APersistableKey(KeyMode= de.jallefen.mapping.persistence.EKeyMode.MANUALLY)
	@com.google.gson.annotations.Expose
	@com.google.gson.annotations.SerializedName("imei")
	private long mImei = 0;

	// >>>> Constructor -------------------------------

	/**
	 * Creates an empty <code>FTransmissionData</code> object.
	 */
	public FTransmissionData()
	{
		super();
	}

	// >>>> Methods (public) --------------------------

// >>> ITransmissionData <<<
	public final long getTransmissionId()
	{
		return mTransmissionId;
	}

	public final void setTransmissionId(long pTransmissionId)
	{
		mTransmissionId = pTransmissionId;
	}

	public final long getImei()
	{
		return mImei;
	}

	public final void setImei(long pImei)
	{
		mImei = pImei;
	}

} // class FTransmissionData
