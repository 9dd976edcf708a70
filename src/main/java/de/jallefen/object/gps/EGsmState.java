/*
 * GSM registration states that FGpsGpgsm assigns from a sentence's numeric registration code.
 */
package de.jallefen.object.gps;

public enum EGsmState {

    UNREGISTERED, UNKNOWN, REGISTERED, SEARCHING, ROAMING, DENIED;

}
