/*
 * Base transmission entity shared by the command and full variants, mapped to the transmissions
 * table. It holds the device IMEI, a generated transmission id, the transmission time, source,
 * valid and history flags, a content bitmask, and optional GPS and event children. The content
 * bitmask records which kinds of data a transmission carries; addContent builds it up and
 * hasContent tests it. createTransmission obtains instances from a factory resolved once at class
 * load. createGps and createEvent draw children from injected factories and stamp them with the
 * current transmission id and IMEI before linking them, and toString renders a readable summary
 * that FCommandTransmission extends.
 */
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
import de.jallefen.spring.beans.BeanFactorySingleton;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.springframework.beans.factory.ObjectFactory;

@AMappable(FieldMode = EFieldMode.ANNOTATED)
@APersistable(Table = FTransmission.TRANSMISSION_TABLE,
              FactoryMethod = "createTransmission")
public class FTransmission extends FPersistableEntity
                           implements ITransmission {

    /**
     * Table and column names used by the persistence annotations here; the subclasses reuse the
     * table name through their Table attribute.
     */
    public static final String TRANSMISSION_TABLE              = "transmissions";
    public static final String TRANSMISSION_FIELD_TRANSMISSIONID = "transmissionid";
    public static final String TRANSMISSION_FIELD_IMEI = "imei";
    public static final String TRANSMISSION_FIELD_TRANSMISSIONTIME = "transmissiontime";
    public static final String TRANSMISSION_FIELD_CONTENT      = "content";
    public static final String TRANSMISSION_FIELD_SOURCE       = "source";
    public static final String TRANSMISSION_FIELD_VALID        = "valid";
    public static final String TRANSMISSION_FIELD_HISTORY      = "history";

    /**
     * Single-bit flags combined in mContent; each fits in a short, the highest being 0x0100.
     */
    public static final short  CONTENT_POSITION                = 0x0001;
    public static final short  CONTENT_SPEED                   = 0x0002;
    public static final short  CONTENT_ALTITUDE                = 0x0004;
    public static final short  CONTENT_HEADING                 = 0x0008;
    public static final short  CONTENT_EVENT                   = 0x0010;
    public static final short  CONTENT_QUALITY                 = 0x0020;
    public static final short  CONTENT_INOUT                   = 0x0040;
    public static final short CONTENT_ANT                      = 0x0080;
    public static final short CONTENT_CAN                      = 0x0100;

    protected FTransmission() {
        super();
    }

    private static ObjectFactory<?> sTransmissionFactory;

    static {
        // Resolved once at class load; if no bean factory singleton exists then,
        // createTransmission returns null for the life of the class.
        sTransmissionFactory = BeanFactorySingleton.getInstance() == null ? null : (ObjectFactory<?>) BeanFactorySingleton.getInstance().
                getBean("transmissionFactory", ObjectFactory.class);
    }

    public static final FTransmission createTransmission() {
        if (sTransmissionFactory != null) {
            return (FTransmission) sTransmissionFactory.getObject();
        }
        return null;
    }

    /***********
     * Members *
     ***********/

    private ObjectFactory<FGps> mGpsFactory;

    private ObjectFactory<FEvent> mEventFactory;

    public static final short SAT = 0x0001;

    /**
     * Generated key (AUTO mode); it stays 0 until assigned, and createGps and createEvent copy
     * whatever value it holds at that moment.
     */
    @AMappableField
    @APersistableField(Column = TRANSMISSION_FIELD_TRANSMISSIONID)
    @APersistableKey(KeyMode = EKeyMode.AUTO)
    @Expose
    @SerializedName("transmissionid")
    private long  mTransmissionId = 0;

    /**
     * Second key column, set by the caller (MANUALLY mode) rather than generated.
     */
    @AMappableField
    @APersistableField(Column = TRANSMISSION_FIELD_IMEI)
    @APersistableKey(KeyMode = EKeyMode.MANUALLY)
    @Expose
    @SerializedName("imei")
    private long  mImei           = 0;

    /**
     * Milliseconds since the epoch, as passed to new Date in toString; addValue in the command
     * variant treats 0 or less as unset and uses the current clock instead.
     */
    @AMappableField
    @APersistableField(Column = TRANSMISSION_FIELD_TRANSMISSIONTIME)
    @Expose
    @SerializedName("transmissiontimestamp")
    private long  mTransmissionTimestamp = 0;

    /**
     * Bitmask of the CONTENT_ flags, written wholesale by setContent or one flag at a time by
     * addContent.
     */
    @AMappableField
    @APersistableField(Column = TRANSMISSION_FIELD_CONTENT)
    @Expose
    @SerializedName("content")
    private short mContent        = 0;

    @AMappableField
    @APersistableField(Column = TRANSMISSION_FIELD_SOURCE)
    @Expose
    @SerializedName("source")
    private short mSource         = 0;

    /**
     * Defaults to true, so a transmission counts as valid until setValid(false) is called.
     */
    @AMappableField
    @APersistableField(Column = TRANSMISSION_FIELD_VALID)
    @Expose
    @SerializedName("valid")
    private boolean mValid        = true;

    @AMappableField
    @APersistableField(Column = TRANSMISSION_FIELD_HISTORY)
    @Expose
    @SerializedName("history")
    private boolean mHistory      = false;

    @AMappableField(FactoryMethod = "createGps")
    @APersistableRelation(Optional = true, RelationType = ERelationType.ONE_TO_ONE)
    @Expose
    @SerializedName("gps")
    private IGps mGps = null;

    @AMappableField(FactoryMethod = "createEvent")
    @APersistableRelation(Optional = true, RelationType = ERelationType.ONE_TO_ONE)
    @Expose
    @SerializedName("event")
    private IEvent mEvent = null;

    /*******************
     * Getter / Setter *
     *******************/

    @Override
    public FGps createGps() {
        // Throws NullPointerException if setGpsFactory was never called; the id and IMEI are
        // copied at this moment, so a later setTransmissionId or setImei is not forwarded to the
        // child by this class.
        final FGps tGps = mGpsFactory.getObject();
        tGps.setTransmissionId(mTransmissionId);
        tGps.setImei(mImei);
        this.setGps(tGps);
        return tGps;
    }

    @Override
    public FEvent createEvent() {
        // Same as createGps, using the event factory and linking the result through setEvent.
        final FEvent tEvent = mEventFactory.getObject();
        tEvent.setTransmissionId(mTransmissionId);
        tEvent.setImei(mImei);
        this.setEvent(tEvent);
        return tEvent;
    }

    public void addContent(final short pContent) {
        // ORs the flag in, so adding one twice has no further effect: with mContent 0x0001,
        // addContent(CONTENT_SPEED) gives 0x0003.
        mContent |= pContent;
    }

    public boolean hasContent(final short pContent) {
        // True only when every bit of pContent is set: with mContent 0x0003, hasContent(0x0001) is
        // true but hasContent(0x0005) is false, and a mask of 0 always yields true.
        return (mContent & pContent) == pContent;
    }

    public static boolean hasContent(final short pContentValue,
                                     final short pContent) {
        // Same all-bits test on a content value the caller supplies, usable without an instance.
        return (pContentValue & pContent) == pContent;
    }

    @Override
    public final long getTransmissionId() {
        return mTransmissionId;
    }

    @Override
    public final void setTransmissionId(final long pTransmissionId) {
        mTransmissionId = pTransmissionId;
    }

    @Override
    public long getImei() {
        return mImei;
    }

    @Override
    public void setImei(final long pImei) {
        mImei = pImei;
    }

    @Override
    public final long getTransmissionTimestamp() {
        return mTransmissionTimestamp;
    }

    @Override
    public final void setTransmissionTimestamp(final long pTransmissionTimestamp) {
        mTransmissionTimestamp = pTransmissionTimestamp;
    }

    @Override
    public final short getContent() {
        return mContent;
    }

    @Override
    public final void setContent(final short pContent) {
        mContent = pContent;
    }

    @Override
    public final short getSource() {
        return mSource;
    }

    @Override
    public final void setSource(final short pSource) {
        mSource = pSource;
    }

    @Override
    public boolean isValid() {
        return mValid;
    }

    @Override
    public void setValid(final boolean pValid) {
        mValid = pValid;
    }

    @Override
    public final boolean isHistory() {
        return mHistory;
    }

    @Override
    public final void setHistory(final boolean pHistory) {
        mHistory = pHistory;
    }

    @Override
    public IGps getGps() {
        return mGps;
    }

    @Override
    public final void setGps(final IGps pGps) {
        mGps = pGps;
    }

    @Override
    public final IEvent getEvent() {
        return mEvent;
    }

    @Override
    public final void setEvent(final IEvent pEvent) {
        mEvent = pEvent;
    }

    /**********
     * Others *
     **********/

    @Override
    public String toString() {
        final StringBuilder tStringBuilder = new StringBuilder();
        tStringBuilder.append("Transmission data:\n");
        tStringBuilder.append("  IMEI: ");
        tStringBuilder.append(mImei);
        tStringBuilder.append("\n");
        tStringBuilder.append("  Transmissiontime: ");
        // Formats with German medium date and time styles regardless of the default locale; an
        // unset timestamp of 0 prints the epoch instant.
        tStringBuilder.append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                                             DateFormat.MEDIUM,
                                                             Locale.GERMANY).format(new Date(mTransmissionTimestamp)));
        tStringBuilder.append("\n");
        tStringBuilder.append("  Source: ");
        // Only a source of 0 is labeled TCP; every other value prints as Other.
        tStringBuilder.append(mSource == 0 ? "TCP" : "Other");
        tStringBuilder.append("\n");
        tStringBuilder.append(mHistory ? "  History data" : "  Live data");
        tStringBuilder.append("\n");

        // Child summaries are appended only when present, right after the header lines.
        if (mGps != null) {
            tStringBuilder.append(mGps.toString());
        }

        if (mEvent != null) {
            tStringBuilder.append(mEvent.toString());
        }

        return tStringBuilder.toString();
    }

    /***************
     * Injected    *
     ***************/

    public final void setGpsFactory(final ObjectFactory<FGps> pGpsFactory) {
        mGpsFactory = pGpsFactory;
    }

    public final void setEventFactory(final ObjectFactory<FEvent> pEventFactory) {
        mEventFactory = pEventFactory;
    }

}
