/*
 * Event record stored in table "events", holding a timestamp, an EEventType, a subtype string and
 * a message. These sit beside the transmission id and IMEI inherited from FTransmissionData. The
 * field annotations use the public column-name constants, and each field also carries a Gson JSON
 * name. toString builds a multi-line summary and renders the timestamp as a German medium-style
 * date and time.
 */
package de.jallefen.module.deviceserver.transmission.data.event;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.module.deviceserver.transmission.data.FTransmissionData;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

@AMappable(FieldMode = EFieldMode.ANNOTATED)
@APersistable(Table = FEvent.EVENT_TABLE)
public class FEvent
extends FTransmissionData
implements IEvent
{
	// >>>> Attributes (public static) ----------------

	public static final String EVENT_TABLE = "events";

	/**
	 * The timestamp field's JSON name is "eventtimestamp", not this column name, so JSON and the
	 * table use different keys for the same value.
	 */
	public static final String EVENT_FIELD_EVENTTIME = "eventtime";
	public static final String EVENT_FIELD_TYPE = "type";
	public static final String EVENT_FIELD_SUBTYPE = "subtype";
	public static final String EVENT_FIELD_MESSAGE = "message";

	// >>>> Attributes (private) ----------------------

	@SuppressWarnings("unused")
	@AMappableField
	@APersistableField(Column = EVENT_FIELD_EVENTTIME)
	@Expose
	@SerializedName("eventtimestamp")
	private long mEventTimestamp = 0;

	/**
	 * Defaults to EEventType.NONE. toString calls mType.toString() directly, so the type must not
	 * be set to null before toString runs.
	 */
	@SuppressWarnings("unused")
	@AMappableField
	@APersistableField(Column = EVENT_FIELD_TYPE)
	@Expose
	@SerializedName("type")
	private EEventType mType = EEventType.NONE;

	/**
	 * Subtype and message default to null, and StringBuilder.append prints a null as the text
	 * "null" in toString.
	 */
	@SuppressWarnings("unused")
	@AMappableField
	@APersistableField(Column = EVENT_FIELD_SUBTYPE)
	@Expose
	@SerializedName("subtype")
	private String mSubType = null;

	@SuppressWarnings("unused")
	@AMappableField
	@APersistableField(Column = EVENT_FIELD_MESSAGE)
	@Expose
	@SerializedName("message")
	private String mMessage = null;

	// >>>> Constructor -------------------------------

	/**
	 * Creates an empty <code>FEvent</code> object.
	 */
	public FEvent()
	{
		super();
	}

	// >>>> Methods (public) --------------------------

	public final long getEventTimestamp()
	{
		return mEventTimestamp;
	}

	public final void setEventTimestamp(long pEventTimestamp)
	{
		mEventTimestamp = pEventTimestamp;
	}

	public final EEventType getType()
	{
		return mType;
	}

	public final void setType(EEventType pType)
	{
		mType = pType;
	}

	public final String getSubType()
	{
		return mSubType;
	}

	public final void setSubType(String pSubType)
	{
		mSubType = pSubType;
	}

	public final String getMessage()
	{
		return mMessage;
	}

	public final void setMessage(String pMessage)
	{
		mMessage = pMessage;
	}

	public String toString()
	{
		StringBuilder tStringBuilder = new StringBuilder();

		tStringBuilder.append("Event data:\n");
		tStringBuilder.append("  Eventtype: ");
		tStringBuilder.append(mType.toString());
		tStringBuilder.append(", Subtype: ");
		tStringBuilder.append(mSubType);
		tStringBuilder.append("\n");
		tStringBuilder.append("  Text: ");
		tStringBuilder.append(mMessage);
		tStringBuilder.append("\n");
		tStringBuilder.append("  EventTime: ");
		// new Date(long) reads the timestamp as milliseconds since the epoch. It is formatted in
		// the JVM's default time zone, so the default 0 prints as the epoch instant in that zone.
		tStringBuilder.append(
			DateFormat.getDateTimeInstance(
				DateFormat.MEDIUM,
				DateFormat.MEDIUM,
				Locale.GERMANY
			).format(
				new Date(
					mEventTimestamp
				)
			)
		);
		tStringBuilder.append("\n");

		return tStringBuilder.toString();
	}

} // class FEvent
