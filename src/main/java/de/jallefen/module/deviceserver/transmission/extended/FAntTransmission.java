package de.jallefen.module.deviceserver.transmission.extended;

import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.data.ant.FAntData;
import de.jallefen.module.deviceserver.transmission.data.ant.IAntData;

/**
* The class FAntTransmission
* is a specific implementation of
* {@link FCommandTransmission}.
* <p>
* Represents a transmission of one
* data package only that contains
* ANT data.
*/
@AMappable(FieldMode = EFieldMode.ANNOTATED)
@APersistable(Table = "transmissions")
public class FAntTransmission
	extends FCommandTransmission
{
	// @formatter:off
	// >>>> Attributes (private) ----------------------
	// @formatter:on

	private org.springframework.beans.factory.ObjectFactory<FAntData> mAntDataFactory;

	/**
	 * The mapping calls createAntData to fill this field. Because the relation is optional, it may
	 * remain null.
	 */
	@SuppressWarnings("unused")
	@de.jallefen.mapping.base.annotations.AMappableField(FactoryMethod = "createAntData")
	@de.jallefen.mapping.persistence.annotations.APersistableRelation( Optional = true, RelationType = de.jallefen.mapping.persistence.relation.ERelationType.ONE_TO_ONE )
	@com.google.gson.annotations.Expose
	@com.google.gson.annotations.SerializedName("antdata")
	private IAntData mAntData = null;

	// @formatter:off
	// >>>> Constructor -------------------------------
	// @formatter:on

	/**
	 * Creates an empty <code>FAntTransmission</code> object.
	 */
	protected FAntTransmission()
	{
		super();
	}

	// @formatter:off
	// >>>> Methods (public) --------------------------
	// @formatter:on

	/**
	 * Creates a new instance of {@link FAntData}
	 * and sets it as the ANT data of this
	 * <code>FAntTransmission</code> object.
	 *
	 * @return The new instance
	 */
	public final FAntData createAntData()
	{
		// Requires setAntDataFactory first. Otherwise getObject is called on null and throws
		// NullPointerException.
		FAntData tAntData =
				mAntDataFactory.getObject();

		// Each call replaces any previously attached ANT data.
		this.setAntData(tAntData);

		return tAntData;
	}

	public final IAntData getAntData()
	{
		return mAntData;
	}

	public final void setAntData(IAntData pAntData)
	{
		mAntData = pAntData;
	}

	public final void setAntDataFactory(
			org.springframework.beans.factory.ObjectFactory<FAntData> pAntDataFactory)
	{
		mAntDataFactory = pAntDataFactory;
	}

}
