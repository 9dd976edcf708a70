/*
 * Carries the type data shared by device modules: device class, device type, module type, revision
 * and option. Only module type, revision and option have persistence annotations; device class and
 * device type are transient and not mapped to columns, so they live only in memory and must be set
 * again after loading. getName joins the set parts into one display name, and toString prints
 * every field on its own labelled line.
 */
package de.jallefen.module.deviceserver.device.info;

import de.jallefen.entity.persistence.FPersistableEntity;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.module.deviceserver.device.types.EDeviceClass;
import de.jallefen.module.deviceserver.device.types.EDeviceType;
import de.jallefen.module.deviceserver.device.types.EModuleOption;
import de.jallefen.module.deviceserver.device.types.EModuleType;

/* ********************************************************************************************************************************** */

public class FModuleInfo extends FPersistableEntity {

	/* ========================================================================================================================== */

	public static final String MODULEINFO_FIELD_MODULETYPE = "moduletype";
	/**
	 * Column names for the persisted fields; subclasses that share this base store these columns
	 * in their own tables.
	 */
	public static final String MODULEINFO_FIELD_REVISION = "revision";
	public static final String MODULEINFO_FIELD_OPTION = "moduleoption";

	/* ========================================================================================================================== */

	private transient EDeviceClass mDeviceClass = null;
	private transient EDeviceType mDeviceType = null;

	/**
	 * Only these three fields carry column annotations, so a loaded module has module type,
	 * revision and option but null device class and device type.
	 */
	@AMappableField
	@APersistableField(Column=MODULEINFO_FIELD_MODULETYPE)
	private EModuleType mModuleType = null;

	@AMappableField
	@APersistableField(Column=MODULEINFO_FIELD_REVISION)
	private String mRevision = null;

	@AMappableField
	@APersistableField(Column=MODULEINFO_FIELD_OPTION)
	private EModuleOption mOption = null;

	/* ========================================================================================================================== */

	public FModuleInfo() {}

	/**
	 * Calls this() first so any setup added to the no-argument constructor also runs here.
	 */
	public FModuleInfo(EDeviceClass pDeviceClass, EDeviceType pDeviceType, EModuleType pModuleType)
	{
		this();
		mDeviceClass = pDeviceClass;
		mDeviceType = pDeviceType;
		mModuleType = pModuleType;
	}

	/* ========================================================================================================================== */

	public String getName()
	{
		// Joins the non-null parts with single spaces and adds a space only once text is already
		// present, so there is never a leading or doubled space.
		StringBuilder tName = new StringBuilder();
		
		if(mDeviceClass != null)
			tName.append(mDeviceClass.name());
		if(mDeviceType != null) {
			if(tName.length() > 0)
				tName.append(" ");
			tName.append(mDeviceType.name());
		}
		// DEVICE and UNKNOWN add nothing to the name; for example a null class, type T and module
		// type DEVICE give "T", while module type X would give "T X". With everything null the
		// result is an empty string.
		if((mModuleType != null) && (mModuleType != EModuleType.DEVICE) && (mModuleType != EModuleType.UNKNOWN)) {
			if(tName.length() > 0)
				tName.append(" ");
			tName.append(mModuleType.name());
		}
		
		return(tName.toString());
	}

	/* ========================================================================================================================== */

	public final EDeviceClass getDeviceClass()
	{ return(mDeviceClass); }

	public final void setDeviceClass(EDeviceClass pDeviceClass)
	{ mDeviceClass = pDeviceClass; }

	public final EDeviceType getDeviceType()
	{ return(mDeviceType); }

	public final void setDeviceType(EDeviceType pDeviceType)
	{ mDeviceType = pDeviceType; }

	/**
	 * Not final, unlike the device class and type accessors, so subclasses may override it.
	 */
	public EModuleType getModuleType()
	{ return(mModuleType); }

	public void setModuleType(EModuleType pModuleType)
	{ mModuleType = pModuleType; }

	public String getRevision()
	{ return(mRevision); }

	public void setRevision(String pRevision)
	{ mRevision = pRevision; }

	public final EModuleOption getOption()
	{ return(mOption); }

	public final void setOption(EModuleOption pOption)
	{ mOption = pOption; }

	/* ========================================================================================================================== */

	@Override
    public String toString() {
		
		StringBuilder tStringBuilder = new StringBuilder(64);
	    
	    // Null fields print as "null", since StringBuilder.append turns a null object into that
	    // text.
	    tStringBuilder.append("Deviceclass: ");
	    tStringBuilder.append(getDeviceClass());
	    tStringBuilder.append("\n");
	    tStringBuilder.append("Devicetype: ");
	    tStringBuilder.append(getDeviceType());
	    tStringBuilder.append("\n");
	    tStringBuilder.append("Moduletype: ");
	    tStringBuilder.append(getModuleType());
	    tStringBuilder.append("\n");
	    tStringBuilder.append("Option: ");
	    tStringBuilder.append(getOption());
	    tStringBuilder.append("\n");
	    tStringBuilder.append("Revision: ");
	    tStringBuilder.append(getRevision());
	    // Ends with a newline so FDeviceModule can append resource lines directly after it.
	    tStringBuilder.append("\n");
	    
	    return(tStringBuilder.toString());
	}

	/* ========================================================================================================================== */

}

/* ********************************************************************************************************************************** */
