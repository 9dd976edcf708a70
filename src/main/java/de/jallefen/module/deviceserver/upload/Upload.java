/*
 * Defines how an upload to a device is started, from a resource or its data in a given
 * transmission mode, and how it is interrupted. The integer constants are per-line states that
 * implementations write into a status array.
 */
package de.jallefen.module.deviceserver.upload;

import de.jallefen.module.deviceserver.command.transmitter.ETransmissionMode;
import de.jallefen.module.deviceserver.resources.data.FResourceData;
import de.jallefen.module.deviceserver.resources.resource.FAbstractResource;
import de.jallefen.module.deviceserver.resources.resource.FInvalidResourceException;

import org.slf4j.LoggerFactory;

public interface Upload {
	
	public static final int UPLOADSTATE_OPEN = 0;
	public static final int UPLOADSTATE_TRANSFERRED = 1;
	public static final int UPLOADSTATE_SUCCESS = 2;
	public static final int UPLOADSTATE_FAILURE = 3;
	public static final int UPLOADSTATE_COMPLETE = 4;
	
	/**
	 * Unwraps the resource and delegates to the data overload; if the data can't be read, only an
	 * error is logged, nothing starts and the caller gets no exception.
	 */
	public default void startUpload(FAbstractResource pResource, ETransmissionMode pTransmissionMode) {
		try {
			startUpload(pResource.getResourceData(), pTransmissionMode);
		} catch (FInvalidResourceException tException) {
			LoggerFactory.getLogger(getClass()).error("failed to get resource data", tException);
		}
	}
	public void startUpload(FResourceData pResourceData, ETransmissionMode pTransmissionMode);
	
	public void interrupt();
	
}
