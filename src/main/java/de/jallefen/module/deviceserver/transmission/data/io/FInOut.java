/*
 * Holds a device's digital input and output strings and a list of analog float readings, mapping
 * and persisting only the annotated fields into the "inouts" table. Gson writes the float list
 * directly as "analoges". The mapping layer instead reaches it through getAnaloges and
 * setAnaloges, which turn it into and out of one semicolon-delimited string stored in the
 * "analogs" column. Parse failures are logged through the inherited logger and do not stop the
 * remaining values.
 */
package de.jallefen.module.deviceserver.transmission.data.io;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.module.deviceserver.transmission.data.FTransmissionData;
import de.jallefen.util.FStringUtils;

import java.util.ArrayList;
import java.util.List;

@AMappable(FieldMode = EFieldMode.ANNOTATED)
@APersistable(Table = "inouts")
public class FInOut extends FTransmissionData implements IInOut
{
	private static final String DELIMITER = ";";

	@AMappableField
	@APersistableField(Column = "digital_in")
	@Expose
	@SerializedName("digitalin")
	private String mDigitalIn = null;

	@AMappableField
	@APersistableField(Column = "digital_out")
	@Expose
	@SerializedName("digitalout")
	private String mDigitalOut = null;

	/**
	 * Mapped as a String, not as a list, by way of the named getter and setter, so the column
	 * holds text such as "1.5;2.0".
	 */
	@AMappableField(Type = String.class, Getter = "getAnaloges", Setter = "setAnaloges")
	@APersistableField(Column = "analogs")
	@Expose
	@SerializedName("analoges")
	private List<Float> mAnalogValues = new ArrayList<Float>();

	@Override
	public final String getDigitalIn()
	{
		return this.mDigitalIn;
	}

	@Override
	public final void setDigitalIn(final String pDigitalIn)
	{
		this.mDigitalIn = pDigitalIn;
	}

	@Override
	public final String getDigitalOut()
	{
		return this.mDigitalOut;
	}

	@Override
	public final void setDigitalOut(final String pDigitalOut)
	{
		this.mDigitalOut = pDigitalOut;
	}

	@Override
	public final List<Float> getAnalogValues()
	{
		return this.mAnalogValues;
	}

	@Override
	public final void setAnalogValues(final List<Float> pAnalogValues)
	{
		// Copies the argument, so later changes to the caller's list do not reach this object; a
		// null argument makes the ArrayList constructor throw NullPointerException.
		this.mAnalogValues = new ArrayList<Float>(pAnalogValues);
	}

	public final String getAnaloges()
	{
		// An empty list yields null rather than "", and setAnaloges turns null back into an empty
		// list, so the round trip keeps the list empty.
		if (this.mAnalogValues.isEmpty())
		{
			return null;
		}

		return FStringUtils.collectionToDelimitedString(this.mAnalogValues, FInOut.DELIMITER);
	}

	public final void setAnaloges(final String pAnaloges)
	{
		// Clearing first means values from an earlier call never survive, even when the new input
		// is null or empty.
		this.mAnalogValues.clear();

		if (pAnaloges == null || pAnaloges.length() <= 0)
		{
			return;
		}

		// String.split drops trailing empty parts, so "1.5;2;" gives two parts, but "1;;2" keeps
		// an empty middle part that fails parsing and is logged.
		final String[] tAnaloges = pAnaloges.split(FInOut.DELIMITER);

		for (final String tAnalog : tAnaloges)
		{
			try
			{
				// For "1.5;x;2" the list becomes [1.5, 2.0], and "x" is logged and skipped.
				this.mAnalogValues.add(Float.valueOf(tAnalog));
			}
			catch (NumberFormatException tException)
			{
				this.mLogger.error("failed to create Analog from value " + tAnalog, tException);
			}
		}
	}
}
