/*
 * Lists the two modes a history job can use: CLEAR and SYNC.
 */
package de.jallefen.module.deviceserver.history.types;

public enum EHistoryJobMode
{
	CLEAR,
	SYNC;
}
