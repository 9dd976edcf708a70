/*
 * Decodes a version report in which each body line starts with a label such as "Hardware: " or
 * "IMSI: ". Each label is routed to a KeyValueDecoder built with the matching key. After every
 * body line, afterDecodeBody takes any value present under those keys, passes it to the
 * transmission's typed setter and removes it, so the fields fill in line by line. The hardware
 * options value is split into tokens, and each token is mapped to an EModuleOption; unknown tokens
 * are logged and skipped.
 */
package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.device.types.EModuleOption;
import de.jallefen.module.deviceserver.transmission.extended.FMsgVersionCompleteExtTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.codec.decoder.data.KeyValueDecoder;
import de.jallefen.net.mina.common.SessionConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class FMsgVersionCompleteExtDecoder extends FAbstractCommandDecoder<FMsgVersionCompleteExtTransmission> {

  public FMsgVersionCompleteExtDecoder () {
    super();

    registerCodec((HARDWARE + ": "), new KeyValueDecoder(HARDWARE));
    registerCodec((HARDWAREREV + ": "), new KeyValueDecoder(HARDWAREREV));
    registerCodec((HARDWAREOPTIONS + ": "), new KeyValueDecoder(HARDWAREOPTIONS));

    registerCodec((SOFTWARE + ": "), new KeyValueDecoder(SOFTWARE));
    registerCodec((SOFTWAREID + ": "), new KeyValueDecoder(SOFTWAREID));

    // The label has a space but the key has none, so the label is written out instead of being
    // built from PRODUCTIONID.
    registerCodec("Production ID: ", new KeyValueDecoder(PRODUCTIONID));
    registerCodec((PRODUCTIONCODE + ": "), new KeyValueDecoder(PRODUCTIONCODE));

    registerCodec((BIOS + ": "), new KeyValueDecoder(BIOS));

    // Both label spellings feed the same GSM key.
    registerCodec("GSM: SW: ", new KeyValueDecoder(GSM));
    registerCodec("GSM SW: ", new KeyValueDecoder(GSM));
    registerCodec("GPS: ", new KeyValueDecoder(GPS));

    registerCodec("IMSI: ", new KeyValueDecoder(IMSI));
    registerCodec("ICCID: ", new KeyValueDecoder(ICCID));
    registerCodec("VIN: ", new KeyValueDecoder(VIN));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean afterDecodeBody (IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut) throws FException {

    SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
    FMsgVersionCompleteExtTransmission tTransmission = getTransmission(tConfig);

    if (tTransmission == null)
      throw new DecoderStateException("No transmission object available on current decoder.");

    // Each value is removed as it is copied, so a field changes again only when a later body line
    // carries the same label.
    if (tTransmission.hasValue(HARDWARE))
      tTransmission.setHardware(tTransmission.getAndRemoveValue(HARDWARE));

    if (tTransmission.hasValue(HARDWAREREV))
      tTransmission.setHardwareRev(tTransmission.getAndRemoveValue(HARDWAREREV));

    // Each token is looked up on its own; a null lookup only logs a warning, and the remaining
    // tokens are still added.
    if (tTransmission.hasValue(HARDWAREOPTIONS)) {

      Matcher tMatcher = sOptionPattern.matcher(tTransmission.getAndRemoveValue(HARDWAREOPTIONS));

      while (tMatcher.find()) {

        String tOptionValue = tMatcher.group();
        EModuleOption tOption = EModuleOption.getModuleOption(tOptionValue);

        if (tOption != null)
          tTransmission.addHardwareOption(tOption);
        else
          // ignore unsupported option
          mLogger.warn("unsupported option {} found", tOptionValue);
      }
    }

    if (tTransmission.hasValue(SOFTWARE))
      tTransmission.setSoftware(tTransmission.getAndRemoveValue(SOFTWARE));

    if (tTransmission.hasValue(SOFTWAREID))
      tTransmission.setSoftwareId(tTransmission.getAndRemoveValue(SOFTWAREID));

    if (tTransmission.hasValue(PRODUCTIONID))
      tTransmission.setProductionId(tTransmission.getAndRemoveValue(PRODUCTIONID));

    if (tTransmission.hasValue(PRODUCTIONCODE))
      tTransmission.setProductionCode(tTransmission.getAndRemoveValue(PRODUCTIONCODE));

    if (tTransmission.hasValue(BIOS))
      tTransmission.setBios(tTransmission.getAndRemoveValue(BIOS));

    if (tTransmission.hasValue(GSM))
      tTransmission.setGsmString(tTransmission.getAndRemoveValue(GSM));

    if (tTransmission.hasValue(GPS))
      tTransmission.setGpsString(tTransmission.getAndRemoveValue(GPS));

    if (tTransmission.hasValue(IMSI))
      tTransmission.setImsi(tTransmission.getAndRemoveValue(IMSI));

    if (tTransmission.hasValue(ICCID))
      tTransmission.setIccid(tTransmission.getAndRemoveValue(ICCID));

    if (tTransmission.hasValue(VIN))
      tTransmission.setVin(tTransmission.getAndRemoveValue(VIN));

    return true;
  }

  /**
   * The KeyValueDecoder instances are built with these keys, and afterDecodeBody looks them up;
   * several labels are formed as the key followed by ": ".
   */
  private static final String HARDWARE = "Hardware";
  private static final String HARDWAREREV = "HardwareRev";
  private static final String HARDWAREOPTIONS = "HardwareOptions";

  private static final String SOFTWARE = "Software";
  private static final String SOFTWAREID = "SoftwareID";

  private static final String PRODUCTIONID = "ProductionID";
  private static final String PRODUCTIONCODE = "ProductionCode";

  private static final String BIOS = "Bios";

  private static final String GSM = "Gsm";
  private static final String GPS = "Gps";

  private static final String IMSI = "Imsi";
  private static final String ICCID = "Iccid";
  private static final String VIN = "Vin";

  /**
   * Each match is a run of word characters ended by one non-space character at a word boundary, so
   * "OPT1 OPT2" yields "OPT1" and then "OPT2".
   */
  private static Pattern sOptionPattern = Pattern.compile("\\b\\w*\\S\\b");
}
