/*
 * Holds a reference to one device session handler so that other components can fetch it through
 * the getter; until the setter runs, the getter returns null.
 */
package de.jallefen.module.deviceserver.handler.session;

public class 		FDeviceSessionHandlerHolder
{
	private FAbstractDeviceSessionHandler		mDeviceSessionHandler;
	
	
	/* Getter/Setter methods
	 * *******************************************************************************************
	 */

	public final FAbstractDeviceSessionHandler getDeviceSessionHandler()
	{
		return mDeviceSessionHandler;
	}

	public final void setDeviceSessionHandler(FAbstractDeviceSessionHandler pDeviceSessionHandler)
	{
		mDeviceSessionHandler = pDeviceSessionHandler;
	}
}
