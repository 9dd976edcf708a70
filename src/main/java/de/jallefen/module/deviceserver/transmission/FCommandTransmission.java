/*
 * Holds the decoded contents of one command transmission on top of the shared transmission fields.
 * It keeps a key/value map, optional GPS quality and in/out blocks, and per-decode working state
 * such as raw bytes, content strings and an ignore list. Values go in through addValue, appendRaw
 * and the content-data adders, and come out through getValue or getAndRemoveValue; whatever is
 * still in the map appears in toString as unused. Instances come from createCommandTransmission
 * through a factory looked up once at class load, and the GPS quality and in/out factories must be
 * injected before their create methods run. Only the GPS quality, in/out and key/value fields
 * carry mapping and persistence annotations; the transient fields carry none.
 */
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
import de.jallefen.spring.beans.BeanFactorySingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.beans.factory.ObjectFactory;

@AMappable(FieldMode = EFieldMode.ANNOTATED)
@APersistable(Table = FTransmission.TRANSMISSION_TABLE,
              FactoryMethod = "createCommandTransmission")
public class FCommandTransmission extends FTransmission
                                  implements ICommandTransmission {

    protected FCommandTransmission() {
        super();
    }

    private static ObjectFactory<?> sCommandTransmissionFactory;

    static {
        // Runs once at class load; if no bean factory singleton exists at that moment the field
        // stays null for the life of the class, and createCommandTransmission then returns null.
        sCommandTransmissionFactory = BeanFactorySingleton.getInstance() == null ? null : (ObjectFactory<?>) BeanFactorySingleton.getInstance().
                                                        getBean("commandTransmissionFactory",
                                                                ObjectFactory.class);
    }

    public static FCommandTransmission createCommandTransmission() {
        if (sCommandTransmissionFactory != null) {
            // The factory is typed as ObjectFactory<?>, so a product that is not an
            // FCommandTransmission fails here with a ClassCastException.
            return (FCommandTransmission) sCommandTransmissionFactory.getObject();
        }
        return null;
    }

    /***********
     * Members *
     ***********/

    private ObjectFactory<FGpsQuality> mGpsQualityFactory;

    private ObjectFactory<FInOut> mInOutFactory;

    /**
     * Starts at -1 and keeps that value until setCommandId is called.
     */
    private transient long mCommandId = -1;

    private transient boolean mPartiallyDecoded = false;

    private transient boolean mIgnoreTransmission = false;

    /**
     * Replaced wholesale by setIgnoreKeys; addValue drops any key found here without error.
     */
    private transient List<String> mIgnoreKeys = new ArrayList<String>();

    private transient List<String> mContentData = new ArrayList<String>();

    private transient List<byte[]> mRawContentData = new ArrayList<byte[]>();

    /**
     * Unlike the other lists this one starts null, so getRawData returns null until setRawData is
     * called.
     */
    private transient List<String> mRawData;

    /**
     * Starts as an empty array so appendRaw can concatenate onto it without a null check.
     */
    private transient byte[] mRaw = new byte[0];

    @AMappableField(FactoryMethod = "createGpsQuality")
    @APersistableRelation(Optional = true, RelationType = ERelationType.ONE_TO_ONE)
    @Expose
    @SerializedName("gpsquality")
    private IGpsQuality mGpsQuality = null;

    @AMappableField(FactoryMethod = "createInOut")
    @APersistableRelation(Optional = true, RelationType = ERelationType.ONE_TO_ONE)
    @Expose
    @SerializedName("inout")
    private IInOut mInOut = null;

    /**
     * Keyed by the entry key, so each key holds at most one entry; the mapper reaches it as an
     * ArrayList through getValues and setValues rather than as a map.
     */
    @AMappableField(Type = ArrayList.class,
            Getter = "getValues",
            Setter = "setValues")
    @APersistableRelation(Optional = true, RelationType = ERelationType.ONE_TO_MANY)
    @Expose
    @SerializedName("keyvalues")
    private HashMap<String, FKeyValue> mValues = new HashMap<String, FKeyValue>();

    /*******************
     * Getter / Setter *
     *******************/

    public FGpsQuality createGpsQuality() {
        // Throws NullPointerException if setGpsQualityFactory was never called; the new object is
        // attached to this transmission before it is returned, so caller and transmission share
        // the same instance.
        final FGpsQuality tGpsQuality = mGpsQualityFactory.getObject();
        this.setGpsQuality(tGpsQuality);
        return tGpsQuality;
    }

    public FInOut createInOut() {
        // Same pattern as createGpsQuality, relying on setInOutFactory having been called.
        final FInOut tInOut = mInOutFactory.getObject();
        this.setInOut(tInOut);
        return tInOut;
    }

    @Override
    public void addValue(final String pKey, final String pValue) {
        // A repeated key replaces the earlier entry, including its timestamp.
        if (!mIgnoreKeys.contains(pKey)) {
            // Falls back to the clock when no transmission timestamp is set: a timestamp of 0
            // stamps the value with System.currentTimeMillis(), while 1500 is used as is.
            final long tTimeStamp = this.getTransmissionTimestamp() > 0 ?
                                    this.getTransmissionTimestamp() : System.currentTimeMillis();
            mValues.put(pKey, new FKeyValue(pKey, pValue, tTimeStamp));
        }
    }

    @Override
    public String getValue(final String pKey) {
        final FKeyValue tKeyValue = mValues.get(pKey);
        if (tKeyValue == null) {
            // A missing key and an entry whose own value is null both yield null here.
            return null;
        }
        return tKeyValue.getValue();
    }

    @Override
    public String getAndRemoveValue(final String pKey) {
        // Returns null without touching the map when the key is absent; otherwise the entry is
        // removed, so a second call for the same key returns null and toString no longer lists it.
        if (!mValues.containsKey(pKey)) {
            return null;
        }
        final String tValue = mValues.get(pKey).getValue();
        mValues.remove(pKey);
        return tValue;
    }

    public void appendRaw(final byte[] pRaw) {
        // Builds a new array on each call: appending 2 bytes to a 3-byte buffer yields a fresh
        // 5-byte array, so repeated appends cost time in proportion to the total length.
        mRaw = ArrayUtils.addAll(mRaw, pRaw);
    }

    public byte[] getRaw() {
        // Returns the internal array itself, which appendRaw replaces rather than grows.
        return mRaw;
    }

    @Override
    public boolean hasValue(final String pKey) {
        return mValues.containsKey(pKey);
    }

    public void addRawContentData(final byte[] pContentData) {
        mRawContentData.add(pContentData);
    }

    public List<byte[]> getRawContentData() {
        // Returns the live list, so changes made by the caller are seen here; getContentData
        // behaves the same way.
        return mRawContentData;
    }

    @Override
    public void addContentData(final String pContentData) {
        mContentData.add(pContentData);
    }

    @Override
    public List<String> getContentData() {
        return mContentData;
    }

    @Override
    public IGpsQuality getGpsQuality() {
        return mGpsQuality;
    }

    @Override
    public void setGpsQuality(final IGpsQuality pGpsQuality) {
        mGpsQuality = pGpsQuality;
    }

    @Override
    public final long getCommandId() {
        return mCommandId;
    }

    @Override
    public final void setCommandId(final long pCommandId) {
        mCommandId = pCommandId;
    }

    @Override
    public final boolean isPartiallyDecoded() {
        return mPartiallyDecoded;
    }

    @Override
    public final void setPartiallyDecoded(final boolean pPartiallyDecoded) {
        mPartiallyDecoded = pPartiallyDecoded;
    }

    @Override
    public final boolean isIgnoreTransmission() {
        return mIgnoreTransmission;
    }

    @Override
    public final void setIgnoreTransmission(final boolean pIgnoreTransmission) {
        mIgnoreTransmission = pIgnoreTransmission;
    }

    @Override
    public final IInOut getInOut() {
        return mInOut;
    }

    @Override
    public final void setInOut(final IInOut pInOut) {
        mInOut = pInOut;
    }

    @Override
    public final ArrayList<FKeyValue> getValues() {
        // Returns a fresh list built from the map's values, so edits to the list don't reach the
        // map; its order follows HashMap iteration and is not fixed.
        return new ArrayList<FKeyValue>(mValues.values());
    }

    @Override
    public final void setValues(final ArrayList<FKeyValue> pValues) {
        // The map is cleared first, so a null argument empties the map and then throws
        // NullPointerException in the loop; entries sharing a key collapse to the last one.
        mValues.clear();
        for (FKeyValue tKeyValue : pValues) {
            mValues.put(tKeyValue.getKey(), tKeyValue);
        }
    }

    @Override
    public final List<String> getRawData() {
        return mRawData;
    }

    @Override
    public final void setRawData(final List<String> pRawData) {
        mRawData = pRawData;
    }

    /**********
     * Others *
     **********/

    @Override
    public String toString() {
        final StringBuilder tStringBuilder = new StringBuilder();

        tStringBuilder.append(super.toString());
        // Lists only entries still present, so values already taken with getAndRemoveValue are
        // left out.
        if (!mValues.isEmpty()) {
            tStringBuilder.append("Unused key/value data:\n");
            for (String tKey : mValues.keySet()) {
                tStringBuilder.append("  ");
                tStringBuilder.append(tKey);
                tStringBuilder.append(" = ");
                tStringBuilder.append(mValues.get(tKey).getValue());
                tStringBuilder.append("\n");
            }
        }

        return tStringBuilder.toString();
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

    @Override
    public final void setIgnoreKeys(final String pIgnoreKeys) {
        if (pIgnoreKeys == null) {
            throw new IllegalArgumentException("pIgnoreKeys must not be null");
        }
        // Splits on commas without trimming, so "a, b" yields the keys "a" and " b", and a value
        // keyed "b" is still kept; the result is a fixed-size list backed by the split array.
        mIgnoreKeys = Arrays.asList(pIgnoreKeys.split(","));
    }

}
