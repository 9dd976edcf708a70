/*
 * Spring application event carrying the id of a command job and whether it succeeded; both values
 * are set only in the constructor.
 */
package de.jallefen.module.deviceserver.event;

import org.springframework.context.ApplicationEvent;

public class CommandJobEvent extends ApplicationEvent {

    private long jobId;
    private boolean success;

    public CommandJobEvent(Object source, long jobId, boolean success) {
        super(source);
        this.jobId = jobId;
        this.success = success;
    }

    public long getJobId() {
        return jobId;
    }

    public boolean isSuccess() {
        return success;
    }

}
