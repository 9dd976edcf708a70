/*
 * Enumerates user responses, each mapped to a localization key that is set by the constructor and
 * returned by getLocalizationKey.
 */
package de.jallefen.module.deviceserver.upload.observer.message;

public enum EUserResponse {
  
  UNDEFINED("l10n.undefined"),
  DISCARDDATA("l10n.discarddata"),
  KEEPDATA("l10n.keepdata"),
  YES("l10n.yes"),
  NO("l10n.no"),
  RESUME("l10n.resume"),
  RESTART("l10n.restart"),
  ABORT("l10n.abort"),
  FINISH("l10n.finish"),
  CANCEL("l10n.cancel");
  
  private String mLocalizationKey = null;
  
  EUserResponse(String pLocalizationKey) {
    mLocalizationKey = pLocalizationKey;
  }
  
  public String getLocalizationKey() {
    return mLocalizationKey;
  }
}
