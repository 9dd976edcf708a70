package de.jallefen.module.deviceserver.resources.data;

/**
 * Represents a data packet of a given resource.
 */
public class FResourceDataPacket {

    /**
     * Like the CRC, retries, times and tags, this is left unset by the constructor and must be
     * filled in by its setter.
     */
    private byte mId;
    private int mCrc;
    private int mRetries;
    private long mSentTime;
    private long mTimeout;

    private String mStartTag;
    private String mEndTag;

    private int mRelativeStartPos;
    private int mAbsoluteStartPos;
    private int mLength;
    private FResourceData mData;

    /**
     * Creates a new instance of type <code>FResourceDataPacket</code>.
     * 
     * @param pData
     *            The <code>FResourceData</code> to be used.
     * @param pRelativeStartPos
     *            The relative starting position of the packet.
     * @param pAbsoluteStartPos
     *            The absolute starting position of the packet.
     * @param pLength
     *            The length of the packet.
     */
    public FResourceDataPacket(FResourceData pData, int pRelativeStartPos,
            int pAbsoluteStartPos, int pLength) {
        mData = pData;
        mRelativeStartPos = pRelativeStartPos;
        mAbsoluteStartPos = pAbsoluteStartPos;
        mLength = pLength;
    }

    public final byte getId() {
        return mId;
    }

    public final void setId(byte pId) {
        this.mId = pId;
    }

    public final int getCrc() {
        return mCrc;
    }

    public final void setCrc(int pCrc) {
        this.mCrc = pCrc;
    }

    public final FResourceData getResourceData() {
        return mData;
    }

    public final int getRetries() {
        return mRetries;
    }

    public final void setRetries(int pRetries) {
        this.mRetries = pRetries;
    }

    public final String getStartTag() {
        return mStartTag;
    }

    public final void setStartTag(String pStartTag) {
        mStartTag = pStartTag;
    }

    public final String getEndTag() {
        return mEndTag;
    }

    public final void setEndTag(String pEndTag) {
        mEndTag = pEndTag;
    }

    public final long getSentTime() {
        return mSentTime;
    }

    public final void setSentTime(long pSentTime) {
        mSentTime = pSentTime;
    }

    public final long getTimeout() {
        return mTimeout;
    }

    public final void setTimeout(long pTimeout) {
        mTimeout = pTimeout;
    }

    /**
     * The positions and the length are set only in the constructor.
     */
    public synchronized int getRelativeStartPos() {
        return mRelativeStartPos;
    }

    public synchronized int getAbsoluteStartPos() {
        return mAbsoluteStartPos;
    }

    public synchronized int getLength() {
        return mLength;
    }

    /**
     * Checks case-insensitively if the given response contains the start and
     * end tags of the packet.
     * 
     * @param pResponse
     *            The response <code>String</code> data to search on.
     * @return <code>true</code> If the response contains the tags of the
     *         packet.
     */
    public final boolean containsTags(String pResponse) {
        // Both tags and the response are upper-cased, so matching ignores case. The end tag only
        // counts if it appears after the start tag. Tags that were never set cause a
        // NullPointerException here.
        String tStart = mStartTag.toUpperCase();
        String tEnd = mEndTag.toUpperCase();
        String tResponse = pResponse.toUpperCase();
        int i = tResponse.indexOf(tStart);
        int j = -1;

        if (i >= 0) {
            i = i + tStart.length();
            j = tResponse.indexOf(tEnd, i);
        }

        return (j >= 0) ? true : false;
    }

    /**
     * Extracts the response data from within the start and end tags.
     * 
     * @param pResponse
     *            The response <code>String</code> data to search on.
     * @return The extracted <code>String</code> data or <code>null</code> if
     *         the response does not contain the tags.
     */
    public final String extractResponse(String pResponse) {
        // These positions come from the upper-cased copy, but they are applied to the original
        // response so its case is kept.
        String tStart = mStartTag.toUpperCase();
        String tEnd = mEndTag.toUpperCase();
        String tResponse = pResponse.toUpperCase();
        int i = tResponse.indexOf(tStart);
        int j = -1;

        if (i >= 0) {
            i = i + tStart.length();
            j = tResponse.indexOf(tEnd, i);
        }

        if (j >= 0) {
            // With start tag "<d>", end tag "</d>" and response "x<D>Ab</D>", this returns "Ab".
            return pResponse.substring(i, j);
        } else {
            return null;
        }
    }
}
