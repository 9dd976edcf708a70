/*
 * Enumerates the status messages of an upload run. Each constant carries a localization key and a
 * dialog-suppression flag. Most stages come as a triple of step, success and failure constants. A
 * few stages add extra variants, such as a separate CRC failure on sector check or a warning on
 * leaving data mode.
 */
package de.jallefen.module.deviceserver.upload.observer.message;

public enum EUploadMessage {
    // @formatter:off
    STARTED("l10n.upload.started", true),
    /**
     * Only STARTED passes true for suppressing the dialog; this constant and every one after it
     * use the one-argument constructor, which sets the flag to false.
     */
    RETRY(  "l10n.upload.retry"),
    FINISHED(     "l10n.upload.finished"),

    PREPARATION(  "l10n.upload.prepare"),
    PREPARATION_SUCCESS(  "l10n.upload.prepare.success"),
    PREPARATION_FAILED(   "l10n.upload.prepare.failed"),

    INITIALIZE(  "l10n.upload.initialize"),
    INITIALIZE_SUCCESS(  "l10n.upload.initialize.success"),
    INITIALIZE_FAILED(   "l10n.upload.initialize.failed"),

    DATAMODE_ENTER(  "l10n.upload.datamode.enter"),
    DATAMODE_ENTER_SUCCESS(  "l10n.upload.datamode.enter.success"),
    DATAMODE_ENTER_FAILED(   "l10n.upload.datamode.enter.failed"),

    SECTOR_SELECT(  "l10n.upload.sector.select"),
    SECTOR_SELECT_SUCCESS(  "l10n.upload.sector.select.success"),
    SECTOR_SELECT_FAILED(   "l10n.upload.sector.select.failed"),

    WRITE_DATA(  "l10n.upload.write.data"),
    WRITE_DATA_SUCCESS(  "l10n.upload.write.data.success"),
    WRITE_DATA_FAILED(   "l10n.upload.write.data.failed"),

    SECTOR_CHECK(  "l10n.upload.sector.check"),
    SECTOR_CHECK_SUCCESS(  "l10n.upload.sector.check.success"),
    /**
     * Sector check has two failure constants, so a CRC mismatch can be reported apart from other
     * check failures.
     */
    SECTOR_CHECK_CRC_FAILED(  "l10n.upload.sector.check.crc.failed"),
    SECTOR_CHECK_FAILED(   "l10n.upload.sector.check.failed"),

    SECTOR_ERASE(  "l10n.upload.sector.erase"),
    SECTOR_ERASE_SUCCESS(  "l10n.upload.sector.erase.success"),
    SECTOR_ERASE_FAILED(   "l10n.upload.sector.erase.failed"),

    DATAMODE_LEAVE(  "l10n.upload.datamode.leave"),
    DATAMODE_LEAVE_SUCCESS(  "l10n.upload.datamode.leave.success"),
    DATAMODE_LEAVE_FAILED(   "l10n.upload.datamode.leave.failed"),
    DATAMODE_LEAVE_FAILED_WARN(   "l10n.upload.datamode.leave.failed.warn"),

    FINISH_UPDATE(  "l10n.upload.finish.update"),
    FINISH_UPDATE_SUCCESS(  "l10n.upload.finish.update.success"),
    FINISH_UPDATE_FAILED(   "l10n.upload.finish.update.failed"),

    ABORT_UPDATE(  "l10n.upload.abort.update"),
    ABORT_UPDATE_SUCCESS(  "l10n.upload.abort.update.success"),
    ABORT_UPDATE_FAILED(   "l10n.upload.abort.update.failed"),

    IDLE(  "l10n.upload.idle"),


    REQUEST_ONRESUME(        "l10n.upload.requestonresume"),
    REQUEST_ONFINISH(        "l10n.upload.requestonfinish"),
    REQUEST_ONDISCARDDATA(   "l10n.upload.requestondiscarddata"),

    RESPONSE_TIMEOUT_FAILED(   "l10n.upload.response.timeout.failed"),
    RESPONSE_TIMEOUT_RETRY(   "l10n.upload.response.timeout.retry"),

    TRY_RESUME(   "l10n.upload.tryresume"),

    /**
     * Key suffixes do not always follow the constant names; UPDATE_FINISHED_OK, for example, maps
     * to a key ending in finished.yes.
     */
    UPDATE_FINISHING(         "l10n.upload.finishing"),
    UPDATE_FINISH_YES(        "l10n.upload.finish.yes"),
    UPDATE_FINISH_ABORT(      "l10n.upload.finish.abort"),
    UPDATE_FINISHED_OK(       "l10n.upload.finished.yes"),
    UPDATE_FINISHED_ABORT(    "l10n.upload.finished.abort"),
    UPDATE_FINISHED_STOP(     "l10n.upload.finished.stop");
    // @formatter:on

    private String mLocalizationKey;
    /**
     * Both fields are set only in a constructor and have no setters, so each constant's key and
     * flag stay fixed.
     */
    private boolean mSuppressDialog;

    EUploadMessage(String pLocalizationKey, boolean pSuppressDialog) {
        mLocalizationKey = pLocalizationKey;
        mSuppressDialog = pSuppressDialog;
    }

    EUploadMessage(String pLocalizationKey) {
        this(pLocalizationKey, false);
    }

    /**
     * Returns the raw key string; no translation happens here.
     */
    public String getLocalizationKey() {
        return mLocalizationKey;
    }

    public boolean isSuppressDialog() {
        return mSuppressDialog;
    }
}
