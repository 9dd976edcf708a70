/*
 * Persists one device event in the events table and makes it available to Gson through the Expose
 * and SerializedName annotations. It adds event time, type, subtype and message to the
 * transmission id and IMEI inherited from the base class. The static constants give each field its
 * column name, and for type, subtype and message the same constant is also the JSON name, so
 * renaming one changes both. toString renders a multi-line summary.
 */
package de.jallefen.module.deviceserver.transmission.data.event;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.module.deviceserver.transmission.data.FTransmissionData;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class containing data information of an event.
 */
@AMappable(FieldMode = EFieldMode.FULL)
@APersistable(Table = FEvent.EVENT_TABLE)
public class FEvent 
extends FTransmissionData
implements IEvent
{
	public static final String EVENT_TABLE = "events";
	public static final String EVENT_FIELD_EVENTTIME = "eventtime";
	public static final String EVENT_FIELD_TYPE = "type";
	public static final String EVENT_FIELD_SUBTYPE = "subtype";
	public static final String EVENT_FIELD_MESSAGE = "message";
	
	/**
	 * Milliseconds since the epoch, because toString passes it straight to new Date. The default 0
	 * prints as the epoch start. It is stored in column eventtime but serialized as
	 * eventtimestamp.
	 */
	@APersistableField(Column = FEvent.EVENT_FIELD_EVENTTIME)
	@Expose
	@SerializedName("eventtimestamp")
	private long mEventTimestamp = 0L;
	/**
	 * Starts as NONE rather than null. toString calls mType.toString(), so after setType(null)
	 * toString throws a NullPointerException.
	 */
	@APersistableField(Column = FEvent.EVENT_FIELD_TYPE)
	@Expose
	@SerializedName(FEvent.EVENT_FIELD_TYPE)
	private EEventType mType = EEventType.NONE;
	/**
	 * Subtype and message may stay null, and StringBuilder then appends the text null.
	 */
	@APersistableField(Column = FEvent.EVENT_FIELD_SUBTYPE)
	@Expose
	@SerializedName(FEvent.EVENT_FIELD_SUBTYPE)
	private String mSubType = null;
	@APersistableField(Column = FEvent.EVENT_FIELD_MESSAGE)
	@Expose
	@SerializedName(FEvent.EVENT_FIELD_MESSAGE)
	private String mMessage = null;
	
	public final long getEventTimestamp() {
		return mEventTimestamp;
	}
	public final void setEventTimestamp(long pEventTimestamp) {
		mEventTimestamp = pEventTimestamp;
	}
	public final EEventType getType() {
		return mType;
	}
	public final void setType(EEventType pType) {
		mType = pType;
	}
	public final String getSubType() {
		return mSubType;
	}
	public final void setSubType(String pSubType) {
		mSubType = pSubType;
	}
	public final String getMessage() {
		return mMessage;
	}
	public final void setMessage(String pMessage) {
		mMessage = pMessage;
	}

	/**
	 * Builds four lines: a header, type and subtype, message text, and the event time formatted
	 * with a German medium date-time pattern in the JVM's default time zone.
	 */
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
		tStringBuilder.append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.GERMANY).format(new Date(mEventTimestamp)));
		tStringBuilder.append("\n");
		
		return tStringBuilder.toString();
	}
}
