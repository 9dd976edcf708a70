/*
 * Converts Duration fields to and from a BIGINT column of milliseconds. A null value passes
 * through as null in both directions.
 */
package de.jallefen.module.deviceserver.persistence;

import java.time.Duration;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores a {@link Duration} as milliseconds (BIGINT).
 */
@Converter
public class DurationConverter implements AttributeConverter<Duration, Long> {

    @Override
    public Long convertToDatabaseColumn(Duration pDuration) {
        // toMillis drops any part below a millisecond, so 1.5 ms is stored as 1.
        return pDuration == null ? null : pDuration.toMillis();
    }

    @Override
    public Duration convertToEntityAttribute(Long pMillis) {
        return pMillis == null ? null : Duration.ofMillis(pMillis);
    }
}
