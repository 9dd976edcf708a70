/*
 * Empty public class in the device server package; it declares no members.
 */
package de.jallefen.module.deviceserver;

public class FDeviceServer
{

}
