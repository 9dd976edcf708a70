package de.jallefen.object.gps;

/**
 * The state of the device's GPRS data connection, as the IO view shows it ("GSM.GPRS.eConnected" ...).
 */
public enum EGprsState {

    UNKNOWN, DISABLED, DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING;

}
