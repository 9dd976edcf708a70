/*
 * Contract for delayed jobs: the job manager calls setImei, then execute.
 */
package de.jallefen.module.deviceserver.job.delayed;

public interface IDelayedJob
{
	public void setImei(long pImei);
	public String getName();
	public void execute();
}
