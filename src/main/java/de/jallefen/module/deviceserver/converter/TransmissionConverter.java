/*
 * Maps an ICommandTransmission onto the domain Transmission, copying the GPS data into a Position,
 * the event into an Event and each key/value pair into a KeyValue. Epoch-millisecond timestamps
 * become Instants, and the IMEI becomes a string through String.valueOf.
 */
package de.jallefen.module.deviceserver.converter;

import de.jallefen.module.deviceserver.domain.transmission.Event;
import de.jallefen.module.deviceserver.domain.transmission.KeyValue;
import de.jallefen.module.deviceserver.domain.transmission.Position;
import de.jallefen.module.deviceserver.domain.transmission.Transmission;
import de.jallefen.module.deviceserver.event.transmission.EventImpl;
import de.jallefen.module.deviceserver.event.transmission.KeyValueImpl;
import de.jallefen.module.deviceserver.event.transmission.PositionImpl;
import de.jallefen.module.deviceserver.event.transmission.TransmissionImpl;
import de.jallefen.module.deviceserver.transmission.ICommandTransmission;
import de.jallefen.module.deviceserver.transmission.data.event.IEvent;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;

import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class TransmissionConverter implements Converter<ICommandTransmission, Transmission> {

    @Override
    public Transmission convert(ICommandTransmission source) {

        // Stays null when the source has no GPS data; no empty Position is created in its place.
        Position position = null;
        final IGps sourceGps = source.getGps();
        if (sourceGps != null) {
            // Timestamps are read as epoch milliseconds, e.g. 1500 becomes the Instant 1.5 seconds
            // after the epoch.
            position = new PositionImpl(Instant.ofEpochMilli(sourceGps.getGpsTimestamp()), sourceGps.getLatitudeDegree(), sourceGps.getLongitudeDegree(), sourceGps.getHeading(), sourceGps.getSpeed(),
                    sourceGps.getAltitude());
        }
        // Likewise stays null without a source event.
        Event event = null;
        final IEvent sourceEvent = source.getEvent();
        if (sourceEvent != null) {
            // The event type is stored as the constant name returned by name().
            event = new EventImpl(Instant.ofEpochMilli(sourceEvent.getEventTimestamp()), sourceEvent.getType().name(), sourceEvent.getSubType(), sourceEvent.getMessage());
        }
        // getValues() must not be null. An empty collection gives an empty list, and the pairs
        // keep the order in which the source stream yields them.
        final List<KeyValue> keyValues = source.getValues().stream().map(kv -> new KeyValueImpl(kv.getKey(), kv.getValue())).collect(Collectors.toList());

        return new TransmissionImpl(source.getTransmissionId(), String.valueOf(source.getImei()), Instant.ofEpochMilli(source.getTransmissionTimestamp()), source.isValid(), position, event, keyValues);
    }

}
