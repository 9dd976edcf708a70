/*
 * Holds one module of a device together with its resources, keyed by resource type so each type
 * appears at most once. Resources are created through createResource or added directly, and are
 * read back singly by type or as a list. The persistence mapping sees the map only as a list,
 * through getResources and setResources. The database key, IMEI and module type data inherited
 * from FModuleInfo sit beside the map, and toString prints the module text followed by one line
 * per resource.
 */
package de.jallefen.module.deviceserver.device.info;

import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.EKeyMode;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.mapping.persistence.annotations.APersistableKey;
import de.jallefen.mapping.persistence.annotations.APersistableRelation;
import de.jallefen.mapping.persistence.relation.ERelationType;
import de.jallefen.module.deviceserver.device.types.EDeviceType;
import de.jallefen.module.deviceserver.device.types.EModuleType;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;

import java.util.ArrayList;
import java.util.HashMap;

@AMappable(FieldMode=EFieldMode.ANNOTATED)
@APersistable (Table=FDeviceModule.DEVICEMODULE_TABLE)
public class FDeviceModule extends FModuleInfo {

	/* ========================================================================================================================== */

	public static final String DEVICEMODULE_TABLE = "devicemodules";
	// Column names, used both in the annotations below and as public constants for code that
	// refers to these columns.
	public static final String DEVICEMODULE_FIELD_MODULEID = "moduleid";
	public static final String DEVICEMODULE_FIELD_IMEI = "imei";

	/* ========================================================================================================================== */

	@AMappableField
	@APersistableKey(KeyMode=EKeyMode.AUTO)
	@APersistableField(Column=DEVICEMODULE_FIELD_MODULEID)
	private int mModuleId = 0;

	// Stored as its own column; it is not derived from any other field here.
	@AMappableField
	@APersistableField(Column=DEVICEMODULE_FIELD_IMEI)
	private long mImei = 0L;

	// The annotation names ArrayList as the mapped type and getResources and setResources as the
	// accessors, so the map's keys are never stored; they are rebuilt from each resource's type.
	@AMappableField(Type=ArrayList.class, Getter="getResources", Setter="setResources")
	@APersistableRelation(Optional=true, RelationType=ERelationType.ONE_TO_MANY)
	private HashMap<EResourceType,FDeviceResource> mResources = new HashMap<EResourceType,FDeviceResource>();

	/* ========================================================================================================================== */

	public FDeviceModule() {}

	// Passes null as the device class, so getName and toString of such a module start with the
	// device type.
	public FDeviceModule(EDeviceType pDeviceType, EModuleType pModuleType)
	{ super(null, pDeviceType, pModuleType); }

	/* ========================================================================================================================== */

	public FDeviceResource createResource(EResourceType pResourceType)
	{
		// Only this package and subclasses can reach this constructor, so outside code gets new
		// resources through this method.
		FDeviceResource tDeviceResource = new FDeviceResource(pResourceType);
        // Copies the module id held at this moment; a later setModuleId on the module does not
        // reach resources already created.
        tDeviceResource.setModuleId(mModuleId);
		// A resource of the same type already in the map is replaced and no longer reachable from
		// this module.
		addResource(tDeviceResource);
		return(tDeviceResource);
	}

	// Keyed by pResource's own type, so adding two resources of one type keeps only the second; a
	// null pResource throws NullPointerException.
	public void addResource(FDeviceResource pResource)
	{ mResources.put(pResource.getResourceType(), pResource); }

	// Returns null when no resource of that type is held.
	public FDeviceResource getResource(EResourceType pResourceType)
	{ return(mResources.get(pResourceType)); }

	/* ========================================================================================================================== */

	public int getModuleId()
	{ return(mModuleId); }

	public void setModuleId(int pModuleId)
	{ mModuleId = pModuleId; }

	public long getImei()
	{ return(mImei); }

	public void setImei(long pImei)
	{ mImei = pImei; }

	public final ArrayList<FDeviceResource> getResources()
	{
		// Both branches return a fresh list, so changes to it never alter the map; the order
		// follows HashMap iteration, not the order of adding.
		if(mResources.isEmpty() == true)
			return(new ArrayList<FDeviceResource>());
		return(new ArrayList<FDeviceResource>(mResources.values()));
	}

	public final void setResources(ArrayList<FDeviceResource> pResources)
	{
		// Clears first, so the list replaces the whole content; if the list holds two resources of
		// one type, the later one wins, and a null list throws after the clear.
		mResources.clear();
		for(FDeviceResource tDeviceResource : pResources)
			mResources.put(tDeviceResource.getResourceType(), tDeviceResource);
	}

	/* ========================================================================================================================== */

	@Override
    public String toString()
	{
		StringBuilder tStringBuilder = new StringBuilder(64);
		
		tStringBuilder.append(super.toString());
		// Each resource's toString ends in a newline, so every resource lands on its own line
		// after the module text.
		for(FDeviceResource tDeviceResource : mResources.values())
			tStringBuilder.append(tDeviceResource);
		
		return(tStringBuilder.toString());
	}
	
	/* ========================================================================================================================== */

}
