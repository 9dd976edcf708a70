/*
 * Endpoint of a two-way data graph. send delivers a buffer to every attached link, each of which
 * passes it to its own consumers, and sendEvent does the same for event consumers. Attachment is
 * always mutual, and a link owned by a filter can reach that filter's other link, so checks walk
 * the whole chain across filters. canAttach enforces three rules before attach: no cycle through
 * filters, exclusive attachment limiting a chain to one partner, and only-sender state. Once
 * only-sender state is set, the links reached from that link accept data only through it, and
 * every filter it crosses is frozen.
 */
package de.jallefen.com;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;

public class FLink {

	/**
	 * Filter that owns this link, set by FFilter; null for a plain endpoint.
	 */
	private FFilter mFilter;

	/* Explicitly requested exclusive attachment */
	private boolean mExclusiveAttachment;
	
	/* If set, only data sent by this link is received */
	private FLink mOnlySender;
	
	/* True if this link was made the only sender towards its attached links */
	private boolean mIsOnlySender;
	
	private final List<FLink> mAttachedLinks;
	private final List<FDataConsumer> mConsumers;
	private final List<FEventConsumer> mEventConsumers;
	/**
	 * Links recorded as blocked from sending to this one, kept free of duplicates by blockSending
	 * and unblockSending.
	 */
	private final List<FLink> mBlockedSender = new ArrayList<>();
	
	private String mCaption = "";
	
	public FLink() {
		mExclusiveAttachment = false;
		mFilter = null;
		mAttachedLinks = new ArrayList<>();
		mConsumers = new ArrayList<>();
		mEventConsumers = new ArrayList<>();
	}
	
	public FLink(FDataConsumer pConsumer) {
		this();
		addConsumer(pConsumer);
	}
	
	void setFilter(FFilter pFilter) {
		mFilter = pFilter;
	}
	
	public void setCaption(String pCaption) {
		if (pCaption == null || pCaption.trim().equals("")) {
			mCaption = "";
		} else {
			mCaption = pCaption;
		}
	}
	
	public String getCaption() {
		return mCaption;
	}
	
	/**
	 * The wrapped buffer shares the caller's array.
	 */
	public void send(byte[] pBytes) throws IOException {
		IoBuffer tBuffer = IoBuffer.wrap(pBytes);
		send(tBuffer);
	}

	public void send(byte[] pBytes, int pOffset, int pLength) throws IOException {
		byte[] tBytes = new byte[pLength];
		System.arraycopy(pBytes, pOffset, tBytes, 0, pLength);
		send(tBytes);
	}
	
	/**
	 * Works on a copy of the list, so consumers may attach or detach during delivery. Each target
	 * link gets its own duplicate, but the consumers of that link share it, so a consumer that
	 * reads moves the position the next one sees.
	 */
	public void send(IoBuffer pBuffer) throws IOException {
		FLink[] tLinks = mAttachedLinks.toArray(new FLink[mAttachedLinks.size()]);
		for(FLink tLink : tLinks) {
			// A target bound to an only sender accepts data from that sender alone.
			if(tLink.mOnlySender == null || tLink.mOnlySender == this) {
				tLink.receive(pBuffer.duplicate());
			} 
		}
	}

	private void receive(IoBuffer pBuffer) throws IOException {
		FDataConsumer[] tConsumers = mConsumers.toArray(new FDataConsumer[mConsumers.size()]);
		for(FDataConsumer tConsumer : tConsumers) {
			tConsumer.consume(pBuffer);
		}
	}
	
	public void sendEvent(Object pEvent) {
		FLink[] tLinks = mAttachedLinks.toArray(new FLink[mAttachedLinks.size()]);
		for(FLink tLink : tLinks) {
			tLink.receiveEvent(pEvent);
		}
	}
	
	private void receiveEvent(Object pEvent) {
		FEventConsumer[] tConsumers = mEventConsumers.toArray(
				new FEventConsumer[mEventConsumers.size()]);
		for (FEventConsumer tConsumer : tConsumers) {
			tConsumer.consumeEvent(pEvent);
		}
	}
	
	/**
	 * Attaching an already attached link counts as allowed. An only sender on either side requires
	 * the other side to accept being bound to it. If either chain needs exclusive attachment, both
	 * links must be unattached and the other chain must allow a single partner.
	 */
	public boolean canAttach(FLink pOther) {
		if (mAttachedLinks.contains(pOther)) {
			/* We are already attached. */
			return true;
		}
		if(willCauseCycle(pOther)) {
			return false;
		}
		if (mOnlySender != null && ! pOther.canBlockSending(this)) {
			return false;
		}
		if (pOther.mOnlySender != null && ! canBlockSending(pOther)) {
			return false;
		}
		if (mIsOnlySender && ! pOther.canMakeOnlySender(this)) {
			return false;
		}
		if (pOther.mIsOnlySender && ! canMakeOnlySender(pOther)) {
			return false;
		}
		if (needsExclusiveAttachment(null)) {
			return mAttachedLinks.size() == 0 &&
					pOther.mAttachedLinks.size() == 0 &&
					pOther.canHaveExclusiveAttachment(null);
		} else if (pOther.needsExclusiveAttachment(null)) {
			return mAttachedLinks.size() == 0 &&
					pOther.mAttachedLinks.size() == 0 &&
					canHaveExclusiveAttachment(null);
		}
		return true;
	}

	/**
	 * Both lists are updated before only-sender state spreads, because makeOnlySender requires the
	 * new partner to be in the list already. Throws IllegalStateException when canAttach refuses.
	 */
	public void attach(FLink pOther) {
		if (mAttachedLinks.contains(pOther)) {
			/* We are already attached. */
			return;
		}
		if(!canAttach(pOther)) {
			throw new IllegalStateException();
		}
		
		mAttachedLinks.add(pOther);
		pOther.mAttachedLinks.add(this);
		
		if(mOnlySender != null) {
			pOther.blockSending(this);
		}
		
		if(pOther.mOnlySender != null) {
			blockSending(pOther);
		}
		
		if(mIsOnlySender) {
			pOther.makeOnlySender(this);
		}
		
		if(pOther.mIsOnlySender) {
			makeOnlySender(pOther);
		}
	}

	/**
	 * Only-sender bindings are undone while both lists still hold the partner, since
	 * unsetOnlySender walks them. Detaching a link that is not attached does nothing.
	 */
	public void detach(FLink pOther) {
		if (mAttachedLinks.contains(pOther)) {
			
			if(mOnlySender == pOther) {
				unsetOnlySender(pOther);
			}
			
			if(pOther.mOnlySender == this) {
				pOther.unsetOnlySender(this);
			}
			
			unblockSending(pOther);
			pOther.unblockSending(this);
			
			mAttachedLinks.remove(pOther);
			pOther.mAttachedLinks.remove(this);
		}
	}
	
	/* With exclusive attachment at most one link may be attached along 
	 * the chain, including the links reached through filters. */
	public boolean canSetExclusiveAttachment() {
		return canHaveExclusiveAttachment(null);
	}
	
	/**
	 * Clearing the flag is always allowed, while setting it throws IllegalStateException when some
	 * link on the chain already has more than one partner.
	 */
	public void setExclusiveAttachment(boolean pExclusive) {
		if(pExclusive == mExclusiveAttachment) {
			return;
		}
		if(pExclusive && ! canSetExclusiveAttachment()) {
			throw new IllegalStateException();
		}
		mExclusiveAttachment = pExclusive;
	}
	
	public boolean hasExclusiveAttachment() {
		return mExclusiveAttachment;
	}
	
	/* It is also okay here if we have no filter attached yet. */
	private boolean canHaveExclusiveAttachment(FLink pSkip) {
		int tAttSize = mAttachedLinks.size();
		if(tAttSize > 1) {
			return false;
		}
		if(tAttSize == 1) {
			FLink tOther = mAttachedLinks.get(0);
			if (tOther != pSkip &&
				! tOther.canHaveExclusiveAttachment(this)) {
				return false;
			}
		}
		if(mFilter != null ) {
			FLink tOther = mFilter.getOtherLink(this);
			if (tOther != pSkip &&
				! tOther.canHaveExclusiveAttachment(this)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * True if this link, or any link reached across a filter or through a link with exactly one
	 * attachment, has the exclusive flag set.
	 */
	private boolean needsExclusiveAttachment(FLink pSkip) {
		if (mExclusiveAttachment) {
			return true;
		}
		if(mAttachedLinks.size() == 1) {
			FLink tOther = mAttachedLinks.get(0);
			if (tOther != pSkip &&
				tOther.needsExclusiveAttachment(this)) {
				return true;
			}
		}
		if(mFilter != null ) {
			FLink tOther = mFilter.getOtherLink(this);
			if (tOther != pSkip &&
				tOther.needsExclusiveAttachment(this)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Crosses this link's filter to its other end and recursively follows every link attached
	 * there. Reaching pPoison as a filter's other end means that attaching it would close a loop,
	 * and a link without a filter ends the walk.
	 */
	private boolean willCauseCycle(FLink pPoison) {
		if (mFilter != null) {
			FLink tOther = mFilter.getOtherLink(this);
			if (tOther == pPoison) {
				return true;
			}
			for(FLink tOtherLink : tOther.mAttachedLinks) {
				if(tOtherLink.willCauseCycle(pPoison)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean isAttached() {
		return mAttachedLinks.size() > 0;
	}

	public boolean isAttached(FLink pLink) {
		return mAttachedLinks.contains(pLink);
	}
	
	public void addConsumer(FDataConsumer pConsumer) {
		mConsumers.add(pConsumer);
	}

	public void removeConsumer(FDataConsumer pConsumer) {
		mConsumers.remove(pConsumer);
	}

	public void addEventConsumer(FEventConsumer pConsumer) {
		mEventConsumers.add(pConsumer);
	}

	public void removeEventConsumer(FEventConsumer pConsumer) {
		mEventConsumers.remove(pConsumer);
	}	
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<FLink> getAttachedLinks() {
		return mAttachedLinks;
	}

	/**
	 * detach removes the link at index 0 each time, so the loop ends once the list is empty.
	 */
	public void detachAll() {
		while(mAttachedLinks.size() > 0) {
			detach(mAttachedLinks.get(0));
		}
	}
	
	/**
	 * True if some up link is in some down link's attached list; null lists give false and null
	 * entries are skipped. Attachment is mutual, so the check holds from either side.
	 */
	public static boolean areConnected(
		ArrayList<FLink> pUpLinks,
		ArrayList<FLink> pDownLinks) {
		
		if (pUpLinks == null || pDownLinks == null) {
			return false;
		}

		FLink[] tUpLinks = pUpLinks.toArray(
				new FLink[pUpLinks.size()]);
		FLink[] tDownLinks = pDownLinks.toArray(
				new FLink[pDownLinks.size()]);
		/*
		 * Test whether any of the up links is attached to one of 
		 * the down links.
		 */
		for (FLink tUpLink : tUpLinks) {
			if (tUpLink != null) {
				for (FLink tDownLink : tDownLinks) {
					if (tDownLink != null) {
						List<FLink> tLinks = tDownLink.getAttachedLinks();
						if (tLinks != null && tLinks.contains(tUpLink)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public static boolean areConnected(FLink pUpLink, List<FLink> pDownLinks) {
		
		if (pUpLink == null || pDownLinks == null) {
			return false;
		}

		FLink[] tDownLinks = pDownLinks.toArray(
				new FLink[pDownLinks.size()]);
		
		for (FLink tDownLink : tDownLinks) {
			if (tDownLink != null) {
				List<FLink> tLinks = tDownLink.getAttachedLinks();
				if (tLinks != null && tLinks.contains(pUpLink)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * False if this link is already an only sender, or if any attached link cannot be bound to it.
	 */
	public boolean canMakeOnlySender() {
		if (mIsOnlySender) {
			return false;
		}
		for (FLink tOther : mAttachedLinks) {
			if (! tOther.canMakeOnlySender(this)) {
				return false;
			}
		}
		return true;
	}
	
	public void makeOnlySender() {
		if (! canMakeOnlySender()) {
			throw new IllegalStateException();
		}
		mIsOnlySender = true;
		for (FLink tOther : mAttachedLinks) {
			tOther.makeOnlySender(this);
		}
	}

	public void unsetOnlySender() {
		if(!mIsOnlySender) {
			throw new IllegalStateException();
		}
		for(FLink tOther : mAttachedLinks) {
			tOther.unsetOnlySender(this);
		}
		mIsOnlySender = false;
	}
	
	/**
	 * Requires that this link has no only sender yet, is attached to pOnlySender and has no frozen
	 * filter. Across the filter, each link attached to the other end must in turn accept that end
	 * as its only sender.
	 */
	private boolean canMakeOnlySender(FLink pOnlySender) {
		if (mOnlySender != null) {
			return false;
		}
		boolean found = false;
		for (FLink tAttached : mAttachedLinks) {
			if (tAttached == pOnlySender) {
				found = true;
				continue;
			}
			if(! tAttached.canBlockSending(this)) {
				return false;
			}
		}
		if (! found) {
			/* The only sender must be attached to this link */
			return false;
		}
		if (mFilter != null) {
			if ( ! mFilter.canSetDoNotTouch()) {
				return false;
			}
			FLink tOtherEnd = mFilter.getOtherLink(this);
			for (FLink tAttachedOther : tOtherEnd.mAttachedLinks) {
				if (! tAttachedOther.canMakeOnlySender(tOtherEnd)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Binds this link to pOnlySender, blocks its other partners, freezes the filter and repeats
	 * the binding beyond it. Example: sender S is attached to filter up link U, whose down link D
	 * has partner X. Afterwards U hears only S and X hears only D, so data from S crosses the
	 * filter unfiltered.
	 */
	private void makeOnlySender(FLink pOnlySender) {

		if (! canMakeOnlySender(pOnlySender)) {
			throw new IllegalStateException();
		}

		mOnlySender = pOnlySender;
		for (FLink tAttached : mAttachedLinks) {
			if (tAttached != pOnlySender) {
				tAttached.blockSending(this);
			}
		}
		if (mFilter != null) {
			mFilter.setDoNotTouch();
			FLink tOtherEnd = mFilter.getOtherLink(this);
			for (FLink tAttachedOther : tOtherEnd.mAttachedLinks) {
				tAttachedOther.makeOnlySender(tOtherEnd);
			}
		}
	}

	/**
	 * Undoes makeOnlySender in reverse order: the far side is released, then the filter is
	 * unfrozen, then the other partners are unblocked. Throws IllegalStateException if pOnlySender
	 * is not the current only sender.
	 */
	private void unsetOnlySender(FLink pOnlySender) {
		if (mOnlySender != pOnlySender) {
			throw new IllegalStateException();
		}
		if (mFilter != null) {
			FLink tOtherEnd = mFilter.getOtherLink(this);
			for (FLink tAttachedOther : tOtherEnd.mAttachedLinks) {
				tAttachedOther.unsetOnlySender(tOtherEnd);
			}
			mFilter.unsetDoNotTouch();
		}
		for (FLink tAttached : mAttachedLinks) {
			if (tAttached != pOnlySender) {
				tAttached.unblockSending(this);
			}
		}
		mOnlySender = null;
	}
	
	private boolean canBlockSending(FLink pTo) {
		return true;
	}
	
	/**
	 * Adding an already blocked link does nothing, and null is ignored.
	 */
	private void blockSending(FLink pTo) {
		if(pTo == null || mBlockedSender.contains(pTo)) {
			return;
		}
		mBlockedSender.add(pTo);
	}

	private void unblockSending(FLink pTo) {
		if(pTo == null || ! mBlockedSender.contains(pTo)) {
			return;
		}
		mBlockedSender.remove(pTo);
	}

}
