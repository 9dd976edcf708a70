package de.jallefen.module.deviceserver.upload;

import de.jallefen.module.deviceserver.command.ICommand;

import java.util.Queue;

/**
 * The events of an upload: {@link FUpload} calls them on a state machine proxy, the state machine runs the
 * transition of {@link FUpload} that fits the current state (see {@link FUploadStates}).
 */
public interface IUpload {

    /**
     * Leaves a pending data mode and asks the device for a pending update.
     */
    void prepareUpdate();

    /**
     * Sends the update initialization.
     */
    void initUpdate();

    /**
     * Switches the device into data mode.
     */
    void enterDataMode();

    /**
     * Selects the current sector.
     */
    void selectSector();

    /**
     * Branches to the resume path when a pending update is resumed.
     */
    void checkResume();

    /**
     * Writes the data packets of the current sector.
     *
     * @param pCmds the write commands of the sector
     */
    void writeData(Queue<ICommand> pCmds);

    /**
     * Checks the CRC of the current sector.
     *
     * @param pSectorLength the sector length
     * @param pSectorCrc the expected CRC
     * @param pFirstPacketNo the first packet of the sector
     * @param pLastPacketNo the last packet of the sector
     */
    void checkSector(int pSectorLength, int pSectorCrc, int pFirstPacketNo, int pLastPacketNo);

    /**
     * Erases the current sector (after a failed check).
     */
    void eraseSector();

    /**
     * Goes on to the next sector.
     */
    void incrementSector();

    /**
     * Leaves the data mode.
     */
    void leaveDataMode();

    /**
     * Asks whether the update shall be finished.
     */
    void requestFinish();

    /**
     * Finishes (or aborts) the update on the device.
     */
    void finishUpdate();

    /**
     * Reports the result and returns to the ready state.
     */
    void reset();
}
