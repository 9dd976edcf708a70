/*
 * Declares the contract for an upload task record: ids, state, retry count, timestamps, progress,
 * messages, packet states and the string bridge for packets. Only getUploadIdAsUUID has a body,
 * and it is built on getUploadId.
 */
package de.jallefen.module.deviceserver.upload.job;

import de.jallefen.entity.persistence.IPersistableEntity;

import java.util.UUID;

import org.springframework.util.StringUtils;

public interface IUploadTask extends IPersistableEntity {

    public void addMessage(String pMessage);

    public boolean isRestartable();

    public int getProgressInPercent();

    public long getTaskId();

    public void setTaskId(long pTaskId);

    public int getJobId();

    public void setJobId(int pJobId);

    /**
     * Returns null when the upload id is null or empty. Otherwise UUID.fromString parses it and
     * throws IllegalArgumentException if the text is not in UUID form.
     */
    public default UUID getUploadIdAsUUID() {
        if (StringUtils.isEmpty(getUploadId())) {
            return null;
        }
        return UUID.fromString(getUploadId());
    }

    public String getUploadId();

    public void setUploadId(String pUploadId);

    public long getImei();

    public void setImei(long pImei);

    public EUploadState getState();

    public void setState(EUploadState pState);

    public int getRetry();

    public void setRetry(int pRetry);

    public boolean isComplete();

    public void setComplete(boolean pComplete);

    public long getCreated();

    public void setCreated(long pCreated);

    public long getStarted();

    public void setStarted(long pStarted);

    public long getFinished();

    public void setFinished(long pFinished);

    public long getLastUpdated();

    public void setLastUpdated(long pLastUpdated);

    public double getProgress();

    public void setProgress(double pProgress);

    public String getMessage();

    public void setMessage(String pMessage);

    public String getMessageParams();

    public void setMessageParams(String pMessageParams);

    public int[] getPackets();

    public void setPackets(int[] pPackets);

    // Bridge persistence and mapping from array to string and vice versa
    public String getPacketsValue();

    public void setPacketsValue(String pValue);

    public String getMessageLog();

    public void setMessageLog(String pMessageLog);

    public String getFormattedMessageLog();

}
