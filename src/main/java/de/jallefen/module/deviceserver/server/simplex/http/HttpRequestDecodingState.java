package de.jallefen.module.deviceserver.server.simplex.http;

import java.nio.charset.StandardCharsets;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.statemachine.DecodingState;
import org.apache.mina.filter.codec.statemachine.DecodingStateMachine;

/**
 * Decodes one HTTP request (request line, headers up to the empty line, then <code>Content-Length</code> bytes of body)
 * into a {@link DefaultHttpRequest}, the child product handed to {@link #finishDecode(java.util.List, ProtocolDecoderOutput)}
 * of the subclass. The next request of the session starts a new decoding.
 */
public abstract class HttpRequestDecodingState extends DecodingStateMachine {

	@Override
	protected DecodingState init() throws Exception {
		return new DecodingState() {

			private final IoBuffer mBuffer = IoBuffer.allocate(256, false).setAutoExpand(true);
			private DefaultHttpRequest mRequest;
			private int mLength;

			@Override
			public DecodingState decode(IoBuffer pIn, ProtocolDecoderOutput pOut) throws Exception {
				while (mRequest == null && pIn.hasRemaining()) {
					mBuffer.put(pIn.get());
					int tEnd = mBuffer.position();
					if (tEnd >= 4 && mBuffer.get(tEnd - 4) == '\r' && mBuffer.get(tEnd - 3) == '\n' && mBuffer.get(tEnd - 2) == '\r'
							&& mBuffer.get(tEnd - 1) == '\n') {
						String[] tLines = new String(mBuffer.array(), 0, tEnd - 4, StandardCharsets.ISO_8859_1).split("\r\n");
						mRequest = new DefaultHttpRequest();
						mRequest.setRequestLine(tLines[0]);
						for (String tLine : tLines) {
							if (tLine.toLowerCase().startsWith("content-length:")) {
								mLength = Integer.parseInt(tLine.substring(15).trim());
							}
						}
						mBuffer.clear();
					}
				}
				if (mRequest == null) {
					return this;
				}
				byte[] tBytes = new byte[Math.min(pIn.remaining(), mLength - mBuffer.position())];
				pIn.get(tBytes);
				mBuffer.put(tBytes);
				if (mBuffer.position() < mLength) {
					return this;
				}
				mRequest.setContent(mBuffer.flip());
				pOut.write(mRequest);
				return null;
			}

			@Override
			public DecodingState finishDecode(ProtocolDecoderOutput pOut) throws Exception {
				return null;
			}
		};
	}

	@Override
	protected void destroy() throws Exception {
	}
}
