/*
 * A command transmission that can carry one optional ANT data object, held under its interface
 * type but created as the concrete FAntData by an injected factory. setAntDataFactory must run
 * before createAntData, because createAntData calls the factory directly. createAntData then
 * stores the new object and returns it.
 */
package de.jallefen.module.deviceserver.transmission.extended;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableRelation;
import de.jallefen.mapping.persistence.relation.ERelationType;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.data.ant.FAntData;
import de.jallefen.module.deviceserver.transmission.data.ant.IAntData;

import org.springframework.beans.factory.ObjectFactory;

@AMappable(FieldMode = EFieldMode.ANNOTATED)
@APersistable(Table = "transmissions")
public class FAntTransmission extends FCommandTransmission {

    private ObjectFactory<FAntData>                 mAntDataFactory;

    /**
     * The FactoryMethod value matches the name createAntData, so renaming that method means
     * changing this string too. Gson writes this field under the JSON key "antdata".
     */
    @AMappableField(FactoryMethod = "createAntData")
    @APersistableRelation(Optional = true, RelationType = ERelationType.ONE_TO_ONE)
    @Expose()
    @SerializedName("antdata")
    private IAntData mAntData = null;

    protected FAntTransmission() {
    }

    /**
     * Each call asks the factory for an instance and replaces whatever mAntData held before.
     */
    public final FAntData createAntData() {
        FAntData tAntData = mAntDataFactory.getObject();
        this.setAntData(tAntData);
        return tAntData;
    }

    public final IAntData getAntData() {
        return mAntData;
    }

    public final void setAntData(IAntData pAntData) {
        mAntData = pAntData;
    }

    public final void setAntDataFactory(ObjectFactory<FAntData> pAntDataFactory) {
        mAntDataFactory = pAntDataFactory;
    }

}
