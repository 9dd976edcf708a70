package de.jallefen.module.deviceserver.server.encryption.key;

import java.security.Key;

/**
 * ISessionKey derived instances shall take a byte array, transform into a key
 * instance and provide the created key.
 *
 * Instances are created by the session key factory.
 */
public interface ISessionKey {
	/**
	 * FAbstractSessionKey builds the key once in its constructor and returns that same instance on
	 * every call.
	 */
	Key getKey();
}
