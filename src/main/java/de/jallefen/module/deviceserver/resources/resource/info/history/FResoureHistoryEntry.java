package de.jallefen.module.deviceserver.resources.resource.info.history;

//-----------------------------------------------------------------------------
/**
 * Represents one history entry of a resource
 */
public class FResoureHistoryEntry
//-----------------------------------------------------------------------------
{
	// the history entries timestamp
	private long	mTimestamp	= 0;
	// the user the action corresponds to
	private String	mUser		= null;
	// the comment for the action
	private String	mComment	= null;
	
	
	public final long getTimestamp()
	{
		return this.mTimestamp;
	}
	
	/**
	 * Stored as given. The unit is whatever the caller uses.
	 */
	public final void setTimestamp(long pTimestamp)
	{
		this.mTimestamp = pTimestamp;
	}
	
	public final String getUser()
	{
		return this.mUser;
	}
	
	public final void setUser(String pUser)
	{
		this.mUser = pUser;
	}
	
	public final String getComment()
	{
		return this.mComment;
	}
	
	public final void setComment(String pComment)
	{
		this.mComment = pComment;
	}
}
