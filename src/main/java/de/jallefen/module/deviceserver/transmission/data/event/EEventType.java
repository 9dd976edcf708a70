package de.jallefen.module.deviceserver.transmission.data.event;

/**
 * The ids in the constructor and the switch in getEventType must be kept in sync when a constant
 * is added.
 */
public enum EEventType 
{
	/**
	 * Event with no type specified.
	 */
	NONE(1, 1, ".none"),
	/**
	 * Event with type ALARM
	 */
	ALARM(2, 1, ".alarm"),
	/**
	 * Event with type EVENT
	 */
	EVENT(3, 1, ".event"),
	/**
	 * Event with type INFO, an information for the customer.
	 */
	INFO(4, 1, ".info"),
	/**
	 * Event with type WARNING not so serious but something to watch.
	 */
	WARNING(5, 1, ".warning"),
	/**
	 * Event with type CRITICAL serious, something bad has to be communicated quickly.
	 */
	CRITICAL(6, 1, ".critical"),
	/**
	 * Event with an unknown type id.
	 */
	UNKNOWN(255, 1, ".unknown"),
	;
	
	private int mId = 0;
	private int mLevel = 0;
	private String mHeader = null;
	
	/**
	 * Returns an EventType according to eventid. 
	 * @param pId
	 * @return The EventType of the given id. If no EventType is matching <br/>
	 * it returns {@link #UNKNOWN}<br/>
	 */
	public static EEventType getEventType(int pId)
	{
		// Ids 1 to 6 map directly; any other id, 255 included, falls through to UNKNOWN.
		switch(pId)
		{
		case 1:
			return NONE;
		case 2:
			return ALARM;
		case 3:
			return EVENT;
		case 4:
			return INFO;
		case 5:
			return WARNING;
		case 6:
			return CRITICAL;
		default:
			return UNKNOWN;
		}
	}
	
	/**
	 * Leaves out NONE, EVENT and UNKNOWN. A new array is returned on each call.
	 */
	public static EEventType[] getHeaderEvents()
	{
		return new EEventType[] {ALARM, INFO, WARNING, CRITICAL};
	}
	
	EEventType(int pId, int pLevel, String pHeader)
	{
		mId = pId;
		mLevel = pLevel;
		mHeader = pHeader;
	}
	public int getId() {
		return mId;
	}
	public int getLevel() {
		return mLevel;
	}

	public String getHeader() {
		return mHeader;
	}
}
