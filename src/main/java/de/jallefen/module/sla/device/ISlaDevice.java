/*
 * Contract for SLA device entities: an IMEI, a name and a last data transfer value as a long, on
 * top of persistable-entity behaviour.
 */
package de.jallefen.module.sla.device;

import de.jallefen.entity.persistence.IPersistableEntity;

public interface ISlaDevice extends IPersistableEntity {
    public long getImei();

    public void setImei(long pImei);

    public String getName();

    public void setName(String pName);

    public long getLastDataTransfer();

    public void setLastDataTransfer(long pLastDataTransfer);
}
