/*
 * Event contexts for delayed jobs. CONNECT is the only one, used when a device connects.
 */
package de.jallefen.module.deviceserver.job.delayed;

public enum EDelayedJobContext
{
	CONNECT
}
