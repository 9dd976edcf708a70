package de.jallefen.module.deviceserver.transmission;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableRelation;
import de.jallefen.mapping.persistence.relation.ERelationType;
import de.jallefen.module.deviceserver.transmission.data.gps.FGpsQuality;
import de.jallefen.module.deviceserver.transmission.data.gps.IGpsQuality;
import de.jallefen.module.deviceserver.transmission.data.io.FInOut;
import de.jallefen.module.deviceserver.transmission.data.io.IInOut;
import de.jallefen.module.deviceserver.transmission.data.keyvalue.FKeyValue;
import de.jallefen.spring.beanfactory.FBeanFactorySingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.ObjectFactory;

/**
 * Implements a valuecontainer, which is used to transfer parsed data.
 */
@AMappable (FieldMode=EFieldMode.ANNOTATED)
@APersistable (Table = "transmissions", FactoryMethod = "createCommandTransmission")
public class FCommandTransmission extends FTransmission implements ICommandTransmission {
	// *******************
	// STATIC DECLARATIONS
	// *******************
	private static ObjectFactory<?> mCommandTransmissionFactory = (ObjectFactory<?>) FBeanFactorySingleton.getInstance().getBean("commandTransmissionFactory", ObjectFactory.class);
	
	/**
	 * Default constructor.
	 */
	protected FCommandTransmission() { }
	
	/**
	 * Creates a new {@link FCommandTransmission} instance using the object factory.
	 * 
	 * @return New instance
	 */
	@SuppressWarnings("unchecked")
	public static final FCommandTransmission createCommandTransmission() {
		// The factory is looked up once, when the class loads. If that lookup gave null, this
		// returns null instead of throwing, so callers have to check the result.
		if (mCommandTransmissionFactory != null) {
			return (FCommandTransmission) mCommandTransmissionFactory.getObject();
		}
		return null;
	}
	
	// ********************
	// INSTANCE DECLARATIONS
	// ********************
	private ObjectFactory<FGpsQuality> mGpsQualityFactory;
    // Both factories arrive by setter injection. createGpsQuality and createInOut use them without
    // a null check, so they must be injected before the mapper calls those methods.
    private ObjectFactory<FInOut> mInOutFactory;
    
    /** Command Id */
	private transient long mCommandId = -1;

	/** true if transmission is not fully decoded */
	private transient boolean mPartiallyDecoded = false;
	
	/** true if connection is only open for this and no tracking data shall be saved */
	private transient boolean mIgnoreTransmission = false;
	
	/** List of keys to be ignored */
	private transient List<String> mIgnoreKeys = new ArrayList<String>();

	/** Reference to content data of the transmission */
	private transient List<String> mContentData = new ArrayList<String>();
	
	// The mapper calls the method named in FactoryMethod by its string name, so renaming
	// createGpsQuality breaks mapping of this relation. The Gson names set here are the JSON keys.
	@AMappableField (FactoryMethod = "createGpsQuality")
	@APersistableRelation (RelationType=ERelationType.ONE_TO_ONE, Optional=true)
    @Expose
	@SerializedName("gpsquality") 
    private IGpsQuality mGpsQuality = null;
	
	@AMappableField (FactoryMethod = "createInOut")
	@APersistableRelation (RelationType=ERelationType.ONE_TO_ONE, Optional=true)
	@Expose
	@SerializedName("inout")
	private IInOut mInOut = null;
	
	// Stored as a map keyed by FKeyValue key, but mapped and persisted as a list through getValues
	// and setValues. The list order follows HashMap iteration, not insertion order.
	@AMappableField (Type=ArrayList.class, Getter="getValues", Setter="setValues")
	@APersistableRelation (RelationType=ERelationType.ONE_TO_MANY, Optional=true)
	@Expose
	@SerializedName("keyvalues")
	private HashMap<String, FKeyValue> mValues = new HashMap<String, FKeyValue>();
	
	// Unlike the other lists this starts as null, and getRawData returns null until setRawData is
	// called.
	private transient List<String> mRawData;
	
	/* **************
	 * MAPPING RELATED
	 */
	/**
     * Creates a new {@link FGpsQuality} instance and sets it on this transmission.
     *
     * @return newly created {@link FGpsQuality} instance
     */
    public FGpsQuality createGpsQuality() {
        FGpsQuality lGpsQuality = (FGpsQuality) mGpsQualityFactory.getObject();
        // The new instance replaces any quality object already attached and is attached before the
        // mapper fills it.
        setGpsQuality(lGpsQuality);
        return lGpsQuality;
    }
    
    /**
     * Creates a new {@link FInOut} instance and sets it on this transmission.
     *
     * @return newly created {@link FInOut} instance
     */
    public FInOut createInOut() {
        FInOut lInOut = (FInOut) mInOutFactory.getObject();
        setInOut(lInOut);
        return lInOut;
    }
    
    // ***************
    // PUBLIC METHODS
    // ***************
    /**
	 * @see de.jallefen.module.deviceserver.transmission.ICommandTransmission#addValue(java.lang.String, java.lang.String)
	 */
    @Override
    public void addValue (String ipKey, String ipValue) {
    	// Keys listed through setIgnoreKeys are dropped silently. Adding the same key twice keeps
    	// only the last value. Matching is exact: after setIgnoreKeys("a, b") the ignored keys are
    	// "a" and " b", so "b" is still stored.
    	if( mIgnoreKeys.contains(ipKey) == false ) {
    		mValues.put(ipKey, new FKeyValue(ipKey, ipValue));
    	}
    }
    
    /**
     * @see de.jallefen.module.deviceserver.transmission.ICommandTransmission#getValue(java.lang.String)
     */
    @Override
    public String getValue (String ipKey) {
    	// Throws NullPointerException for an absent key. Call hasValue first, or use
    	// getAndRemoveValue, which returns null instead.
    	return mValues.get(ipKey).getValue();
    }

    /**
     * @see de.jallefen.module.deviceserver.transmission.ICommandTransmission#getAndRemoveValue(java.lang.String)
     */
    @Override
    public String getAndRemoveValue (String ipKey) {
    	// An absent key gives null here rather than an exception.
    	if (mValues.containsKey(ipKey) == false) {
			return null;
		}
    	String lValue = mValues.get(ipKey).getValue();
    	mValues.remove(ipKey);
    	return lValue;
    }
    
    /**
     * @see de.jallefen.module.deviceserver.transmission.ICommandTransmission#hasValue(java.lang.String)
     */
    @Override
    public boolean hasValue (String ipKey) {
    	return mValues.containsKey(ipKey);
    }

    /**
	 * @see de.jallefen.module.deviceserver.transmission.ICommandTransmission#addContentData(java.lang.String)
	 */
    @Override
    public void addContentData (String ipContentData) {
    	this.mContentData.add(ipContentData);
    }
    
    /**
	 * @see de.jallefen.module.deviceserver.transmission.ICommandTransmission#getContentData()
	 */
    @Override
    public List<String> getContentData() {
    	// Returns the live list, so changes made by the caller show up in this transmission.
    	return mContentData;
    }
    
    /**
	 * @see de.jallefen.module.deviceserver.transmission.ICommandTransmission#getGpsQuality()
	 */
    @Override
    public IGpsQuality getGpsQuality() {
		return mGpsQuality;
	}

	/**
	 * @see de.jallefen.module.deviceserver.transmission.ICommandTransmission#setGpsQuality(de.jallefen.module.deviceserver.transmission.data.gps.IGpsQuality)
	 */
    @Override
	public void setGpsQuality(IGpsQuality ipGpsQuality) {
		this.mGpsQuality = ipGpsQuality;
	}
    
	// *******************
	// PUBLIC GET/SET
	// ******************
	/**
	 * @return the commandId
	 */
	public final long getCommandId() {
		return mCommandId;
	}

	/**
	 * @param ipCommandId the commandId to set
	 */
	public final void setCommandId(long ipCommandId) {
		this.mCommandId = ipCommandId;
	}

	/**
	 * @return the partiallyDecoded
	 */
	public final boolean isPartiallyDecoded() {
		return mPartiallyDecoded;
	}

	/**
	 * @param ipPartiallyDecoded the partiallyDecoded to set
	 */
	public final void setPartiallyDecoded(boolean ipPartiallyDecoded) {
		this.mPartiallyDecoded = ipPartiallyDecoded;
	}

	/**
	 * @return the ignoreTransmission
	 */
	public final boolean isIgnoreTransmission() {
		return mIgnoreTransmission;
	}

	/**
	 * @param ipIgnoreTransmission the ignoreTransmission to set
	 */
	public final void setIgnoreTransmission(boolean ipIgnoreTransmission) {
		this.mIgnoreTransmission = ipIgnoreTransmission;
	}

	/**
	 * @return the inOut
	 */
	public final IInOut getInOut() {
		return mInOut;
	}

	/**
	 * @param ipInOut the inOut to set
	 */
	public final void setInOut(IInOut ipInOut) {
		this.mInOut = ipInOut;
	}

	/**
	 * @return the values
	 */
	public final ArrayList<FKeyValue> getValues () {
		// A new list is built on every call, so adding to it does not change this transmission.
		return new ArrayList<FKeyValue>(mValues.values());
	}

	/**
	 * @param ipValuesList the values to set
	 */
	public final void setValues(ArrayList<FKeyValue> ipValuesList) {
		// Clearing first makes this a replace, not a merge. If the list holds the same key twice,
		// the later entry wins.
		this.mValues.clear();
		for(FKeyValue lKeyValue : ipValuesList){
			this.mValues.put(lKeyValue.getKey(), lKeyValue);
		}
	}
    
    /**
	 * @return the rawData
	 */
	public final List<String> getRawData() {
		return mRawData;
	}

	/**
	 * @param ipRawData the rawData to set
	 */
	public final void setRawData(List<String> ipRawData) {
		this.mRawData = ipRawData;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString () {
		StringBuilder lString = new StringBuilder();
		lString.append(super.toString());
		
		// Values already taken with getAndRemoveValue are gone from the map, so only the
		// unconsumed entries are listed here.
		if (mValues.isEmpty() == false) {
			lString.append("Unused key/value data:\n");
			Iterator<String> lValuesIterator = mValues.keySet().iterator();
			while (lValuesIterator.hasNext()) {
				String lKey = lValuesIterator.next();
				lString.append("  ").append(lKey).append(" = ").append(mValues.get(lKey).getValue()).append("\n");
			}
		}
		return lString.toString();
	}

    /**
     * Setter injection for the object factory used to create new {@link FGpsQuality} instances.
     *
     * @param ipGpsQualityFactory The new object factory.
     */
    public final void setGpsQualityFactory (ObjectFactory<FGpsQuality>ipGpsQualityFactory) {
        this.mGpsQualityFactory = ipGpsQualityFactory;
    }
    
    /**
     * Setter injection for the object factory used to create new {@link FInOut} instances.
     *
     * @param ipInOutFactory The new object factory.
     */
    public final void setInOutFactory (ObjectFactory<FInOut>ipInOutFactory) {
        this.mInOutFactory = ipInOutFactory;
    }

	/**
	 * @see de.jallefen.module.deviceserver.transmission.ICommandTransmission#setIgnoreKeys(java.lang.String)
	 */
    @Override
	public final void setIgnoreKeys(String ipIgnoreKeys) {
    	// null is rejected. An empty string is accepted and yields one empty key, which only
    	// ignores values added under "".
    	if(ipIgnoreKeys == null) {
    		throw new IllegalArgumentException("pIgnoreKeys must not be null");
    	}
    	// Arrays.asList gives a fixed-size list. split drops trailing empty parts, so "a,,b" gives
    	// "a", "" and "b", while "a,b," gives only "a" and "b". Values added before this call are
    	// not removed.
    	this.mIgnoreKeys = Arrays.asList(ipIgnoreKeys.split(","));
	}
}
