/*
 * Contract for a persistable hardware description of a device. It holds an IMEI, a device type
 * string and the hardware type derived from it, plus modules keyed by module type, each reachable
 * with its resources and resource versions by module and resource type. The hardware can be
 * updated from a server login transmission, or for a single module from a software string; which
 * of the two the boolean result reports on is left to implementers.
 */
package de.jallefen.module.deviceserver.device.info;

import de.jallefen.entity.persistence.IPersistableEntity;
import de.jallefen.module.deviceserver.device.types.EDeviceType;
import de.jallefen.module.deviceserver.device.types.EModuleType;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.module.deviceserver.resources.resource.version.FResourceVersion;
import de.jallefen.module.deviceserver.transmission.extended.FServerLoginTransmission;

import java.util.ArrayList;

public interface IDeviceHardware extends IPersistableEntity
{
    public boolean updateDeviceHardware(FServerLoginTransmission pTransmission);

    public void updateDeviceHardware(FDeviceModule pModule, String pSoftware);

    public FDeviceModule createModule(EModuleType pModuleType);

    public void addModule(FDeviceModule pModule);

    public FDeviceModule getModule(EModuleType pModuleType);

    public ArrayList<FDeviceModule> getModules();

    public void setModules(ArrayList<FDeviceModule> pModules);

    public FDeviceResource getResource(EModuleType pModuleType, EResourceType pResourceType);

    public FResourceVersion getVersion(EModuleType pModuleType, EResourceType pResourceType);

    public long getImei();

    public void setImei(long pImei);

    public String getDeviceType();

    public EDeviceType getHardwareType();

    public void setDeviceType(String pDeviceType);
}
