/*
 * Filter that passes data unchanged in both directions; the final overrides cannot be replaced by
 * subclasses.
 */
package de.jallefen.com;

import org.apache.mina.core.buffer.IoBuffer;

public class FObserver extends FFilter {
	public FObserver() {
	};

	@Override
	public final IoBuffer filterUpstream(IoBuffer pInput) {
		return pInput;
	}

	@Override
	public final IoBuffer filterDownstream(IoBuffer pInput) {
		return pInput;
	}
}
