/*
 * Gives each trip state a one-byte code from 0x00 to 0x04. getTripState finds a state by a linear
 * scan over values() and returns null for any other byte, so callers must handle null.
 */
package de.jallefen.module.deviceserver.transmission.data.trip;

public enum ETripState
{
	TRIP_STOP((byte) 0x00),
	TRIP_START((byte) 0x01),
	TRIP_ACTIVE((byte) 0x02),
	TRIP_MARKER((byte) 0x03),
	TRIP_RESUME((byte) 0x04);

	private byte mState = 0x00;

	private ETripState(final byte pState)
	{
		this.mState = pState;
	}

	public static final ETripState getTripState(final byte pState)
	{
		for (final ETripState tState : ETripState.values())
		{
			if (tState.getState() == pState)
			{
				return tState;
			}
		}

		return null;
	}

	public byte getState()
	{
		return this.mState;
	}
}
