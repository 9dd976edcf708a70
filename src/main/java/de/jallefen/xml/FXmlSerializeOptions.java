package de.jallefen.xml;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides options, that can be passed to serialize method of IXmlDocument.
 */
public class FXmlSerializeOptions {

	/**
	 * The values are passed on unchanged as transformer output properties, so they take "yes" or
	 * "no".
	 */
	public static final String INDENT = "INDENT";
	public static final String OMIT_XML_DECLARATION = "OMIT_XML_DECLARATION";

	private Map<String, String> mOptions = new HashMap<String, String>();

	/**
	 * Does this set of options has an entry for the given pOption?
	 *
	 * @param pOption
	 * @return
	 */
	public boolean hasOption(final String pOption) {
		// A null or empty key throws IllegalArgumentException.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(pOption));
		return mOptions.containsKey(pOption);
	}

	/**
	 * Returns a String option or <code>null</code> if unknown
	 *
	 * @param pOption
	 * @return
	 */
	public String getOption(final String pOption) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(pOption));
		return mOptions.get(pOption);
	}

	public Map<String, String> getOptions() {
		// Returns the live map. Entries put through it skip the non-empty checks of setOption.
		return mOptions;
	}

	private FXmlSerializeOptions() {
	}

	/**
	 * Factory method to create a new set of empty options
	 *
	 * @return
	 */
	public static final FXmlSerializeOptions create() {
		return new FXmlSerializeOptions();
	}

	/**
	 * Creates or overwrites a String option
	 *
	 * @param pOption
	 * @param pValue
	 * @return
	 */
	public FXmlSerializeOptions setOption(final String pOption, final String pValue) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(pOption));
		// Null or empty values are rejected, so an option can be cleared only with removeOption.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(pValue));
		mOptions.put(pOption, pValue);
		return this;
	}

	public void removeOption(final String pOption) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(pOption));
		mOptions.remove(pOption);
	}

}
