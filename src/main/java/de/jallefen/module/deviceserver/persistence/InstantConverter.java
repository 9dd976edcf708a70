package de.jallefen.module.deviceserver.persistence;

import java.time.Instant;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores an {@link Instant} as milliseconds since the epoch (BIGINT), as the persistence framework stores times.
 */
@Converter
public class InstantConverter implements AttributeConverter<Instant, Long> {

    @Override
    public Long convertToDatabaseColumn(Instant pInstant) {
        return pInstant == null ? null : pInstant.toEpochMilli();
    }

    @Override
    public Instant convertToEntityAttribute(Long pMillis) {
        return pMillis == null ? null : Instant.ofEpochMilli(pMillis);
    }
}
