/*
 * Holds the name, CRC text and firmware size of one resource as plain mutable fields with no
 * checks. All three start unset: name and CRC as null and the size as -1, which a caller can tell
 * apart from a real size of zero.
 */
package de.jallefen.module.deviceserver.resources.resource.descriptor;

//-----------------------------------------------------------------------------
/**
 * Describes a resource listed in a resource update request to the device
 * server.
 */
public class FResourceDescriptor
//-----------------------------------------------------------------------------
{
	private String mName = null;
	private String mCrc = null;
	private int mFirmwareSize = -1;
	
	
	public final String getName()
	{
		return this.mName;
	}
	
	public final void setName(String pName)
	{
		this.mName = pName;
	}
	
	public final String getCrc()
	{
		return this.mCrc;
	}
	
	public final void setCrc(String pCrc)
	{
		this.mCrc = pCrc;
	}
	
	public final int getFirmwareSize()
	{
		return this.mFirmwareSize;
	}
	
	public final void setFirmwareSize(int pFirmwareSize)
	{
		this.mFirmwareSize = pFirmwareSize;
	}
}
