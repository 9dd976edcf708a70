package de.jallefen.module.deviceserver.server.proxy.raw;

import de.jallefen.module.deviceserver.server.proxy.FAbstractProxyConnector;

/**
 * Proxy connector for raw proxy connections.
 */

public class FRawProxyConnector extends FAbstractProxyConnector {

}
