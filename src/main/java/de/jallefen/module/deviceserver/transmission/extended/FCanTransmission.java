package de.jallefen.module.deviceserver.transmission.extended;

import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.data.can.FCanData;
import de.jallefen.module.deviceserver.transmission.data.can.ICanData;

/**
* The FCanTransmission
* extends the class {@link FCommandTransmission}.
* <p>
* Represents one communication from device
* to server.
* <p>
* This implementation is build specific for
* CAN data.
*/
@AMappable(FieldMode = EFieldMode.ANNOTATED)
@APersistable(Table = "transmissions")
public class FCanTransmission
	extends FCommandTransmission
{

	// >>>> Attributes (private) ----------------------

	private org.springframework.beans.factory.ObjectFactory<FCanData> mCanDataFactory;

	/**
	 * Unlike FAntTransmission, this field carries no Gson annotations, so CAN data stays out of
	 * exposed JSON. The mapping fills it through createCanData and may leave it null.
	 */
	@SuppressWarnings("unused")
	@de.jallefen.mapping.base.annotations.AMappableField(FactoryMethod="createCanData")
	@de.jallefen.mapping.persistence.annotations.APersistableRelation( Optional = true, RelationType = de.jallefen.mapping.persistence.relation.ERelationType.ONE_TO_ONE )
	private ICanData mCanData = null;

	// >>>> Constructor -------------------------------

	/**
	 * Creates an empty <code>FCanTransmission</code> object.
	 */
	protected FCanTransmission(
	)
	{
		super();
	}

	// >>>> Methods (public) --------------------------

	/**
	 * Creates a new instance of {@link FCanData}
	 * and sets it as the CAN data of this
	 * <code>FCanTransmission</code> object.
	 *
	 * @return The new instance
	 */
	public final FCanData createCanData()
	{
		// Requires setCanDataFactory first. Otherwise a NullPointerException is thrown.
		FCanData tCanData =
				mCanDataFactory.getObject();

		// Each call replaces any previously attached CAN data.
		this.setCanData(tCanData);

		return tCanData;
	}

	public final ICanData getCanData()
	{
		return mCanData;
	}

	public final void setCanData(ICanData pCanData)
	{
		mCanData = pCanData;
	}

	public final void setCanDataFactory(org.springframework.beans.factory.ObjectFactory<FCanData> pCanDataFactory)
	{
		mCanDataFactory = pCanDataFactory;
	}

} // class FCanTransmission
