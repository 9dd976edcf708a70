/*
 * Holds every GPRMC position in arrival order, with a cursor that next() advances one step at a
 * time and current() reads. Both return null instead of moving past either end.
 */
package de.jallefen.plugins.map;

import de.jallefen.object.gps.FGpsGprmc;

import java.util.LinkedList;
import java.util.List;

public class FMapCache
{
	private List<FGpsGprmc> mCache = new LinkedList<FGpsGprmc>();
	private int mPointer = -1; // before the first position: next() returns it
	
	public FMapCache add(FGpsGprmc pGprmc)
	{
		this.mCache.add(pGprmc);
		return this;
	}
	
	public FGpsGprmc current()
	{
		if(mPointer >= 0 && mPointer < mCache.size())
		{
			return this.mCache.get(mPointer);
		}
		return null;
	}
	
	public FGpsGprmc next()
	{
		if(mPointer < mCache.size() - 1)
		{
			return this.mCache.get(++mPointer);
		}
		return null;
	}
	
	/**
	 * Positions are sorted by their state letter, ignoring case: "A" is valid, "V" is invalid, and
	 * any other letter ends up in neither list.
	 */
	public List<FGpsGprmc> getValidPositions()
	{
		List<FGpsGprmc> tValids = new LinkedList<FGpsGprmc>();
		for(FGpsGprmc tPosition : mCache)
		{
			if(tPosition.mState.toUpperCase().equals("A"))
				tValids.add(tPosition);
		}
		return tValids;
	}

	public List<FGpsGprmc> getInvalidPositions()
	{
		List<FGpsGprmc> tInvalids = new LinkedList<FGpsGprmc>();
		for(FGpsGprmc tPosition : mCache)
		{
			if(tPosition.mState.toUpperCase().equals("V"))
				tInvalids.add(tPosition);
		}
		return tInvalids;
	}
}
