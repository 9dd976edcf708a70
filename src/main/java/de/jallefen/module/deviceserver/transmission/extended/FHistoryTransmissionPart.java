/*
 * One part of a history transmission on the FTransmission base, holding a user message, optional
 * in/out data and trip data. In/out data comes from an injected object factory and is annotated as
 * an optional one-to-one relation created by createInOut. Trip data is built with new, is
 * transient and has no mapping annotation. setInOutFactory must be called before createInOut,
 * otherwise the null factory makes createInOut throw NullPointerException.
 */
package de.jallefen.module.deviceserver.transmission.extended;

import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.module.deviceserver.transmission.FTransmission;
import de.jallefen.module.deviceserver.transmission.data.io.FInOut;
import de.jallefen.module.deviceserver.transmission.data.io.IInOut;
import de.jallefen.module.deviceserver.transmission.data.trip.FTripData;

import org.springframework.beans.factory.ObjectFactory;

/**
* The FHistoryTransmissionPart
* extends the class {@link FTransmission}.
* <p>
* Encapsulates one part of a history transmission.
*/
@AMappable(FieldMode = EFieldMode.ANNOTATED)
@APersistable(Table = "transmissions")
public class FHistoryTransmissionPart
	extends FTransmission
{
	// >>>> Attributes (private) ----------------------

	private org.springframework.beans.factory.ObjectFactory<FInOut> mInOutFactory;
	/*
	 * User message
	 */
	private String mUserMessage = "";

	/*
	 * In/Out data
	 */
	@SuppressWarnings("unused")
	@de.jallefen.mapping.base.annotations.AMappableField(FactoryMethod="createInOut")
	@de.jallefen.mapping.persistence.annotations.APersistableRelation( Optional = true, RelationType = de.jallefen.mapping.persistence.relation.ERelationType.ONE_TO_ONE )
	private IInOut mInOut = null;

	/*
	 * Trip data
	 */
	private transient FTripData mTripData = null;

	// >>>> Constructor -------------------------------

	/**
	 * Creates an empty <code>FHistoryTransmissionPart</code> object.
	 */
	protected FHistoryTransmissionPart(
	)
	{
		super();
	}

	// >>>> Methods (public) --------------------------

	/**
	 * Creates a new in out transmission
	 * data object.
	 */
	public FInOut createInOut (
	)
	{
		// Each call stores whatever object the factory returns and replaces any earlier mInOut, so
		// the previous in/out data is no longer held by this part.
		FInOut tInOut = mInOutFactory.getObject();

		this.setInOut(tInOut);

		return tInOut;
	}

	/**
	 * Creates a new trip transmission
	 * data object.
	 */
	public final FTripData createTripData(
	)
	{
		// Any previous trip data is replaced. The result is read back through getTripData, so it
		// is the instance just stored.
		this.setTripData(
				new FTripData(
				)
		);

		return this.getTripData(
		);
	}

	/**
	 * The user message starts as an empty string rather than null, so this returns non-null unless
	 * setUserMessage(null) was called.
	 */
	public final String getUserMessage(
	)
	{
		return mUserMessage;
	}

	public final void setUserMessage(String pUserMessage)
	{
		mUserMessage = pUserMessage;
	}

	public final IInOut getInOut(
	)
	{
		return mInOut;
	}

	public final void setInOut(IInOut pInOut)
	{
		mInOut = pInOut;
	}

	public final FTripData getTripData(
	)
	{
		return mTripData;
	}

	public final void setTripData(FTripData pTripData)
	{
		mTripData = pTripData;
	}

	public final void setInOutFactory(final ObjectFactory<FInOut> pInOutFactory)
	{
		mInOutFactory = pInOutFactory;
	}

} // class FHistoryTransmissionPart
