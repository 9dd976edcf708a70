/*
 * Persists a CAN data payload as a single string in the candata table, keyed by the inherited
 * transmission id and IMEI. It uses ANNOTATED field mode and marks its field with AMappableField.
 * Unlike the other data classes, it has no Gson Expose annotations.
 */
package de.jallefen.module.deviceserver.transmission.data.can;

import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.module.deviceserver.transmission.data.FTransmissionData;

/**
 * Class containing data information from CAN
 */
@AMappable(FieldMode = EFieldMode.ANNOTATED)
@APersistable(Table = "candata")
public class FCanData 
extends FTransmissionData
implements ICanData
{
	@AMappableField
	@APersistableField(Column = "candata")
	private String mCanData;

	public final String getCanData() {
		return mCanData;
	}

	public final void setCanData(String pCanData) {
		mCanData = pCanData;
	}
}
