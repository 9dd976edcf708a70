/*
 * Declares reading and writing a named string attribute for a device identified by id.
 */
package de.jallefen.module.deviceserver.service.device.attribute;

public interface DeviceAttributeService {

  void setAttributeValue(String deviceId, String attributeName, String attributeValue);

  String getAttributeValue(String deviceId, String attributeName);

}
