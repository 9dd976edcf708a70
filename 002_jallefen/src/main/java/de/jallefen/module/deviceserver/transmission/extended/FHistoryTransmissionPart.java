/*
 * One entry of a history transmission: a user message, an optional input/output record made by an
 * injected factory, and trip data that is created directly. mInOut is mapped and persisted as an
 * optional one-to-one relation. mTripData is transient, so it is left out of Java serialization
 * and, by default, out of Gson output. setInOutFactory must run before createInOut.
 */
package de.jallefen.module.deviceserver.transmission.extended;

import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableRelation;
import de.jallefen.mapping.persistence.relation.ERelationType;
import de.jallefen.module.deviceserver.transmission.FTransmission;
import de.jallefen.module.deviceserver.transmission.data.io.FInOut;
import de.jallefen.module.deviceserver.transmission.data.io.IInOut;
import de.jallefen.module.deviceserver.transmission.data.trip.FTripData;

import org.springframework.beans.factory.ObjectFactory;

@AMappable(FieldMode = EFieldMode.ANNOTATED)
@APersistable(Table = "transmissions")
public class FHistoryTransmissionPart extends FTransmission {

    private ObjectFactory<FInOut> mInOutFactory;

    /**
     * Starts as the empty string, so getUserMessage returns a non-null value unless null is set
     * explicitly.
     */
    private String                mUserMessage = "";

    /**
     * Must keep matching the method name createInOut.
     */
    @AMappableField(FactoryMethod = "createInOut")
    @APersistableRelation(Optional = true, RelationType = ERelationType.ONE_TO_ONE)
    private IInOut                mInOut       = null;

    private transient FTripData   mTripData    = null;

    protected FHistoryTransmissionPart() {
    }

    public FInOut createInOut() {
        FInOut tInOut = mInOutFactory.getObject();
        this.setInOut(tInOut);
        return tInOut;
    }

    /**
     * Builds a new FTripData without a factory and replaces any earlier one. It returns the stored
     * value through the getter.
     */
    public final FTripData createTripData() {
        this.setTripData(new FTripData());
        return this.getTripData();
    }

    public final String getUserMessage() {
        return mUserMessage;
    }

    public final void setUserMessage(String pUserMessage) {
        mUserMessage = pUserMessage;
    }

    public final IInOut getInOut() {
        return mInOut;
    }

    public final void setInOut(IInOut pInOut) {
        mInOut = pInOut;
    }

    public final FTripData getTripData() {
        return mTripData;
    }

    public final void setTripData(FTripData pTripData) {
        mTripData = pTripData;
    }

    public final void setInOutFactory(ObjectFactory<FInOut> pInOutFactory) {
        mInOutFactory = pInOutFactory;
    }

}
