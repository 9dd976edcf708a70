package de.jallefen.plugins.port;

/**
 * Life cycle of a port: create it under a name, connect, disconnect and close it.
 */
public interface IPort {

  /**
   * Creates the port under the given name; an open port is closed first.
   * 
   * @param pName
   *          port name, e.g. <code>tcp://127.0.0.1:4444</code> or a device name
   * @throws Exception
   *           if the port can't be created
   */
  void portCreate(String pName) throws Exception;

  /**
   * Closes the port (disconnecting it first).
   * 
   * @throws Exception
   *           if closing fails
   */
  void portClose() throws Exception;

  /**
   * Connects the port, so that bytes flow.
   * 
   * @throws Exception
   *           if the connection can't be made
   */
  void portConnect() throws Exception;

  /**
   * Disconnects the port.
   * 
   * @throws Exception
   *           if disconnecting fails
   */
  void portDisconnect() throws Exception;

  /**
   * @return <code>true</code> while the port is connected
   */
  boolean portIsConnected();
}
