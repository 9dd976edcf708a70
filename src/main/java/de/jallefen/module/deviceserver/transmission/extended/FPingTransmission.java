/*
 * A command transmission that adds no fields; its type alone marks a ping.
 */
package de.jallefen.module.deviceserver.transmission.extended;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

public class FPingTransmission extends FCommandTransmission {

    protected FPingTransmission() {
    }

}
