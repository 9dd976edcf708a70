/*
 * Declares the read-only view of a recorded trip: its device, name, times, duration, distance, top
 * speed, climb, and dirty and complete flags.
 */
package de.jallefen.module.deviceserver.domain.trip;

import java.time.Duration;
import java.time.Instant;

public interface Trip {
    Long getTripId();

    String getDeviceId();

    String getName();

    Instant getStartTime();

    Instant getEndTime();

    Duration getDuration();

    Double getDistance();

    Double getMaxSpeed();

    Integer getClimb();

    boolean isDirty();

    boolean isComplete();
}
