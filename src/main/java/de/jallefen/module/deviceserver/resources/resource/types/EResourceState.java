package de.jallefen.module.deviceserver.resources.resource.types;

//-----------------------------------------------------------------------------
/**
 * Describes the possible software states
 */
public enum EResourceState
//-----------------------------------------------------------------------------
{
	// unknown software state
	UNKNOWN,
	// alpha state of software
	ALPHA,
	// beta state of software
	BETA,
	// release candidate state of software
	RC,
	// final state of software
	FINAL;
	
	// the state's string value representation
	private String	mStateValue	= null;
	
	
	private EResourceState()
	{
		this.mStateValue = this.name().toLowerCase();
	}
	
	private EResourceState(String pStateValue)
	{
		this.mStateValue = pStateValue;
	}
	
	/**
	 * Prefix match in declaration order, so "beta2" gives BETA and "rc1" gives RC. Unlike the
	 * other lookups, null or no match returns null, not UNKNOWN.
	 */
	public static final EResourceState getSoftwareState(String pStateValue)
	{
		if(pStateValue != null)
		{
			for(EResourceState tState : values())
			{
				if(pStateValue.toLowerCase().startsWith(tState.getStateValue()
					.toLowerCase()))
				{
					return tState;
				}
			}
		}
		
		return null;
	}
	
	public String getStateValue()
	{
		return this.mStateValue;
	}
}
