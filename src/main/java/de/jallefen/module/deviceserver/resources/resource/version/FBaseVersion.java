/*
 * Holds the numeric parts of a resource version (major, minor, micro, build), a software state
 * with its own number, and the raw version text, and orders versions by them. compareTo is the
 * single place where ordering is decided; the five isXxx methods of IVersionComparable only test
 * its sign, so changing the order there changes all of them. The fields carry persistence
 * annotations with the column constants declared here, and the constructors chain so each adds one
 * field to the previous overload.
 */
package de.jallefen.module.deviceserver.resources.resource.version;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceState;

//-----------------------------------------------------------------------------
/**
 * Base version of resource
 */
public class FBaseVersion
	implements IVersionComparable<FBaseVersion>
//-----------------------------------------------------------------------------
{
	/**
	 * Column names used by the annotations below; FResourceVersion inherits these mapped fields.
	 */
	public static final String	RESOURCEVERSION_FIELD_VERSION		= "version";
	public static final String	RESOURCEVERSION_FIELD_MAJOR			= "major";
	public static final String	RESOURCEVERSION_FIELD_MINOR			= "minor";
	public static final String	RESOURCEVERSION_FIELD_MICRO			= "micro";
	public static final String	RESOURCEVERSION_FIELD_BUILD			= "build";
	public static final String	RESOURCEVERSION_FIELD_STATE			= "softwarestate";
	public static final String	RESOURCEVERSION_FIELD_STATENO		= "softwarestateno";
	
	/**
	 * Built per instance from getClass(), so a subclass instance logs under the subclass's name.
	 */
	protected FLogger			mLogger								= FLoggerFactory.getLogger(getClass());
	
	// the resource version string as read from the file
	@AMappableField
	@APersistableField(Column=RESOURCEVERSION_FIELD_VERSION)
	private String				mVersion							= null;
	
	// firmware major version number
	@AMappableField
	@APersistableField(Column=RESOURCEVERSION_FIELD_MAJOR)
	private int					mMajor								= 0;
	
	// firmware minor version number
	@AMappableField
	@APersistableField(Column=RESOURCEVERSION_FIELD_MINOR)
	private int					mMinor								= 0;
	
	// firmware micro version number
	@AMappableField
	@APersistableField(Column=RESOURCEVERSION_FIELD_MICRO)
	private int					mMicro								= 0;
	
	// firmware build timestamp
	@AMappableField
	@APersistableField(Column=RESOURCEVERSION_FIELD_BUILD)
	private long				mBuild								= 0;
	
	// the software state of the firmware
	@AMappableField
	@APersistableField(Column=RESOURCEVERSION_FIELD_STATE)
	private EResourceState		mState								= null;
	
	// the software state build number of the firmware
	@AMappableField
	@APersistableField(Column=RESOURCEVERSION_FIELD_STATENO)
	private int					mStateNo							= 0;
	
	
	public FBaseVersion()
	{
	}
	
	/**
	 * Every overload starts from the no-argument defaults: zero numbers, null state and null
	 * version text.
	 */
	public FBaseVersion(int pMajor)
	{
		this();
		this.mMajor = pMajor;
	}
	
	public FBaseVersion(int pMajor, int pMinor)
	{
		this(pMajor);
		this.mMinor = pMinor;
	}
	
	public FBaseVersion(int pMajor, int pMinor, int pMicro)
	{
		this(pMajor, pMinor);
		this.mMicro = pMicro;
	}
	
	public FBaseVersion(
		int				pMajor,
		int				pMinor,
		int				pMicro,
		EResourceState	pState)
	{
		this(pMajor, pMinor, pMicro);
		this.mState = pState;
	}
	
	public FBaseVersion(
		int				pMajor,
		int				pMinor,
		int				pMicro,
		EResourceState	pState,
		int				pStateNo)
	{
		this(pMajor, pMinor, pMicro, pState);
		this.mStateNo = pStateNo;
	}

	public final String getVersion()
	{
		return this.mVersion;
	}

	public final void setVersion(String pVersion)
	{
		this.mVersion = pVersion;
	}

	public final int getMajor()
	{
		return this.mMajor;
	}

	public final void setMajor(int pMajor)
	{
		this.mMajor = pMajor;
	}

	public final int getMinor()
	{
		return this.mMinor;
	}

	public final void setMinor(int pMinor)
	{
		this.mMinor = pMinor;
	}

	public final int getMicro()
	{
		return this.mMicro;
	}

	public final void setMicro(int pMicro)
	{
		this.mMicro = pMicro;
	}

	public final long getBuild()
	{
		return this.mBuild;
	}

	public final void setBuild(long pBuild)
	{
		this.mBuild = pBuild;
	}

	public final EResourceState getState()
	{
		return this.mState;
	}

	public final void setState(EResourceState pState)
	{
		this.mState = pState;
	}

	public final int getStateNo()
	{
		return this.mStateNo;
	}

	public final void setStateNo(int pStateNo)
	{
		this.mStateNo = pStateNo;
	}
	
	// compares major, minor, micro, state, state number, build and finally
	// the version string
	@Override
	public int compareTo(FBaseVersion pCompareVersion)
	{
		// The explicit throw keeps the Comparable rule that comparing with null fails, before any
		// getter is called on the argument.
		if(pCompareVersion == null)
		{
			throw new NullPointerException();
		}
		
		if(pCompareVersion.getMajor() != this.getMajor())
		{
			// The int differences carry only the sign that matters; e.g. major 3 against 1 returns
			// 2, so callers should test the sign, not the size.
			return this.getMajor() - pCompareVersion.getMajor();
		}
		
		if(pCompareVersion.getMinor() != this.getMinor())
		{
			return this.getMinor() - pCompareVersion.getMinor();
		}
		
		if(pCompareVersion.getMicro() != this.getMicro())
		{
			return this.getMicro() - pCompareVersion.getMicro();
		}
		
		// A null state sorts before every state; otherwise enum declaration order applies, UNKNOWN
		// < ALPHA < BETA < RC < FINAL, so 1.2.3 BETA is below 1.2.3 RC.
		if(pCompareVersion.getState() != this.getState())
		{
			if(this.getState() == null)
			{
				return -1;
			}
			if(pCompareVersion.getState() == null)
			{
				return 1;
			}
			return this.getState().compareTo(pCompareVersion.getState());
		}
		
		if(pCompareVersion.getStateNo() != this.getStateNo())
		{
			return this.getStateNo() - pCompareVersion.getStateNo();
		}
		
		if(pCompareVersion.getBuild() != this.getBuild())
		{
			// Build is a long, so it is compared through Long rather than subtracted, since a long
			// difference could not be returned as an int.
			return new Long(this.getBuild()).compareTo(
				pCompareVersion.getBuild());
		}

		// The version text breaks ties only when both sides have one, compared character by
		// character; if either is null the versions count as equal, e.g. 1.0.0 with text "a"
		// equals 1.0.0 with no text.
		if(
			(this.getVersion() != null)
			&&
			(pCompareVersion.getVersion() != null))
		{
			return this.getVersion().compareTo(pCompareVersion.getVersion());
		}
		
		return 0;
	}

	@Override
	public boolean isLessThan(FBaseVersion pCompareVersion)
	{
		return (this.compareTo(pCompareVersion) < 0);
	}

	@Override
	public boolean isLessEqualThan(FBaseVersion pCompareVersion)
	{
		return (this.compareTo(pCompareVersion) <= 0);
	}

	@Override
	public boolean isEqual(FBaseVersion pCompareVersion)
	{
		// Equality here means compareTo returns 0, so it inherits that method's rules, such as
		// ignoring a one-sided null version text; it is not equals().
		return (this.compareTo(pCompareVersion) == 0);
	}

	@Override
	public boolean isGreaterEqualThan(FBaseVersion pCompareVersion)
	{
		return (this.compareTo(pCompareVersion) >= 0);
	}

	@Override
	public boolean isGreaterThan(FBaseVersion pCompareVersion)
	{
		return (this.compareTo(pCompareVersion) > 0);
	}

	/**
	 * Prints -1, then -1 because tV1 and tV3 share major 1 and differ only in build 1 against 3,
	 * then 1 because RC is declared one place after BETA; tV2 is built but not used.
	 */
	public static void main(String[] args)
	{
		FBaseVersion	tV1 = new FBaseVersion();
		tV1.setMajor(1);
		tV1.setBuild(1);
		
		FBaseVersion	tV2 = new FBaseVersion();
		tV2.setMajor(2);
		
		FBaseVersion	tV3 = new FBaseVersion();
		tV3.setMajor(1);
		tV3.setBuild(3);
		
		System.out.println(new Long(2).compareTo(new Long(4)));
		System.out.println(tV1.compareTo(tV3));
		System.out.println(EResourceState.RC.compareTo(EResourceState.BETA));
	}
}
