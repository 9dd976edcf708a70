/*
 * Spring component that wraps a command job's id and success flag in a CommandJobEvent and
 * publishes it, so any Spring listener for that event type receives it.
 */
package de.jallefen.module.deviceserver.event;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class CommandJobEventPublisher {

    private final ApplicationEventPublisher eventPublisher;

    @Autowired
    public CommandJobEventPublisher(ApplicationEventPublisher eventPublisher) {
        // Fails at construction if no publisher is injected, rather than with a
        // NullPointerException on the first completed job.
        Assert.notNull(eventPublisher, "EventPublisher must not be null!");
        this.eventPublisher = eventPublisher;
    }

    public void commandJobCompleted(long jobId, boolean success) {
        // The publisher component itself is recorded as the event source.
        CommandJobEvent event = new CommandJobEvent(this, jobId, success);
        eventPublisher.publishEvent(event);
    }
}
