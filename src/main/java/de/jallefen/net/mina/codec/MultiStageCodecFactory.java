/*
 * Supplies MINA with a codec pair for each session: a MainDecoder obtained from the injected
 * Spring ObjectFactory and a newly built MainEncoder. setMainDecoderFactory must be called before
 * the first decoder is requested.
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

  /* (non-Javadoc)
   * @see org.apache.mina.filter.codec.ProtocolCodecFactory#getDecoder(org.apache.mina.core.session.IoSession)
   */
  @Override
  public ProtocolDecoder getDecoder(IoSession pSession) throws Exception {
    // Each request asks the ObjectFactory again; whether that yields a fresh instance depends on
    // how the factory is configured.
    return mMainDecoderFactory.getObject();
  }

  /* (non-Javadoc)
   * @see org.apache.mina.filter.codec.ProtocolCodecFactory#getEncoder(org.apache.mina.core.session.IoSession)
   */
  @Override
  public ProtocolEncoder getEncoder(IoSession pSession) throws Exception {
    return new MainEncoder();
  }

  public final void setMainDecoderFactory(ObjectFactory<MainDecoder> pMainDecoderFactory) {
    mMainDecoderFactory = pMainDecoderFactory;
  }
}
