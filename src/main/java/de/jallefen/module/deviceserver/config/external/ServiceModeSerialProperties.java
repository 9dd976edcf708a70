/*
 * Spring-bound list of serial strings from the de.jallefen.serials.svc-mode property. It starts
 * empty, so getSvcMode returns null only if setSvcMode was given null.
 */
package de.jallefen.module.deviceserver.config.external;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties("de.jallefen.serials")
public class ServiceModeSerialProperties {

    List<String> svcMode = new ArrayList<>();

    public List<String> getSvcMode() {
        return svcMode;
    }

    public void setSvcMode(List<String> svcMode) {
        this.svcMode = svcMode;
    }
}
