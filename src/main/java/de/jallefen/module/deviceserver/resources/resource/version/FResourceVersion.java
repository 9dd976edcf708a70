/*
 * Adds a key field and the owning resource's id to the base version so it can be stored as a row
 * of the "resourceversions" table; FResourceInfo refers to it through an optional one-to-one
 * relation. Ordering comes unchanged from FBaseVersion, so the two ids play no part in compareTo
 * or isEqual.
 */
package de.jallefen.module.deviceserver.resources.resource.version;

import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.EKeyMode;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.mapping.persistence.annotations.APersistableKey;

//-----------------------------------------------------------------------------
/**
 * Represents the version of a resource
 */
@APersistable(Table=FResourceVersion.RESOURCEVERSION_TABLE)
@AMappable(FieldMode=EFieldMode.ANNOTATED)
public class FResourceVersion
	extends FBaseVersion
//-----------------------------------------------------------------------------
{
	public static final String	RESOURCEVERSION_TABLE				= "resourceversions";
	
	/**
	 * Column names for the key and the owning resource id; both ids start at 0 until set.
	 */
	public static final String	RESOURCEVERSION_FIELD_VERSIONID		= "versionid";
	public static final String	RESOURCEVERSION_FIELD_RESOURCEID	= "resourceid";
	

	// the number of this version
	@AMappableField
	@APersistableKey(KeyMode=EKeyMode.AUTO)
	@APersistableField(Column=RESOURCEVERSION_FIELD_VERSIONID)
	private int			mVersionId		= 0;
	
	// resource id to which this resource belongs
	@AMappableField
	@APersistableField(Column=RESOURCEVERSION_FIELD_RESOURCEID)
	private int			mResourceId		= 0;

	
	public final int getVersionId()
	{
		return this.mVersionId;
	}

	public final void setVersionId(int pVersionId)
	{
		this.mVersionId = pVersionId;
	}

	public final int getResourceId()
	{
		return this.mResourceId;
	}

	public final void setResourceId(int pResourceId)
	{
		this.mResourceId = pResourceId;
	}
}
