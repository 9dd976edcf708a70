/*
 * Joins two links and passes data across them. Bytes received on the up link go read-only to
 * observeDownStream, pass through filterDownstream and leave through the down link; bytes received
 * on the down link go the other way through observeUpStream and filterUpstream. Subclasses
 * override these hooks, and the defaults pass data unchanged. While an only-sender chain runs
 * through the filter, both directions skip the filter hooks and the insert methods send nothing.
 */
package de.jallefen.com;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public class FFilter {

	FLogger mLogger = FLoggerFactory.getLogger(getClass());
	
	private final FLink mDownLink;
	private final FLink mUpLink = new FLink();

	/* Set while an only-sender chain passes through this filter: data is
	 * then forwarded unfiltered and nothing can be inserted. */
	private boolean mDoNotTouch;

	public FFilter() {

		mDownLink = new FLink();

		mUpLink.addConsumer(new FDataConsumer() {

			@Override
			public void consume(IoBuffer pInput) throws IOException {
				observeDownStream(pInput.asReadOnlyBuffer());
				if(mDoNotTouch) {
					mDownLink.send(pInput);
				} else {
					mDownLink.send(filterDownstream(pInput));
				}
			}
			
			
		});
		
		mDownLink.addConsumer(new FDataConsumer() {
			
			@Override
			public void consume(IoBuffer pInput) throws IOException {
				observeUpStream(pInput.asReadOnlyBuffer());
				if(mDoNotTouch) {
					mUpLink.send(pInput);
				} else {
					mUpLink.send(filterUpstream(pInput));
				}
			}
		});
		
		// Registering the filter lets each link find its partner through getOtherLink when it
		// checks cycles, exclusive attachment and only-sender chains.
		mUpLink.setFilter(this);
		mDownLink.setFilter(this);

	}

	/**
	 * Throws IllegalArgumentException for a link that belongs to neither side of this filter.
	 */
	FLink getOtherLink(FLink pFirstLink) {
		if (pFirstLink == mDownLink) {
			return mUpLink;
		} else if (pFirstLink == mUpLink) {
			return mDownLink;
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	public IoBuffer filterUpstream(IoBuffer pInput) {
		return pInput;
	}

	public IoBuffer filterDownstream(IoBuffer pInput) {
		return pInput;
	}
	
	public void observeUpStream(IoBuffer pInput) {
	}

	public void observeDownStream(IoBuffer pInput) {
	}

	/**
	 * Observers may not inject data and get IllegalStateException. Otherwise the bytes go to the
	 * links attached to the up link, or are silently dropped while the filter is untouchable.
	 */
	public final void insertUpstream(IoBuffer pInput) throws IOException {
		if(this instanceof FObserver) {
			throw new IllegalStateException();
		}
		if(!mDoNotTouch) { 
			mUpLink.send(pInput);
		}
	}

	public final void insertUpstream(byte[] pBytes) throws IOException {
		if(this instanceof FObserver) {
			throw new IllegalStateException();
		}
		if(!mDoNotTouch) { 
			mUpLink.send(pBytes);
		}
	}

	public final void insertDownstream(IoBuffer pInput) throws IOException {
		if(this instanceof FObserver) {
			throw new IllegalStateException();
		}
		if(!mDoNotTouch) { 
			mDownLink.send(pInput);
		}
	}

	public final void insertDownstream(byte[] pBytes) throws IOException {
		if(this instanceof FObserver) {
			throw new IllegalStateException();
		}
		if(!mDoNotTouch) { 
			mDownLink.send(pBytes);
		}
	}

	public FLink getUpLink() {
		return mUpLink;
	}

	public FLink getDownLink() {
		return mDownLink;
	}

	protected boolean canSetDoNotTouch() {
		return !mDoNotTouch;
	}
	
	/* Called by the links when an only-sender chain passes through 
	 * this filter. */
	protected void setDoNotTouch() {
		if (!canSetDoNotTouch()) {
			throw new IllegalStateException();
		}
		mDoNotTouch = true;
	}

	protected void unsetDoNotTouch() {
		if(!mDoNotTouch) {
			throw new IllegalStateException();
		}
		mDoNotTouch = false;
	}
	
}
