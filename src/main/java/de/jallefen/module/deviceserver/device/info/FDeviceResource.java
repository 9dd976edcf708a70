/*
 * Describes one resource of a device module, stored as one row in its own table with a generated
 * key and the id of the module it belongs to. Type, variant, brand and version come from
 * FResourceInfo; this class adds only the two ids and a one-line text form. FDeviceModule creates
 * these through the protected constructor and stamps the module id onto them.
 */
package de.jallefen.module.deviceserver.device.info;

import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.EKeyMode;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.mapping.persistence.annotations.APersistableKey;
import de.jallefen.module.deviceserver.resources.resource.info.FResourceInfo;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;

@AMappable(FieldMode=EFieldMode.ANNOTATED)
@APersistable (Table=FDeviceResource.DEVICERESOURCE_TABLE)
public class FDeviceResource extends FResourceInfo {

	/* ========================================================================================================================== */

	public static final String DEVICERESOURCE_TABLE = "deviceresources";
	// Key column of the resource table.
	public static final String DEVICERESOURCE_FIELD_RESOURCEID = "resourceid";
	// Links a resource row to its module row by the module's id.
	public static final String DEVICERESOURCE_FIELD_MODULEID = "moduleid";

	/* ========================================================================================================================== */

	@AMappableField
	@APersistableKey(KeyMode=EKeyMode.AUTO)
	@APersistableField(Column=DEVICERESOURCE_FIELD_RESOURCEID)
	private int mResourceId = 0;

	// Stays 0 until set by FDeviceModule.createResource or by the caller.
	@AMappableField
	@APersistableField(Column=DEVICERESOURCE_FIELD_MODULEID)
	private int mModuleId = 0;

	/* ========================================================================================================================== */

	public FDeviceResource() {}

	// Protected, so code outside this package and subclasses uses the public no-argument
	// constructor and sets the type another way.
	protected FDeviceResource(EResourceType pResourceType)
	{ super(pResourceType); }

	/* ========================================================================================================================== */

	public int getResourceId() {
		return(mResourceId);
	}

	public void setResourceId(int pResourceId) {
		mResourceId = pResourceId;
	}

	public int getModuleId() {
		return(mModuleId);
	}

	public void setModuleId(int pModuleId) {
		mModuleId = pModuleId;
	}

	/* ========================================================================================================================== */

	@Override
    public String toString() {
		StringBuilder tStringBuilder = new StringBuilder(64);
		
		// Builds one indented line, for example "    Resource [T Variant: v Brand: b]: Version n"
		// for type T, variant v, brand b and version n; null values print as "null".
		tStringBuilder.append("    Resource [");
		tStringBuilder.append(getResourceType());
		tStringBuilder.append(" Variant: ");
		tStringBuilder.append(getVariant());
		tStringBuilder.append(" Brand: ");
		tStringBuilder.append(getBrand());
		tStringBuilder.append("]: Version ");
		tStringBuilder.append(getVersion());
		// The trailing newline lets FDeviceModule.toString simply concatenate resources one per
		// line.
		tStringBuilder.append("\n");
		
		return(tStringBuilder.toString());
	}
	
	/* ========================================================================================================================== */

}
