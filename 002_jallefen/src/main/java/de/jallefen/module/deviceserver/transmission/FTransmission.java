package de.jallefen.module.deviceserver.transmission;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.jallefen.entity.persistence.FPersistableEntity;
import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.EKeyMode;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.mapping.persistence.annotations.APersistableKey;
import de.jallefen.mapping.persistence.annotations.APersistableRelation;
import de.jallefen.mapping.persistence.relation.ERelationType;
import de.jallefen.module.deviceserver.transmission.data.event.FEvent;
import de.jallefen.module.deviceserver.transmission.data.event.IEvent;
import de.jallefen.module.deviceserver.transmission.data.gps.FGps;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;
import de.jallefen.spring.beanfactory.FBeanFactorySingleton;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.springframework.beans.factory.ObjectFactory;

/**
 * Implements the mapping of a single transmission to data structures.
 */
@AMappable (FieldMode = EFieldMode.ANNOTATED)
@APersistable (Table = "transmissions", FactoryMethod = "createTransmission")
public class FTransmission
	extends FPersistableEntity
	implements ITransmission {
	
	/*
	 * *******************************
	 * Generic constant declaration
	 * *******************************
	 */
	// Transmission table
	public static final String TRANSMISSION_TABLE = "transmissions";

	/** {@link #mTransmissionId} column constant */
	public static final String TRANSMISSION_FIELD_TRANSMISSIONID = "transmissionid";

	/** {@link #mImei} column constant */
	public static final String TRANSMISSION_FIELD_IMEI = "imei";

	/** {@link #mTransmissionTimestamp} column constant */
	public static final String TRANSMISSION_FIELD_TRANSMISSIONTIME = "transmissiontime";

	/** {@link #mContent} column constant */
	public static final String TRANSMISSION_FIELD_CONTENT = "content";

	/** {@link #mSource} column constant */
	public static final String TRANSMISSION_FIELD_SOURCE = "source";

	/** {@link #mValid} column constant */
	public static final String TRANSMISSION_FIELD_VALID = "valid";

	/** {@link #mHistory} column constant */
	public static final String TRANSMISSION_FIELD_HISTORY = "history";

	/** Bit for transmission content - contains a position */
	public static final short CONTENT_POSITION	= 0x001;

	/** Bit for transmission content - contains speed */
	public static final short CONTENT_SPEED		= 0x002;

	/** Bit for transmission content - contains altitude */
	public static final short CONTENT_ALTITUDE	= 0x004;

	/** Bit for transmission content - contains heading */
	public static final short CONTENT_HEADING	= 0x008;

	/** Bit for transmission content - contains event */
	public static final short CONTENT_EVENT		= 0x010;

	/** Bit for transmission content - contains quality */
	public static final short CONTENT_QUALITY	= 0x020;
	
	/** Bit for transmission content - contains inputs/outputs */
	public static final short CONTENT_INOUT		= 0x040;

	/** Bit for transmission content - contains Ant-Data */
	public static final short CONTENT_ANT		= 0x080;
	
	/** Bit for transmission content - contains CAN data */
	public static final short CONTENT_CAN		= 0x100;

	/*
	 * *******************************
	 * Hidden initialisation and creation methods
	 * *******************************
	 */
	/**
	 * Default constructor, hidden.
	 */
	protected FTransmission () {
	}
	
	// *******************
	// STATIC DECLARATIONS
	// *******************
	private static ObjectFactory<?> mTransmissionFactory = (ObjectFactory<?>) FBeanFactorySingleton.getInstance().getBean("transmissionFactory", ObjectFactory.class);
	
	// ********************
	// INSTANCE DECLARATIONS
	// ********************
	private ObjectFactory<FGps> mGpsFactory;
    // Both factories arrive by setter injection, and createGps and createEvent use them without a
    // null check.
    private ObjectFactory<FEvent> mEventFactory;
    
	// Starts at 0. KeyMode AUTO leaves the value to the persistence layer.
	@AMappableField
	@APersistableField (Column = TRANSMISSION_FIELD_TRANSMISSIONID)
	@APersistableKey (KeyMode = EKeyMode.AUTO)
    @Expose
    @SerializedName("transmissionid")
	private long mTransmissionId = 0;

	// Also marked as a key, but with KeyMode MANUALLY, so the caller has to set it before
	// persisting.
	@AMappableField
	@APersistableField (Column = TRANSMISSION_FIELD_IMEI)
	@APersistableKey (KeyMode = EKeyMode.MANUALLY)
	@Expose
	@SerializedName("imei")
	private long mImei = 0;

	// Read as milliseconds since the epoch, since toString passes it to new Date.
	@AMappableField
	@APersistableField (Column = TRANSMISSION_FIELD_TRANSMISSIONTIME)
	@Expose
	@SerializedName("transmissiontimestamp")
	private long mTransmissionTimestamp = 0;

	// Bit field made of the CONTENT_* flags, which use 9 of the short's 16 bits. For example,
	// position plus speed is 0x001 | 0x002 = 0x003.
	@AMappableField
	@APersistableField (Column = TRANSMISSION_FIELD_CONTENT)
	@Expose
	@SerializedName("content")
	private short mContent = 0;
	
	// Holds an ETransmissionSource value such as 0 for TCP or 1 for SAT.
	@AMappableField
	@APersistableField (Column = TRANSMISSION_FIELD_SOURCE)
	@Expose
	@SerializedName("source")
	private short mSource = 0;

	// A new transmission counts as valid until setValid(false) is called.
	@AMappableField
	@APersistableField (Column = TRANSMISSION_FIELD_VALID)
	@Expose
	@SerializedName("valid")
	private boolean mValid = true;
	
	@AMappableField
	@APersistableField (Column = TRANSMISSION_FIELD_HISTORY)
	@Expose
	@SerializedName("history")
	private boolean mHistory = false;

	@AMappableField (FactoryMethod = "createGps")
	@APersistableRelation(Optional=true, RelationType=ERelationType.ONE_TO_ONE)
    @Expose
    @SerializedName("gps")
	private IGps mGps = null;
	
	@AMappableField (FactoryMethod = "createEvent")
	@APersistableRelation(Optional=true, RelationType=ERelationType.ONE_TO_ONE)
    @Expose
    @SerializedName("event")
	private IEvent mEvent = null;
	
	// **********
	// CONSTANTS
	// **********
	/** Integer representation for SAT */
	public final static short SAT = 1;
	
	// *************************************
	// STATIC FACTORY METHODS
	// ************************************
	/**
	 * Creates a new {@link FTransmission} instance using the object factory.
	 * 
	 * @return New instance
	 */
	@SuppressWarnings("unchecked")
	public static final FTransmission createTransmission () {
		// Returns null when the bean lookup at class load gave null, so callers have to check.
		if (mTransmissionFactory != null) {
			return (FTransmission) mTransmissionFactory.getObject();
		}
		return null;
	}
	
	/* **************
	 * MAPPING RELATED
	 * (INSTANCE FACTORY METHODS)
	 */
	/**
	 * Creates a new {@link FGps} instance and sets it on this transmission.
	 *
	 * @return newly created {@link FGps} instance
	 */
	public FGps createGps() {
		// The new instance replaces any GPS object already attached.
		FGps lGps = (FGps) mGpsFactory.getObject();
		setGps(lGps);
		return lGps;
	}
	
	/**
	 * Creates a new {@link FEvent} instance and sets it on this transmission.
	 *
	 * @return newly created {@link FEvent} instance
	 */
	public FEvent createEvent() {
		FEvent lEvent = (FEvent) mEventFactory.getObject();
		setEvent(lEvent);
		return lEvent;
	}
	
	/*
	 * ****************
	 * GENERAL METHODS
	 * ****************
	 */
	/**
	 * Adds the specified bit to the current content bit field.
	 * 
	 * @param ipBitPattern Pattern of bit to add
	 */
	public void addContent (short ipBitPattern) {
		// OR only sets bits and never clears them; use setContent to remove a flag. For example,
		// 0x001 followed by adding 0x010 gives 0x011.
		mContent |= ipBitPattern;
	}
	
	/**
	 * Returns true if the specified bit is set to one the transmission field.
	 * 
	 * @param ipBitPattern Pattern to check
	 * @return True if bit is set
	 */
	public boolean hasContent (short ipBitPattern) {
		// Every bit in the pattern must be set. CONTENT_POSITION | CONTENT_SPEED (0x003) is true
		// only if both are present, and a pattern of 0 is always true.
		return (mContent & ipBitPattern) == ipBitPattern; 
	}
	
	/**
	 * Returns true if the specified bit is set to one the transmission field.
	 * 
	 * @param ipValue Value to check
	 * @param ipBitPattern Pattern to check
	 * @return True if bit is set
	 */
	public static boolean hasContent (short ipValue, short ipBitPattern) {
		// Same all-bits rule, applied to a stored content value without needing an instance.
		return (ipValue & ipBitPattern) == ipBitPattern;
	}

	/*
	 * *****************************
	 * GETTER/SETTER
	 * *****************************
	 */
	/**
	 * @see de.jallefen.module.deviceserver.transmission.ITransmission#getTransmissionId()
	 */
	@Override
	public final long getTransmissionId() {
		return mTransmissionId;
	}

	/**
	 * @see de.jallefen.module.deviceserver.transmission.ITransmission#setTransmissionId(long)
	 */
	@Override
	public final void setTransmissionId(long id) {
		this.mTransmissionId = id;
	}

	/**
	 * @see de.jallefen.module.deviceserver.transmission.ITransmission#getImei()
	 */
	@Override
	public final long getImei() {
		return mImei;
	}

	/**
	 * @see de.jallefen.module.deviceserver.transmission.ITransmission#setImei(long)
	 */
	@Override
	public final void setImei(long imei) {
		this.mImei = imei;
	}

	/**
	 * @see de.jallefen.module.deviceserver.transmission.ITransmission#getTransmissionTimestamp()
	 */
	@Override
	public final long getTransmissionTimestamp() {
		return mTransmissionTimestamp;
	}

	/**
	 * @see de.jallefen.module.deviceserver.transmission.ITransmission#setTransmissionTimestamp(long)
	 */
	@Override
	public final void setTransmissionTimestamp(long ipTransmissionTimestamp) {
		this.mTransmissionTimestamp = ipTransmissionTimestamp;
	}

	/**
	 * @see de.jallefen.module.deviceserver.transmission.ITransmission#getContent()
	 */
	@Override
	public final short getContent() {
		return mContent;
	}

	/**
	 * @see de.jallefen.module.deviceserver.transmission.ITransmission#setContent(short)
	 */
	@Override
	public final void setContent(short ipContent) {
		this.mContent = ipContent;
	}

	/**
	 * 
	 * @see de.jallefen.module.deviceserver.transmission.ITransmission#getSource()
	 */
	@Override
	public final short getSource() {
		return mSource;
	}

	/**
	 * 
	 * @see de.jallefen.module.deviceserver.transmission.ITransmission#setSource(short)
	 */
	@Override
	public final void setSource(short ipSource) {
		this.mSource = ipSource;
	}

	/**
	 * @see de.jallefen.module.deviceserver.transmission.ITransmission#isValid()
	 */
	@Override
	public final boolean isValid() {
		return mValid;
	}

	/**
	 * @return the history
	 */
	@Override
	public final boolean isHistory() {
		return mHistory;
	}

	/**
	 * @param ipHistory the history to set
	 */
	@Override
	public final void setHistory(boolean ipHistory) {
		this.mHistory = ipHistory;
	}

	/**
	 * @see de.jallefen.module.deviceserver.transmission.ITransmission#setValid(boolean)
	 */
	@Override
	public final void setValid(boolean ipValid) {
		this.mValid = ipValid;
	}

	/**
	 * @return the gps
	 */
	@Override
	public final IGps getGps() {
		return mGps;
	}

	/**
	 * @param ipGps the gps to set
	 */
	@Override
	public final void setGps(IGps ipGps) {
		this.mGps = ipGps;
	}

	/**
	 * @return the event
	 */
	@Override
	public final IEvent getEvent() {
		return mEvent;
	}

	/**
	 * @param ipEvent the event to set
	 */
	@Override
	public final void setEvent(IEvent ipEvent) {
		this.mEvent = ipEvent;
	}

	/*
	 * *****************************
	 * MAPPING RELATED GETTER/SETTER
	 * *****************************
	 */
	/**
     * Setter injection for the object factory used to create new {@link FGps} instances.
     *
     * @param ipGpsFactory The new object factory.
     */
    public final void setGpsFactory (ObjectFactory<FGps>ipGpsFactory) {
        this.mGpsFactory = ipGpsFactory;
    }

    /**
     * Setter injection for the object factory used to create new {@link FEvent} instances.
     *
     * @param ipEventFactory The new object factory.
     */
    public final void setEventFactory (ObjectFactory<FEvent>ipEventFactory) {
        this.mEventFactory = ipEventFactory;
    }

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString () {
		StringBuilder lString = new StringBuilder();
		
		lString.append("Transmission data:\n");
		
		lString.append("  IMEI: ").append(mImei).append("\n");
		
		// Formatted with German medium date and time in the JVM's default time zone. A timestamp
		// of 0 prints as the epoch.
		lString.append("  Transmissiontime: ").append(
				DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.GERMANY).format(new Date(mTransmissionTimestamp))
			).append("\n");
		
		// Only TCP is named; SAT and any unknown value both print as "Other".
		lString.append("  Source: ").append((mSource == ETransmissionSource.TCP.getSource() ? "TCP" : "Other")).append("\n");
		lString.append(mHistory ? "  History data" : "  Live data").append("\n");

		// Both relations are optional and stay null when they were never created or loaded, so
		// they are skipped.
		if( mGps != null ) {
			// Append GPS data
			lString.append(mGps.toString());
		}
		if (mEvent != null) {
			lString.append(mEvent.toString());
		}
		return lString.toString();
	}
}
