package de.jallefen.module.deviceserver.event.transmission;

import de.jallefen.module.deviceserver.domain.transmission.KeyValue;

import lombok.Getter;

/**
 * Key and value of a received transmission, as handed on in a {@link de.jallefen.module.deviceserver.events.TransmissionReceivedEvent}.
 */
public class KeyValueImpl implements KeyValue {

    @Getter
    private final String key;
    @Getter
    private final String value;

    /**
     * @param key the key
     * @param value the value
     */
    public KeyValueImpl(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
