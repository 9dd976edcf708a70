package de.jallefen.com;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Sits between two links. Data received on the up link goes out on the down link, and data
 * received on the down link goes out on the up link, after observing and filtering.
 */
public class FFilter {

    private final FLink mDownLink;
    private final FLink mUpLink;
    
    FLogger mLogger = FLoggerFactory.getLogger(getClass());

    /** marks upstream or downstream if they are just seen, no payload is modified
     */
    private boolean mDoNotTouch;
    
    /** create new Filter instance with an internal set of FLinks which
     * can be initialized with new instances
     */
    public FFilter() {
        mUpLink = new FLink();
        mDownLink = new FLink();

        mUpLink.addConsumer(new FDataConsumer() {

            public void consume(IoBuffer pInput) throws IOException {
                // Observers see a read-only view, so they cannot change the payload before it is
                // filtered.
                observeDownStream(pInput.asReadOnlyBuffer());
                // In do-not-touch mode, filterDownstream is bypassed and the input is forwarded
                // unchanged.
                if (mDoNotTouch) {
                    mDownLink.send(pInput);
                } else {
                    mDownLink.send(filterDownstream(pInput));
                }
            }
        });

        mDownLink.addConsumer(new FDataConsumer() {

            public void consume(IoBuffer pInput) throws IOException {
                observeUpStream(pInput.asReadOnlyBuffer());
                if (mDoNotTouch) {
                    mUpLink.send(pInput);
                } else {
                    mUpLink.send(filterUpstream(pInput));
                }
            }
        });

        mUpLink.setFilter(this);
        mDownLink.setFilter(this);
    }

    
    /**
     * Returns the partner of a link owned by this filter; any other link is rejected.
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
    
    /** can be overwritten, to modify or discard incoming floats in the elsewhere specified/defined stream */
    public IoBuffer filterUpstream(IoBuffer pInput) {
        // By default the buffer passes through unchanged.
        return pInput;
    }
    
    /** can be overwritten, to modify or discard incoming floats in the elsewhere specified/defined stream */
    public IoBuffer filterDownstream(IoBuffer pInput)
    {
        return pInput;
    }
    
    /** can be overwritten, to observe floats in the elsewhere specified/defined stream */
    public void observeUpStream(IoBuffer pInput) {}
    
    /** can be overwritten, to observe floats in the elsewhere specified/defined stream */
    public void observeDownStream(IoBuffer pInput) {}
    
    /** allows to insert data upstream without bothering if modified or observed from here must be modified
     * before ...
     */
    public final void insertUpstream(IoBuffer pInput) throws IOException {
        // Observers may not inject data. In do-not-touch mode, inserted data is silently dropped
        // rather than sent.
        if (this instanceof FObserver) {
            throw new IllegalStateException();
        }
        
        if (!mDoNotTouch) {
            mUpLink.send(pInput);
        }
    }

    public final void insertUpstream(byte[] pBytes) throws IOException {
        if (this instanceof FObserver) {
            throw new IllegalStateException();
        }
        
        if (!mDoNotTouch) {
            mUpLink.send(pBytes);
        }
    }
    
    /** allows to insert data downstream without bothering if modified or observed from here must be modified
     * before ...
     */
    public final void insertDownstream(IoBuffer pInput) throws IOException {
        if (this instanceof FObserver) {
            throw new IllegalStateException();
        }
        
        if (!mDoNotTouch) {
            mDownLink.send(pInput);
        }
    }

    public final void insertDownstream(byte[] pBytes) throws IOException {
        if (this instanceof FObserver) {
            throw new IllegalStateException();
        }
        
        if (!mDoNotTouch) {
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
    
    /**
     * Only allowed while cleared, so setting it twice throws.
     */
    protected void setDoNotTouch() {
        if(!canSetDoNotTouch()) {
            throw new IllegalStateException();
        }
        mDoNotTouch = true;
    }
    
    /**
     * Only allowed while set, so clearing it twice throws.
     */
    protected void unsetDoNotTouch() {
        if (!mDoNotTouch) {
            throw new IllegalStateException();
        }
        mDoNotTouch = false;
    }
}
