package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.extended.FDeviceStateTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Decoder class for device state transmissions.
 *
 */
public class FDeviceStateDecoder extends FAbstractCommandDecoder<FDeviceStateTransmission> {

    /**
     * The device state name.
     */
    private String mState = null;

    /**
     * The device state enabled value.
     */
    private boolean mEnabled = false;

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean afterDecodeHeader(final IoSession pSession, final byte[] pIn,
            final ProtocolDecoderOutput pOut) throws FException {
        // State and enabled come from this decoder's settings, not from the header, so every
        // transmission it decodes gets the same values.
        final SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
        final FDeviceStateTransmission tTransmission = this.getTransmission(tConfig);
        if (tTransmission == null) {
            throw new DecoderStateException("No transmission object available on current decoder.");
        }

        tTransmission.setState(mState);
        tTransmission.setEnabled(mEnabled);

        return true;
    }

    /**
     * Sets the state for this transmission.
     *
     * @param pState The state to set
     */
    public final void setState(final String pState) {
        // Applies to all following transmissions of this instance. The state is null if this is
        // never called.
        mState = pState;
    }

    /**
     * Sets if this state is enabled or not.
     *
     * @param pEnabled The following transmissions are related to enabled state
     */
    public final void setEnabled(final boolean pEnabled) {
        // Without a call, transmissions are marked as not enabled.
        mEnabled = pEnabled;
    }
}
