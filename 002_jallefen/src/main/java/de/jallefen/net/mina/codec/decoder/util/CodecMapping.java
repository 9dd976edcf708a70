package de.jallefen.net.mina.codec.decoder.util;

import de.jallefen.net.mina.codec.decoder.IDecoder;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * A CodecMapping maps a key pattern to the decoder to use if the pattern matches.
 */
public class CodecMapping implements InitializingBean {

	/**
	 * The no-argument constructor leaves both fields null so Spring can fill them through setters;
	 * afterPropertiesSet rejects a mapping left incomplete.
	 */
	private String mPattern;

	private IDecoder mDecoder;

	/**
	 * Create a new CodecMapping instance.
	 */
	public CodecMapping() {

		mPattern = null;
		mDecoder = null;
	}

	/**
	 * Create a new CodecMapping instance.
	 * 
	 * @param pPattern
	 *            may not be null.
	 * @param pDecoder
	 *            may not be null.
	 * @throws IllegalArgumentException
	 */
	public CodecMapping(String pPattern, IDecoder pDecoder) {

		// Check for invalid data.
		Assert.notNull(pPattern, "Argument 'pattern' may not be null");
		Assert.notNull(pDecoder, "Argument 'decoder' may not be null");

		mPattern = pPattern;
		mDecoder = pDecoder;
	}

	// getter methods of wrapped content data
	public IDecoder getDecoder() {
		return mDecoder;
	}

	public String getPattern() {
		return mPattern;
	}

	// setter methods to assemble the required pattern
	/**
	 * Set a decoder to this CodecMapping. May not be null, else IllegalArgumentException
	 * will be throwed.
	 * 
	 * @param pDecoder
	 *            may not be null.
	 */
	public void setDecoder(IDecoder pDecoder) {
		// Check for invalid data.
		Assert.notNull(pDecoder, "Argument 'decoder' may not be null");

		mDecoder = pDecoder;
	}

	/**
	 * Set a pattern to this CodecMapping. May not be null, else IllegalArgumentException
	 * will be throwed.
	 * 
	 * @param pPattern
	 *            may not be null.
	 */
	public void setName(String pPattern) {

		// Check for invalid data.
		Assert.notNull(pPattern, "Argument 'pattern' may not be null");

		mPattern = pPattern;
	}

	/**
	 * Validate if the CodecMapping has been set properly.
	 * 
	 * @throws Exception
	 */
	@Override
	public void afterPropertiesSet() throws Exception {

		// Spring calls this after the properties are set. A missing pattern or decoder fails here
		// with IllegalArgumentException.
		Assert.notNull(mPattern, "Argument 'pattern' may not be null");
		Assert.notNull(mDecoder, "Argument 'decoder' may not be null");
	}

}
