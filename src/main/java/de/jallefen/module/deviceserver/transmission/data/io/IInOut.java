/*
 * Contract for reading and replacing a device's digital input and output strings and its analog
 * float values.
 */
package de.jallefen.module.deviceserver.transmission.data.io;

import java.util.List;

public interface IInOut
{
	String getDigitalIn();

	void setDigitalIn(String pDigitalIn);

	String getDigitalOut();

	void setDigitalOut(String pDigitalOut);

	List<Float> getAnalogValues();

	void setAnalogValues(List<Float> pAnalogValues);
}
