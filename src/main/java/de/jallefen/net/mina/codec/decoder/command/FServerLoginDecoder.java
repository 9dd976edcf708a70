/*
 * Decodes a device's login command by registering a field decoder for each text prefix the device
 * may send, such as the IMEI, device name, security mode, versions and last positions. After the
 * header is decoded, the session's remote IP is stored on the transmission. After the body is
 * decoded, the raw values collected under the key constants are turned into typed fields and
 * removed from the value store. Both hooks find the transmission through the SessionConfig kept in
 * the session attribute "CONFIG". Once the login ends, reading and writing on the session are
 * suspended.
 */
package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.server.encryption.EncryptionMode;
import de.jallefen.module.deviceserver.transmission.extended.FServerLoginTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.codec.decoder.data.GprmcMessageDecoder;
import de.jallefen.net.mina.codec.decoder.data.KeyValueDecoder;
import de.jallefen.net.mina.common.SessionConfig;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class FServerLoginDecoder extends FAbstractCommandDecoder<FServerLoginTransmission> {

  /**
   * Value-store keys: each KeyValueDecoder below is built with one of these, and afterDecodeBody
   * reads back and removes values under the same name.
   */
  private static final String IMEI = "IMEI";
  private static final String DEVICENAME = "NAME";
  private static final String SECURITY = "SECURITY";
  private static final String LOCAL_IP = "IP_LOCAL";
  private static final String SOFTWARE = "VERSION_SW";
  private static final String SOFTWAREID = "VERSION_SWID";
  private static final String EXT = "EXT";
  private static final String HARDWARE = "VERSION_HW";
  private static final String VERSION_CMD = "VERSION_CMD";
  private static final String PHONE = "PHONE";

  public FServerLoginDecoder() {
    super();
    this.registerCodec("imei=", new KeyValueDecoder(IMEI));
    this.registerCodec("devicename=", new KeyValueDecoder(DEVICENAME));
    this.registerCodec("security=", new KeyValueDecoder(SECURITY));
    this.registerCodec("localip=", new KeyValueDecoder(LOCAL_IP));
    this.registerCodec("hardware=", new KeyValueDecoder(HARDWARE));
    this.registerCodec("software=", new KeyValueDecoder(SOFTWARE));
    this.registerCodec("softwareid=", new KeyValueDecoder(SOFTWAREID));
    // ..or with a colon instead of an equal sign
    this.registerCodec("softwareid: ", new KeyValueDecoder(SOFTWAREID));
    this.registerCodec("ext=", new KeyValueDecoder(EXT));
    this.registerCodec("phonenumber=", new KeyValueDecoder(PHONE));
    this.registerCodec("cmdversion=", new KeyValueDecoder(VERSION_CMD));
    // Both position prefixes go to a GprmcMessageDecoder rather than a key/value decoder, so
    // afterDecodeBody does not handle them.
    this.registerCodec("lastposition=", new GprmcMessageDecoder(true));
    this.registerCodec("lastvalidposition=", new GprmcMessageDecoder(true));
  }

  /**
   * A login message is not handled by a device session.
   * 
   * @return Always false
   */
  @Override
  public boolean requiresDeviceSession() {
    return false;
  }

  /**
   * Stores the remote IP of the session on the transmission.
   * 
   * @return Always true
   */
  @Override
  protected boolean afterDecodeHeader(IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut) throws FException {
    // The transmission is looked up per session config; without one the header cannot be
    // annotated, so decoding fails with a DecoderStateException.
    SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
    FServerLoginTransmission tTransmission = this.getTransmission(tConfig);
    if (tTransmission == null) {
      throw new DecoderStateException("No transmission object available on current decoder.");
    }
    SocketAddress tRemoteAddress = pSession.getRemoteAddress();
    // For an IP socket only the host address is kept, without the port; any other address type
    // falls back to its toString form.
    if (tRemoteAddress instanceof InetSocketAddress) {
      tTransmission.setRemoteIP(((InetSocketAddress) tRemoteAddress).getAddress().getHostAddress());
    } else {
      tTransmission.setRemoteIP(pSession.getRemoteAddress().toString());
    }
    return true;
  }

  @Override
  protected final boolean afterDecodeBody(IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut)
      throws FException {
    SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
    FServerLoginTransmission tTransmission = this.getTransmission(tConfig);
    if (tTransmission == null) {
      throw new DecoderStateException("No transmission object available on current decoder.");
    }
    // The raw IMEI is removed even when it is rejected. Under 15 characters it is only logged.
    // Longer values are cut to 15, so "12345678901234567" becomes 123456789012345, which fits a
    // long. Non-digit text throws NumberFormatException, which is caught and logged, and the IMEI
    // stays unset.
    if (tTransmission.hasValue(IMEI)) {
      String tImei = tTransmission.getAndRemoveValue(IMEI);
      try {
        if (tImei.length() < 15) {
          mLogger.warn("Invalid IMEI [{}] found.", tImei);
        } else {
          // Only the first 15 characters are used as IMEI
          tTransmission.setImei(Long.valueOf(tImei.substring(0, 15)));
        }
      } catch (NumberFormatException tException) {
        mLogger.warn("Couldn't convert IMEI [{}]: {}", tImei, tException.toString());
      }
    }
    // Each remaining field is copied only if present and is removed from the value store, so
    // leftovers are only values no branch here consumes.
    if (tTransmission.hasValue(DEVICENAME)) {
      tTransmission.setDeviceName(tTransmission.getAndRemoveValue(DEVICENAME));
    }
    if (tTransmission.hasValue(SECURITY)) {
      tTransmission.setEncryptionMode(EncryptionMode.create(tTransmission.getAndRemoveValue(SECURITY)));
    }
    if (tTransmission.hasValue(LOCAL_IP)) {
      tTransmission.setLocalIP(tTransmission.getAndRemoveValue(LOCAL_IP));
    }
    if (tTransmission.hasValue(HARDWARE)) {
      tTransmission.setHardware(tTransmission.getAndRemoveValue(HARDWARE));
    }
    if (tTransmission.hasValue(SOFTWARE)) {
      tTransmission.setSoftware(tTransmission.getAndRemoveValue(SOFTWARE));
    }
    if (tTransmission.hasValue(SOFTWAREID)) {
      tTransmission.setSoftwareId(tTransmission.getAndRemoveValue(SOFTWAREID));
    }
    if (tTransmission.hasValue(EXT)) {
      tTransmission.setExt(tTransmission.getAndRemoveValue(EXT));
    }
    if (tTransmission.hasValue(PHONE)) {
      tTransmission.setPhoneNumber(tTransmission.getAndRemoveValue(PHONE));
    }
    // Short.valueOf accepts -32768 to 32767, so "40000" or non-numeric text is logged and the
    // command version stays unset.
    if (tTransmission.hasValue(VERSION_CMD)) {
      String tCmdVersion = tTransmission.getAndRemoveValue(VERSION_CMD);
      try {
        tTransmission.setCmdVersion(Short.valueOf(tCmdVersion));
      } catch (NumberFormatException tException) {
        mLogger.warn("Couldn't convert command version [{}]: {}", tCmdVersion, tException.toString());
      }
    }
    return true;
  }

  @Override
  public final boolean decodeEnd(IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut) throws FException {
    // Suspend reading and writing on this session once the login has been decoded
    pSession.suspendRead();
    // Both suspensions happen before the base decodeEnd runs, so they apply whatever the base call
    // returns or throws.
    pSession.suspendWrite();
    return super.decodeEnd(pSession, pIn, pOut);
  }

}
