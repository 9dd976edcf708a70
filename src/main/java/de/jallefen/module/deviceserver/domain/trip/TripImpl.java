/*
 * Holds one trip's values behind the Trip interface; Lombok generates the getters that implement
 * it and a nested TripBuilder for assembling instances.
 */
package de.jallefen.module.deviceserver.domain.trip;

import java.time.Duration;
import java.time.Instant;

import lombok.Builder;
import lombok.Getter;

/**
 * Any field not set on the builder is left null, while dirty and complete default to false.
 */
@Builder(builderClassName = "TripBuilder")
@Getter
public class TripImpl implements Trip {

    private Long tripId;
    private String deviceId;
    private String name;
    private Instant startTime;
    private Instant endTime;
    private Duration duration;
    private Double distance;
    private Double maxSpeed;
    private Integer climb;
    private boolean dirty;
    private boolean complete;

}
