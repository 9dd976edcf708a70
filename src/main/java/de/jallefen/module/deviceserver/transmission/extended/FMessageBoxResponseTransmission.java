/*
 * Holds the answer to a message box: a numeric response id, the user and the answer text.
 */
package de.jallefen.module.deviceserver.transmission.extended;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

public class FMessageBoxResponseTransmission extends FCommandTransmission {

    /**
     * Zero until set, so a reader cannot tell an unset id from an explicit 0.
     */
    private int    mResponseId = 0;
    /**
     * Both strings are null until their setters run.
     */
    private String mUser       = null;
    private String mAnswer     = null;

    protected FMessageBoxResponseTransmission() {
    }

    public final int getResponseId() {
        return mResponseId;
    }

    public final void setResponseId(int pResponseId) {
        mResponseId = pResponseId;
    }

    public final String getUser() {
        return mUser;
    }

    public final void setUser(String pUser) {
        mUser = pUser;
    }

    public final String getAnswer() {
        return mAnswer;
    }

    public final void setAnswer(String pAnswer) {
        mAnswer = pAnswer;
    }

}
