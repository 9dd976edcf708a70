package de.jallefen.plugins.port;

/**
 * Listener of a port ({@link FAbstractPort#addListener(IPortListener)}): byte counters, speeds and
 * connection state. The calls may come from any thread.
 */
public interface IPortListener {

  /**
   * @param pCount
   *          total number of bytes received by the port
   */
  void dataReceived(long pCount);

  /**
   * @param pCount
   *          total number of bytes sent by the port
   */
  void dataSent(long pCount);

  /**
   * @param pSpeed
   *          current send speed
   */
  void dataSentSpeed(double pSpeed);

  /**
   * @param pSpeed
   *          current receive speed
   */
  void dataReceivedSpeed(double pSpeed);

  /**
   * The port was connected.
   * 
   * @param pPort
   *          the port
   */
  void portConnected(FAbstractPort pPort);

  /**
   * The port was disconnected.
   * 
   * @param pPort
   *          the port
   */
  void portDisconnected(FAbstractPort pPort);

  /**
   * The port met an error.
   * 
   * @param pPort
   *          the port
   * @param pCause
   *          the error
   */
  void portException(FAbstractPort pPort, Throwable pCause);
}
