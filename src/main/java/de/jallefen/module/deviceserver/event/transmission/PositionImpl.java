package de.jallefen.module.deviceserver.event.transmission;

import de.jallefen.module.deviceserver.domain.transmission.Position;

import java.time.Instant;

import lombok.Getter;

/**
 * Position of a received transmission, as handed on in a {@link de.jallefen.module.deviceserver.events.TransmissionReceivedEvent}.
 */
public class PositionImpl implements Position {

    @Getter
    private final Instant positionTime;
    @Getter
    private final Double latitude;
    @Getter
    private final Double longitude;
    @Getter
    private final Double heading;
    @Getter
    private final Double speed;
    @Getter
    private final Double altitude;

    /**
     * @param positionTime time of the fix
     * @param latitude latitude in degrees
     * @param longitude longitude in degrees
     * @param heading heading in degrees
     * @param speed speed
     * @param altitude altitude
     */
    public PositionImpl(Instant positionTime, Double latitude, Double longitude, Double heading, Double speed, Double altitude) {
        this.positionTime = positionTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.heading = heading;
        this.speed = speed;
        this.altitude = altitude;
    }
}
