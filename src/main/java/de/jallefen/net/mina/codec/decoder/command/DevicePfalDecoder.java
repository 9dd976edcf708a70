/*
 * Decodes transmissions for a PFAL command. On top of the shared codecs it sends bodies starting
 * with "pfal" to PfalDecoder. After each body it moves the "imei" and "pfal" values held by the
 * transmission into its typed target-IMEI and PFAL fields.
 */
package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.extended.DevicePfalTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.codec.decoder.data.PfalDecoder;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class DevicePfalDecoder extends FAbstractCommandDecoder<DevicePfalTransmission> {

  public DevicePfalDecoder () {
    super();
    registerCodec(PFAL, new PfalDecoder());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean afterDecodeBody (IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut) throws FException {
    
    SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
    DevicePfalTransmission tTransmission = getTransmission(tConfig);
    
    if (tTransmission == null)
      throw new DecoderStateException("No transmission object available on current decoder.");
    
    if (tTransmission.hasValue(TARGET_IMEI)) {
      try {
        // getAndRemoveValue takes the value out before parsing, so a non-numeric value such as
        // "12a" is logged and dropped rather than tried again on the next body.
        tTransmission.setTargetImei(Long.valueOf(tTransmission.getAndRemoveValue(TARGET_IMEI)));
      }
      catch (NumberFormatException ex) {
        mLogger.warn("[{}] Couldn't convert target IMEI: {}", tConfig.getSessionId(), ex.toString());
      }
    }
    
    if (tTransmission.hasValue(PFAL))
      tTransmission.setPfal(tTransmission.getAndRemoveValue(PFAL));
    
    return true;
  }
  
  /**
   * A header pair such as imei='123' is stored by decodeHeader under this same key.
   */
  public static final String    TARGET_IMEI = "imei";
  public static final String           PFAL = "pfal";
}
