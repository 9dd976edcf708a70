/*
 * Carries one optional CAN data object, held under its interface type and created as FCanData by
 * an injected factory. setCanDataFactory must run before createCanData, which stores the object it
 * gets and returns it. Unlike the ANT transmission, this field has no Gson annotations.
 */
package de.jallefen.module.deviceserver.transmission.extended;

import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableRelation;
import de.jallefen.mapping.persistence.relation.ERelationType;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.data.can.FCanData;
import de.jallefen.module.deviceserver.transmission.data.can.ICanData;

import org.springframework.beans.factory.ObjectFactory;

@AMappable(FieldMode = EFieldMode.ANNOTATED)
@APersistable(Table = "transmissions")
public class FCanTransmission extends FCommandTransmission {

    private ObjectFactory<FCanData>                 mCanDataFactory;

    /**
     * The string must keep matching the name createCanData. The relation is optional, so mCanData
     * may stay null.
     */
    @AMappableField(FactoryMethod = "createCanData")
    @APersistableRelation(Optional = true, RelationType = ERelationType.ONE_TO_ONE)
    private ICanData mCanData = null;

    protected FCanTransmission() {
    }

    /**
     * Overwrites any earlier mCanData with the object from the factory.
     */
    public final FCanData createCanData() {
        FCanData tCanData = mCanDataFactory.getObject();
        this.setCanData(tCanData);
        return tCanData;
    }

    public final ICanData getCanData() {
        return mCanData;
    }

    public final void setCanData(ICanData pCanData) {
        mCanData = pCanData;
    }

    public final void setCanDataFactory(ObjectFactory<FCanData> pCanDataFactory) {
        mCanDataFactory = pCanDataFactory;
    }

}
