package de.jallefen.module.deviceserver.transmission.extended;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.ObjectFactory;

/**
* The FHistoryTransmission
* extends the class {@link FCommandTransmission}.
* <p>
* Represents one communication from device to
* server.
* <p>
* This implementation is build specific for
* historical data.
*/
public class FHistoryTransmission
	extends FCommandTransmission
{

	// >>>> Attributes (private) ----------------------

	/*
	 * The history transmissions parts that were
	 * delivered by the device during a history
	 * data transmission.
	 */
	private ObjectFactory<FHistoryTransmissionPart> mHistoryTransmissionPartFactory;
	/**
	 * Parts stay in creation order. The list starts empty, never null, and duplicates of the same
	 * instance are possible only via the returned list.
	 */
	private List<FHistoryTransmissionPart> mTransmissionParts = new ArrayList<FHistoryTransmissionPart>();

	// >>>> Constructor -------------------------------

	/**
	 * Creates an empty <code>FHistoryTransmission</code> object.
	 */
	protected FHistoryTransmission()
	{
		super();
	}

	// >>>> Methods (public) --------------------------

	/**
	 * Creates an empty {@link FHistoryTransmissionPart} instance
	 * and appends it to the list of transmission parts.
	 *
	 * @return The created and appended instance.
	 */
	public FHistoryTransmissionPart createTransmissionPart(
	)
	{
		// Requires setHistoryTransmissionPartFactory first. Otherwise a NullPointerException is
		// thrown.
		FHistoryTransmissionPart tHistoryTransmissionPart =
				mHistoryTransmissionPartFactory.getObject();

		// Every call appends a new part, so calling it twice yields two parts.
		mTransmissionParts.add(tHistoryTransmissionPart);

		return tHistoryTransmissionPart;
	}

	/**
	 * Returns the transmission parts as a
	 * list.
	 *
	 * @return List of transmission parts.
	 */
	public List<FHistoryTransmissionPart> getTransmissionParts(
	)
	{
		// Returns the live list, so changes made by callers alter this transmission's parts.
		return mTransmissionParts;
	}

	/**
	 * Returns a string representation of the current
	 * <code>FHistoryTransmission</code> object.
	 *
	 * @return The string representation.
	 */
	@Override
	public String toString(
	)
	{
		StringBuilder tStringBuilder =
				new StringBuilder(
				);

		tStringBuilder.append(
				super.toString(
				)
		);
		tStringBuilder.append(
				"Transmission parts: "
		);
		// Only the count is printed, not the parts themselves.
		tStringBuilder.append(
				mTransmissionParts.size(
				)
		);
		tStringBuilder.append(
				"\n"
		);

		return tStringBuilder.toString(
		);
	}

	/**
	 * Setter for the object factory to create
	 * new {@link FHistoryTransmissionPart} instances.
	 *
	 * @param pHistoryTransmissionPartFactory
	 */
	public final void setHistoryTransmissionPartFactory(final ObjectFactory<FHistoryTransmissionPart> pHistoryTransmissionPartFactory)
	{
		mHistoryTransmissionPartFactory = pHistoryTransmissionPartFactory;
	}

} // class FHistoryTransmission
