package de.jallefen.plugins.port.serial;

/**
 * Callbacks for serial line signals and errors. Only sigRx and sigTx carry a flag for start and
 * end; the other methods take no argument, so they report only that the event occurred.
 */
public interface ISerialPortStateChangeListener {	
	/**
	 * Fired this event if the receive buffer overflowed.
	 */
	void sigRxOverflow();

	/**
	 * Fired this event if the Data Set Ready signal is set.
	 */
	void sigDSR();
	
	/**
	 * Fired this event if the Clear To Send signal is set.
	 */
	void sigCTS();
	
	/**
	 * Fired this event if the Carrier Detect signal is set.
	 */
	void sigCD();

	/**
	 * Fired this event if a Frame error occurred.
	 */
	void sigFrameErr();

	/**
	 * Fired this event if an overrun occurred.
	 */
	void sigOverrun();

	/**
	 * Fired this event if a Parity error occurred.
	 */
	void sigParityErr();

	/**
	 * Fired this event if the Ring signal is set.
	 */
	void sigRing();


	/**
	 * Fired this event if there is a break in the data arrival.
	 */
	void sigBreak();



	/**
	 * Fired this event when the receive activity starts or ends.
	 */
	void sigRx(boolean pActive);
	
	
	/**
	 * Fired this event when the transmit activity starts or ends.
	 */
	void sigTx(boolean pActive);
}
