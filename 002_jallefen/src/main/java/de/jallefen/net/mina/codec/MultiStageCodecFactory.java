/*
 * Hands MINA a protocol decoder and encoder for each session: decoders are taken from an injected
 * Spring ObjectFactory, while a new MainEncoder is created on every call.
 */
package de.jallefen.net.mina.codec;

import de.jallefen.net.mina.codec.decoder.MainDecoder;
import de.jallefen.net.mina.codec.encoder.MainEncoder;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.springframework.beans.factory.ObjectFactory;

public class MultiStageCodecFactory implements ProtocolCodecFactory {
  
  private ObjectFactory<MainDecoder> mMainDecoderFactory;

  public ProtocolDecoder getDecoder(IoSession pSession) throws Exception {
    // setMainDecoderFactory must run before the first session, since a null factory here throws
    // NullPointerException.
    return mMainDecoderFactory.getObject();
  }
  
  public ProtocolEncoder getEncoder(IoSession pSession) throws Exception {
    return new MainEncoder();
  }

  public final void setMainDecoderFactory(ObjectFactory<MainDecoder> pMainDecoderFactory) {
    mMainDecoderFactory = pMainDecoderFactory;
  }
}
