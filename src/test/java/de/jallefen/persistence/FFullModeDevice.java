package de.jallefen.persistence;

import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.module.deviceserver.device.FDevice;

/**
 * The server's device with all fields mapped (the fields of FAbstractDevice carry only the persistence
 * annotations, so they are mapped in FULL mode only).
 */
@AMappable(FieldMode = EFieldMode.FULL)
@APersistable(Table = FDevice.DEVICE_TABLE)
public class FFullModeDevice extends FDevice {
}
