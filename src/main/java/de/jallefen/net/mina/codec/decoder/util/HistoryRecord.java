/*
 * Mutable holder for one history record's GPS state: satellite count and fix, speed, heading,
 * per-axis X/Y/Z signs, absolute and difference positions, absolute and difference times, and a
 * user message. Access is through plain setters and getters. The absolute positions and the
 * absolute time also have increment methods that add to the stored value instead of replacing it.
 */
package de.jallefen.net.mina.codec.decoder.util;

public class HistoryRecord {

	private long mSatCount;

	private boolean mSatFix;

	private double mSpeed;

	private double mHeading;

	private long mSignX;

	private long mSignY;

	private long mSignZ;

	private long mPosAbsX;

	private long mPosAbsY;

	private long mPosAbsZ;

	private long mPosDifX;

	private long mPosDifY;

	private long mPosDifZ;

	private long mTimeAbs;

	private long mTimeDif;

	/**
	 * This is the only reference field; it starts null and changes only through setUserMessage.
	 */
	private String mUserMessage;

	public HistoryRecord() {
		// Going through reset makes a new record start from the same zero state as a reset one.
		reset();
	}

	/**
	 * Zeroes every numeric field and clears the fix flag, but leaves the user message as it is, so
	 * that value survives a reset.
	 */
	public final void reset() {

		mSatCount = 0;
		mSatFix = false;
		mSpeed = 0;
		mHeading = 0;
		mSignX = 0;
		mSignY = 0;
		mSignZ = 0;
		mPosAbsX = 0;
		mPosAbsY = 0;
		mPosAbsZ = 0;
		mPosDifX = 0;
		mPosDifY = 0;
		mPosDifZ = 0;
		mTimeAbs = 0;
		mTimeDif = 0;
	}

	public final void setSatCount(long pSatCount) {
		mSatCount = pSatCount;
	}

	public final long getSatCount() {
		return mSatCount;
	}

	public final void setSatFix(boolean pFix) {
		mSatFix = pFix;
	}

	public final boolean getSatFix() {
		return mSatFix;
	}

	public final void setSpeed(double pSpeed) {
		mSpeed = pSpeed;
	}

	public final double getSpeed() {
		return mSpeed;
	}

	public final void setHeading(double pHeading) {
		mHeading = pHeading;
	}

	public final double getHeading() {
		return mHeading;
	}

	public final void setSignX(long pSign) {
		mSignX = pSign;
	}

	public final long getSignX() {
		return mSignX;
	}

	public final void setSignY(long pSign) {
		mSignY = pSign;
	}

	public final long getSignY() {
		return mSignY;
	}

	public final void setSignZ(long pSign) {
		mSignZ = pSign;
	}

	public final long getSignZ() {
		return mSignZ;
	}

	public final void setPosAbsX(long pPos) {
		mPosAbsX = pPos;
	}

	public final long getPosAbsX() {
		return mPosAbsX;
	}

	/**
	 * Adds rather than replaces, e.g. an absolute X of 100 becomes 70 after incPosAbsX(-30); long
	 * addition wraps silently on overflow.
	 */
	public final void incPosAbsX(long pPos) {
		mPosAbsX += pPos;
	}

	public final void setPosAbsY(long pPos) {
		mPosAbsY = pPos;
	}

	public final long getPosAbsY() {
		return mPosAbsY;
	}

	public final void incPosAbsY(long pPos) {
		mPosAbsY += pPos;
	}

	public final void setPosAbsZ(long pPos) {
		mPosAbsZ = pPos;
	}

	public final long getPosAbsZ() {
		return mPosAbsZ;
	}

	public final void incPosAbsZ(long pPos) {
		mPosAbsZ += pPos;
	}

	public final void setPosDifX(long pPos) {
		mPosDifX = pPos;
	}

	public final long getPosDifX() {
		return mPosDifX;
	}

	public final void setPosDifY(long pPos) {
		mPosDifY = pPos;
	}

	public final long getPosDifY() {
		return mPosDifY;
	}

	public final void setPosDifZ(long pPos) {
		mPosDifZ = pPos;
	}

	public final long getPosDifZ() {
		return mPosDifZ;
	}

	public final void setTimeAbs(long pTime) {
		mTimeAbs = pTime;
	}

	public final long getTimeAbs() {
		return mTimeAbs;
	}

	/**
	 * Uses the same accumulating rule for the absolute time.
	 */
	public final void incTimeAbs(long pTime) {
		mTimeAbs += pTime;
	}

	public final void setTimeDif(long pTime) {
		mTimeDif = pTime;
	}

	public final long getTimeDif() {
		return mTimeDif;
	}

	/**
	 * Returns the value stored by setUserMessage, which is null until one is set.
	 */
	public String getUserText() {

		return mUserMessage;
	}

	public void setUserMessage(String pUserMessage) {

		mUserMessage = pUserMessage;
	}
}
