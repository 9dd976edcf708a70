package de.jallefen.module.deviceserver.transmission;

import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableRelation;
import de.jallefen.mapping.persistence.relation.ERelationType;
import de.jallefen.module.deviceserver.transmission.data.ant.FAntData;
import de.jallefen.module.deviceserver.transmission.data.ant.IAntData;
import de.jallefen.module.deviceserver.transmission.data.can.FCanData;
import de.jallefen.module.deviceserver.transmission.data.can.ICanData;
import de.jallefen.module.deviceserver.transmission.data.gps.FGpsQuality;
import de.jallefen.module.deviceserver.transmission.data.gps.IGpsQuality;
import de.jallefen.module.deviceserver.transmission.data.io.FInOut;
import de.jallefen.module.deviceserver.transmission.data.io.IInOut;
import de.jallefen.module.deviceserver.transmission.data.keyvalue.FKeyValue;
import de.jallefen.module.deviceserver.transmission.data.keyvalue.IKeyValue;
import de.jallefen.spring.beanfactory.FBeanFactorySingleton;

import java.util.ArrayList;

import org.springframework.beans.factory.ObjectFactory;

/**
 * Implements the mapping of a single transmission to data structures.
 * This data structure is used for livemode, if queued loading is not
 * necessary. 
 */
@AMappable (FieldMode = EFieldMode.ANNOTATED)
@APersistable (Table = "transmissions", FactoryMethod = "createFullTransmission")
public class FFullTransmission extends FTransmission implements IFullTransmission {
	
	/*
	 * *******************************
	 * Hidden initialisation and creation methods
	 * *******************************
	 */
	/**
	 * Default constructor, hidden.
	 */
	protected FFullTransmission () {
	}
	
	// *******************
	// STATIC DECLARATIONS
	// *******************
	private static ObjectFactory<?> mFullTransmissionFactory = (ObjectFactory<?>) FBeanFactorySingleton.getInstance().getBean("fullTransmissionFactory", ObjectFactory.class);
	
	// ********************
	// INSTANCE DECLARATIONS
	// ********************
	private ObjectFactory<FGpsQuality> mGpsQualityFactory;
    // All five factories arrive by setter injection, and each create method uses its factory
    // without a null check.
    private ObjectFactory<FInOut> mInOutFactory;
    private ObjectFactory<FKeyValue> mKeyValueFactory;
    private ObjectFactory<FAntData> mAntDataFactory;
    private ObjectFactory<FCanData> mCanDataFactory;
    
    // The mapper calls each FactoryMethod by its string name, so renaming a create method breaks
    // that relation. Unlike the matching fields in FCommandTransmission, these fields carry no
    // Gson annotations.
    @AMappableField (FactoryMethod="createGpsQuality")
	@APersistableRelation (RelationType=ERelationType.ONE_TO_ONE, Optional=true)
	private IGpsQuality mGpsQuality;
	
	@AMappableField (FactoryMethod="createInOut")
	@APersistableRelation (RelationType=ERelationType.ONE_TO_ONE, Optional=true)
	private IInOut mInOut;
	
	// Starts as null, not as an empty list, so getKeyValues returns null until setKeyValues is
	// called.
	@AMappableField (FactoryMethod="createKeyValue")
	@APersistableRelation (RelationType=ERelationType.ONE_TO_MANY, Optional=true)
	private ArrayList<IKeyValue> mKeyValues;
	
	@AMappableField (FactoryMethod="createAntData")
	@APersistableRelation (RelationType=ERelationType.ONE_TO_ONE, Optional=true)
	private IAntData mAntData;
	
	@AMappableField (FactoryMethod="createCanData")
	@APersistableRelation (RelationType=ERelationType.ONE_TO_ONE, Optional=true)
	private ICanData mCanData;
	
	// *************************************
	// STATIC FACTORY METHODS
	// ************************************
	/**
	 * Creates a new {@link FFullTransmission} instance using the object factory.
	 * 
	 * @return New instance
	 */
	@SuppressWarnings("unchecked")
	public static final FFullTransmission createFullTransmission () {
		// Returns null when the bean lookup at class load gave null, so callers have to check.
		if (mFullTransmissionFactory != null) {
			return (FFullTransmission) mFullTransmissionFactory.getObject();
		}
		return null;
	}
	
	/* **************
	 * MAPPING RELATED
	 * (INSTANCE FACTORY METHODS)
	 */
	/**
     * Creates a new {@link FGpsQuality} instance and sets it on this transmission.
     *
     * @return newly created {@link FGpsQuality} instance
     */
    public FGpsQuality createGpsQuality() {
        FGpsQuality lGpsQuality = (FGpsQuality) mGpsQualityFactory.getObject();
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
    
    /**
     * Creates a new {@link FKeyValue} instance.
     * 
     * @return Newly created {@link FKeyValue} instance
     */
    public FKeyValue createKeyValue() {
    	// Unlike the other create methods, this does not attach the instance. Whoever calls it has
    	// to put it into the list handed to setKeyValues.
    	FKeyValue lKeyValue = (FKeyValue) mKeyValueFactory.getObject();
    	return lKeyValue;
    }
    
    /**
     * Creates a new {@link FAntData} instance.
     * 
     * @return New {@link FAntData} instance
     */
    public final FAntData createAntData() {
		// The new instance replaces any Ant data already attached.
		FAntData lAntData = (FAntData) mAntDataFactory.getObject();
		setAntData(lAntData);
		return lAntData;
	}
    
    /**
     * Creates a new {@link FCanData} instance.
     * 
     * @return New {@link FCanData} instance
     */
    public final FCanData createCanData() {
		// The new instance replaces any CAN data already attached.
		FCanData lCanData = (FCanData) mCanDataFactory.getObject();
		setCanData(lCanData);
		return lCanData;
	}
    
    /*
	 * *****************************
	 * GETTER/SETTER
	 * *****************************
	 */
    /**
	 * Returns the {@link IGpsQuality} instance.
	 * 
	 * @return the {@link IGpsQuality} instance. Null if not set.
	 */
    @Override
    public final IGpsQuality getGpsQuality() {
		return mGpsQuality;
	}

    /**
	 * Sets the {@link IGpsQuality} instance.
	 * 
	 * @param ipGpsQuality Instance to set.
	 */
	@Override
	public final void setGpsQuality(IGpsQuality ipGpsQuality) {
		this.mGpsQuality = ipGpsQuality;
	}

	/**
	 * Returns the {@link IInOut} instance.
	 * 
	 * @return the {@link IInOut} instance. Null if not set.
	 */
	@Override
	public final IInOut getInOut() {
		return mInOut;
	}

	/**
	 * Sets the {@link IInOut} instance.
	 * 
	 * @param ipInOut Instance to set.
	 */
	@Override
	public final void setInOut(IInOut ipInOut) {
		this.mInOut = ipInOut;
	}

	/**
	 * 
	 * @see de.jallefen.module.deviceserver.transmission.IFullTransmission#getKeyValues()
	 */
	@Override
	public final ArrayList<IKeyValue> getKeyValues () {
		// Returns the stored list itself, so changes made by the caller affect this transmission.
		return mKeyValues;
	}

	/**
	 * 
	 * @see de.jallefen.module.deviceserver.transmission.IFullTransmission#setKeyValues(java.util.ArrayList)
	 */
	@Override
	public final void setKeyValues(ArrayList<IKeyValue> iKeyValue) {
		// Keeps the caller's list reference, so later changes to that list show up here.
		this.mKeyValues = iKeyValue;
	}

	/**
	 * Returns the IAntData instance.
	 * 
	 * @return IAntData instance or null if not set.
	 */
	@Override
	public final IAntData getAntData() {
		return mAntData;
	}

	/**
	 * Sets the IAntData instance.
	 * 
	 * @param ipAntData Instance to set
	 */
	@Override
	public final void setAntData(IAntData ipAntData) {
		this.mAntData = ipAntData;
	}

	/**
	 * Returns the ICanData instance.
	 * 
	 * @return ICanData instance or null if not set.
	 */
	@Override
	public final ICanData getCanData() {
		return mCanData;
	}

	/**
	 * Sets the ICanData instance.
	 * 
	 * @param ipCanData Instance to set
	 */
	@Override
	public final void setCanData(ICanData ipCanData) {
		this.mCanData = ipCanData;
	}

    /*
	 * *****************************
	 * MAPPING RELATED GETTER/SETTER
	 * *****************************
	 */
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
     * Setter injection for the object factory used to create new {@link FKeyValue} instances.
     *
     * @param ipKeyValueFactory The new object factory.
     */
    public final void setKeyValueFactory (ObjectFactory<FKeyValue>ipKeyValueFactory) {
        this.mKeyValueFactory = ipKeyValueFactory;
    }

    /**
     * Setter injection for the factory used to create {@link FAntData} instances.
     * 
     * @param ipAntDataFactory Factory to use
     */
	public final void setAntDataFactory(ObjectFactory<FAntData> ipAntDataFactory) {
		this.mAntDataFactory = ipAntDataFactory;
	}

	/**
     * Setter injection for the factory used to create {@link FCanData} instances.
     * 
     * @param ipCanDataFactory Factory to use
     */
	public final void setCanDataFactory(ObjectFactory<FCanData> ipCanDataFactory) {
		this.mCanDataFactory = ipCanDataFactory;
	}
}
