/*
 * Chooses which provider subclass FSmsProvider.getInstance builds.
 */
package de.jallefen.module.deviceserver.server.sms.provider;

public enum ESmsProvider
{
    ANYSMS,
    SMSKAUFEN
    ;
}
