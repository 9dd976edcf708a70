/*
 * Gathers a resource's type, variant, brand and version record into one persistable entity, and
 * turns version properties into a readable version text. setSoftware fills the version record,
 * creating it on first use, and getVersion reads it back; both go through a version handler that
 * FAbstractVersionHandler picks for this info. getName and toString build on getVersion, so they
 * show "null" for the version until a version record exists. The history list lives only in memory
 * beside the mapped fields.
 */
package de.jallefen.module.deviceserver.resources.resource.info;

import de.jallefen.entity.persistence.FPersistableEntity;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.mapping.persistence.annotations.APersistableRelation;
import de.jallefen.mapping.persistence.relation.ERelationType;
import de.jallefen.module.deviceserver.resources.resource.info.history.FResoureHistoryEntry;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceBrand;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceVariant;
import de.jallefen.module.deviceserver.resources.resource.version.FInvalidVersionPropertyException;
import de.jallefen.module.deviceserver.resources.resource.version.FResourceVersion;
import de.jallefen.module.deviceserver.resources.resource.version.handler.FAbstractVersionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

//-----------------------------------------------------------------------------
/**
 * Represents general information about a resource, such as resource type,
 * variant, brand, version identification
 */
@SuppressWarnings("serial")
public class FResourceInfo
	extends FPersistableEntity
//-----------------------------------------------------------------------------
{
	/**
	 * Column names for the three enum fields; the annotations below refer to these constants, so
	 * changing one changes the mapped column.
	 */
	public static final String		RESOURCEINFO_FIELD_RESOURCETYPE		= "resourcetype";
	public static final String		RESOURCEINFO_FIELD_VARIANT			= "variant";
	public static final String		RESOURCEINFO_FIELD_BRAND			= "brand";
	
	// resource type of this resource info
	@AMappableField
	@APersistableField(Column=RESOURCEINFO_FIELD_RESOURCETYPE)
	private EResourceType			mResourceType							= null;
	
	// resource variant of this resource info
	@AMappableField
	@APersistableField(Column=RESOURCEINFO_FIELD_VARIANT)
	private EResourceVariant		mVariant								= EResourceVariant.ALL;
	
	// resource brand of this resource info
	@AMappableField
	@APersistableField(Column=RESOURCEINFO_FIELD_BRAND)
	private EResourceBrand			mBrand									= EResourceBrand.ALL;
	
	// components of the resource's version
	@AMappableField
	@APersistableRelation(RelationType=ERelationType.ONE_TO_ONE, Optional=true)
	private FResourceVersion		mResourceVersion						= null;
	
	// the resource's history
	private transient List<FResoureHistoryEntry>	mResourceHistoryEntries	= new ArrayList<FResoureHistoryEntry>();
	
	
	/**
	 * Leaves type and version record null, while variant and brand start as ALL.
	 */
	public FResourceInfo()
	{
	}
	
	public FResourceInfo(EResourceType pResourceType)
	{
		this();
		this.mResourceType = pResourceType;
	}
	
	/**
	 * Returns null until a version record is set; otherwise the handler chosen for this info
	 * formats the record.
	 */
	public String getVersion()
	{
		if(this.mResourceVersion == null)
		{
			return null;
		}
	
		FAbstractVersionHandler tVersionHandler =
			FAbstractVersionHandler.getVersionHandler(this);
		
		return tVersionHandler.getVersion(this.mResourceVersion);
	}
	
	public void setSoftware(Properties pSoftwareProperties)
	{
		if(this.mResourceVersion == null)
		{
			this.mResourceVersion = new FResourceVersion();
		}
		
		// valueOf matches the constant name exactly, so "STANDARD" works but the short value "STD"
		// or a lower-case name throws IllegalArgumentException, which is not caught here; the
		// variant is set before the handler lookup below, which receives this info.
		if(pSoftwareProperties.containsKey("variant"))
		{
			this.setVariant(EResourceVariant.valueOf(
				pSoftwareProperties.getProperty("variant")));
		}
		
		FAbstractVersionHandler tVersionHandler =
			FAbstractVersionHandler.getVersionHandler(this);
		
		try
		{
			tVersionHandler.setVersionProperties(
				this.mResourceVersion,
				pSoftwareProperties);
		}
		catch (FInvalidVersionPropertyException tException)
		{
			// Invalid properties are only logged, so the caller gets no signal, and this method
			// does not reset the version record afterwards.
			this.mLogger.error("failed to set version properties",
				tException);
		}
	}
	
	/**
	 * Example: type FIRMWARE with a handler that yields "1.2.3" gives "FIRMWARE 1.2.3"; type
	 * UNKNOWN gives just "1.2.3", and with no version record the text "null" is appended.
	 */
	public String getName()
	{
		StringBuilder	tName = new StringBuilder();
		
		if(this.mResourceType != EResourceType.UNKNOWN)
		{
			tName.append(this.mResourceType.name());
			tName.append(" ");
		}
		
		tName.append(this.getVersion());
		
		return tName.toString();
	}

	public final EResourceType getResourceType()
	{
		return this.mResourceType;
	}

	public void setResourceType(EResourceType pResourceType)
	{
		this.mResourceType = pResourceType;
	}

	public final EResourceVariant getVariant()
	{
		return this.mVariant;
	}

	/**
	 * A null argument falls back to ALL, the same default the field starts with.
	 */
	public final void setVariant(EResourceVariant pVariant)
	{
		if(pVariant == null)
		{
			this.mVariant = EResourceVariant.ALL;
		}
		else
		{
			this.mVariant = pVariant;
		}
	}

	public final EResourceBrand getBrand()
	{
		return this.mBrand;
	}

	/**
	 * Same null-to-ALL rule as setVariant.
	 */
	public final void setBrand(EResourceBrand pBrand)
	{
		if(pBrand == null)
		{
			this.mBrand = EResourceBrand.ALL;
		}
		else
		{
			this.mBrand = pBrand;
		}
	}

	public final FResourceVersion getResourceVersion()
	{
		return this.mResourceVersion;
	}

	public final void setResourceVersion(FResourceVersion pResourceVersion)
	{
		this.mResourceVersion = pResourceVersion;
	}

	/**
	 * Returns the live list, so the caller's changes affect this info; unlike the other fields the
	 * list is transient and carries no mapping annotation.
	 */
	public final List<FResoureHistoryEntry> getResourceHistoryEntries()
	{
		return this.mResourceHistoryEntries;
	}

	public void addResourceHistoryEntry(
		FResoureHistoryEntry pResoureHistoryEntry)
	{
		this.mResourceHistoryEntries.add(pResoureHistoryEntry);
	}
	
	/**
	 * Two lines of text; a missing version record shows as "Versionstring: null".
	 */
	@Override
	public String toString()
	{
		StringBuilder	tStringBuilder = new StringBuilder(64);
		
		tStringBuilder.append("Resourcetype: ");
		tStringBuilder.append(this.getResourceType());
		tStringBuilder.append(" Variant: ");
		tStringBuilder.append(this.getVariant());
		tStringBuilder.append(" Brand: ");
		tStringBuilder.append(this.getBrand());
		tStringBuilder.append("\n");
		
		tStringBuilder.append("Versionstring: ");
		tStringBuilder.append(this.getVersion());
		tStringBuilder.append("\n");
		
		return tStringBuilder.toString();
	}
}
