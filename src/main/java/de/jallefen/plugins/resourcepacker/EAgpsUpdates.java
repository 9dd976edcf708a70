package de.jallefen.plugins.resourcepacker;

/**
 * Enumeration-type that contains all values that are available for the
 * Differential Almanac Corrections update option.
 * 
 */
public enum EAgpsUpdates {

	/**
	 * Declaration order sets the order of valuesAsString(). The first argument is the day string
	 * returned by getDay(), and the second is the caption.
	 */
	ONE_DAY("1", "1 day Differential Almanac Corrections"), TWO_DAYS("2",
			"2 days Differential Almanac Corrections"), THREE_DAYS("3",
			"3 days Differential Almanac Corrections"), FIVE_DAYS("5",
			"5 days Differential Almanac Corrections"), SEVEN_DAYS("7",
			"7 days Differential Almanac Corrections"), TEN_DAYS("10",
			"10 days Differential Almanac Corrections"), FOURTEEN_DAYS("14",
			"14 days Differential Almanac Corrections");

	private final String mDays;
	private final String mDayValues;

	EAgpsUpdates(final String pDay, final String pDayVal) {
		this.mDays = pDay;
		this.mDayValues = pDayVal;
	}

	/**
	 * Returns an array with the Differential Almanac Corrections update options
	 * as Strings.
	 * 
	 * @return String-array of all update options
	 */
	public static String[] valuesAsString() {
		// Index i equals the ordinal, so a caption's position in the result maps back to
		// values()[i].
		final String[] tValues = new String[EAgpsUpdates.values().length];
		for (int i = 0; i < EAgpsUpdates.values().length; i++) {
			tValues[i] = EAgpsUpdates.values()[i].getDayValue();
		}
		return tValues;
	}

	/**
	 * Returns this update's day value.
	 * 
	 * @return The update's day value
	 */
	public String getDay() {
		return this.mDays;
	}

	/**
	 * Returns this update's caption.
	 * 
	 * @return The update's caption
	 */
	public String getDayValue() {
		return this.mDayValues;
	}

}
