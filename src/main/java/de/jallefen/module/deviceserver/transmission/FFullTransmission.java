/*
 * Carries a full transmission: the shared transmission fields plus optional GPS quality, in/out,
 * ANT and CAN blocks and a list of key/value entries, each a mapped, persisted relation whose
 * factory method is named in its annotation. Instances come from createFullTransmission through a
 * factory looked up once at class load. Each child create method draws a new object from its own
 * injected factory, so the matching setter must have run first. The GPS quality, in/out, ANT and
 * CAN create methods attach their result to this object; createKeyValue only returns a new entry.
 */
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
import de.jallefen.spring.beans.BeanFactorySingleton;

import java.util.ArrayList;

import org.springframework.beans.factory.ObjectFactory;

@AMappable(FieldMode = EFieldMode.ANNOTATED)
@APersistable(Table = FTransmission.TRANSMISSION_TABLE,
        FactoryMethod = "createFullTransmission")
public class FFullTransmission extends FTransmission
                               implements IFullTransmission {

    protected FFullTransmission() {
        super();
    }

    private static ObjectFactory<?> sFullTransmissionFactory;

    static {
        // Resolved once when the class loads; without a bean factory singleton at that point the
        // field stays null and createFullTransmission returns null.
        sFullTransmissionFactory = BeanFactorySingleton.getInstance() == null ? null : (ObjectFactory<?>) BeanFactorySingleton.getInstance().
                getBean("fullTransmissionFactory",
                ObjectFactory.class);
    }

    public static final FFullTransmission createFullTransmission() {
        if (sFullTransmissionFactory != null) {
            // The cast assumes the factory produces an FFullTransmission; any other product fails
            // with ClassCastException.
            return (FFullTransmission) sFullTransmissionFactory.getObject();
        }
        return null;
    }

    /***********
     * Members *
     ***********/

    private ObjectFactory<FGpsQuality> mGpsQualityFactory;

    private ObjectFactory<FInOut> mInOutFactory;

    private ObjectFactory<FKeyValue> mKeyValueFactory;

    private ObjectFactory<FAntData> mAntDataFactory;

    private ObjectFactory<FCanData> mCanDataFactory;

    @AMappableField(FactoryMethod = "createGpsQuality")
    @APersistableRelation(Optional = true, RelationType = ERelationType.ONE_TO_ONE)
    private IGpsQuality mGpsQuality;

    @AMappableField(FactoryMethod = "createInOut")
    @APersistableRelation(Optional = true, RelationType = ERelationType.ONE_TO_ONE)
    private IInOut mInOut;

    /**
     * Starts null, so getKeyValues returns null until setKeyValues runs; the list is stored and
     * returned by reference, not copied.
     */
    @AMappableField(FactoryMethod = "createKeyValue")
    @APersistableRelation(Optional = true, RelationType = ERelationType.ONE_TO_MANY)
    private ArrayList<IKeyValue> mKeyValues;

    @AMappableField(FactoryMethod = "createAntData")
    @APersistableRelation(Optional = true, RelationType = ERelationType.ONE_TO_ONE)
    private IAntData mAntData;

    @AMappableField(FactoryMethod = "createCanData")
    @APersistableRelation(Optional = true, RelationType = ERelationType.ONE_TO_ONE)
    private ICanData mCanData;

    /*******************
     * Getter / Setter *
     *******************/

    public FGpsQuality createGpsQuality() {
        // Throws NullPointerException unless setGpsQualityFactory was called; the new object
        // replaces any GPS quality already held.
        final FGpsQuality tGpsQuality = mGpsQualityFactory.getObject();
        this.setGpsQuality(tGpsQuality);
        return tGpsQuality;
    }

    public FInOut createInOut() {
        final FInOut tInOut = mInOutFactory.getObject();
        this.setInOut(tInOut);
        return tInOut;
    }

    public FKeyValue createKeyValue() {
        // Unlike the other create methods this one does not add the entry to mKeyValues; a caller
        // keeping it must add it to the list itself, which is null until setKeyValues runs.
        final FKeyValue tKeyValue = mKeyValueFactory.getObject();
        return tKeyValue;
    }

    public final FAntData createAntData() {
        // Same pattern as createGpsQuality with the ANT factory; createCanData below does the same
        // for CAN data.
        final FAntData tAntData = mAntDataFactory.getObject();
        this.setAntData(tAntData);
        return tAntData;
    }

    public final FCanData createCanData() {
        final FCanData tCanData = mCanDataFactory.getObject();
        this.setCanData(tCanData);
        return tCanData;
    }

    @Override
    public final IGpsQuality getGpsQuality() {
        return mGpsQuality;
    }

    @Override
    public final void setGpsQuality(IGpsQuality pGpsQuality) {
        mGpsQuality = pGpsQuality;
    }

    @Override
    public final IInOut getInOut() {
        return mInOut;
    }

    @Override
    public final void setInOut(IInOut pInOut) {
        mInOut = pInOut;
    }

    @Override
    public final ArrayList<IKeyValue> getKeyValues() {
        // Returns the stored list itself, so a caller adding to it changes this transmission's
        // entries.
        return mKeyValues;
    }

    @Override
    public final void setKeyValues(ArrayList<IKeyValue> pKeyValues) {
        mKeyValues = pKeyValues;
    }

    @Override
    public final IAntData getAntData() {
        return mAntData;
    }

    @Override
    public final void setAntData(IAntData pAntData) {
        mAntData = pAntData;
    }

    @Override
    public final ICanData getCanData() {
        return mCanData;
    }

    @Override
    public final void setCanData(ICanData pCanData) {
        mCanData = pCanData;
    }

    /***************
     * Injected    *
     ***************/

    public final void setGpsQualityFactory(final ObjectFactory<FGpsQuality> pGpsQualityFactory) {
        mGpsQualityFactory = pGpsQualityFactory;
    }

    public final void setInOutFactory(final ObjectFactory<FInOut> pInOutFactory) {
        mInOutFactory = pInOutFactory;
    }

    public final void setKeyValueFactory(final ObjectFactory<FKeyValue> pKeyValueFactory) {
        mKeyValueFactory = pKeyValueFactory;
    }

    public final void setAntDataFactory(ObjectFactory<FAntData> pAntDataFactory) {
        mAntDataFactory = pAntDataFactory;
    }

    public final void setCanDataFactory(ObjectFactory<FCanData> pCanDataFactory) {
        mCanDataFactory = pCanDataFactory;
    }

}
