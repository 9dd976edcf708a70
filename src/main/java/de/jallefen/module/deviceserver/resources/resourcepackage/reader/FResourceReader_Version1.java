/*
 * Reads a version 1 content descriptor into a list of package resources, using the package and
 * content root that FResourceReader.getReader set on this instance. One device element supplies
 * the device class, device type and resource variant for every resource. Each child of the
 * resources element then becomes one FPackageResource, with its archive file, optional module info
 * and version info filled in. Any bad element throws FInvalidResourcePackageException, so
 * readResources returns either every resource or none.
 */
package de.jallefen.module.deviceserver.resources.resourcepackage.reader;

import de.jallefen.module.deviceserver.device.info.FModuleInfo;
import de.jallefen.module.deviceserver.device.types.EDeviceClass;
import de.jallefen.module.deviceserver.device.types.EDeviceType;
import de.jallefen.module.deviceserver.device.types.EModuleType;
import de.jallefen.module.deviceserver.resources.resource.FPackageResource;
import de.jallefen.module.deviceserver.resources.resource.descriptor.FResourceDescriptor;
import de.jallefen.module.deviceserver.resources.resource.info.FResourceInfo;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceBrand;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceFormat;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceVariant;
import de.jallefen.module.deviceserver.resources.resource.version.FInvalidVersionPropertyException;
import de.jallefen.module.deviceserver.resources.resource.version.FResourceVersion;
import de.jallefen.module.deviceserver.resources.resource.version.handler.FAbstractVersionHandler;
import de.jallefen.module.deviceserver.resources.resourcepackage.FInvalidResourcePackageException;
import de.jallefen.xml.FXmlIterator;
import de.jallefen.xml.IXmlElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Implementation of {@link FResourceReader} for package content version 1.
 * <br>
 */
public class FResourceReader_Version1 extends FResourceReader 
{
	/**
	 * The device element is read once per package, and its class and type values are copied into
	 * every resource's module and resource info.
	 */
	private static String CONTENT_DEVICE = "device";
		
	// class may name an EDeviceClass or an EDeviceType; type may name an EDeviceType or an EResourceVariant
	private static String ATTRIBUTE_DEVICE_CLASS = "class";
	private static String ATTRIBUTE_DEVICE_TYPE = "type";
		
	private static String CONTENT_RESOURCES = "resources";
		
	private static String CONTENT_MODULEINFO = "module-info";
	private static String ATTRIBUTE_MODULEINFO_TYPE = "type";
	private static String ATTRIBUTE_MODULEINFO_REVISION = "revision";
			
	private static String CONTENT_FILE = "file";
	private static String ATTRIBUTE_FILE_FORMAT = "format";
	private static String ATTRIBUTE_FILE_CRC = "crc";
	private static String ATTRIBUTE_FILE_SIZE = "size"; // = FResourceDescriptor
		
	private static String CONTENT_VERSION = "version-info";
	private static String ATTRIBUTE_VERSION_STRING = "string";
	private static String ATTRIBUTE_VERSION_MAJOR = "major";
	private static String ATTRIBUTE_VERSION_MINOR = "minor";
	private static String ATTRIBUTE_VERSION_MICRO = "micro";
	private static String ATTRIBUTE_VERSION_BUILD = "build";
	private static String ATTRIBUTE_VERSION_STATE = "state";
	
	/**
	 * Archive entry name given to a resource descriptor, but only when the file element has a size
	 * attribute and the archive holds an entry of this name.
	 */
	private static String DEFAULT_RESOURCEDESCRIPTOR = "default_gui.txt";
	
	/**
	 * Instances are created through FResourceReader.getReader, which sets the resource package and
	 * content root that readResources reads.
	 */
	protected FResourceReader_Version1()
	{
		
	}

	@Override
	public List<FPackageResource> readResources() throws FInvalidResourcePackageException 
	{
		// Only the first device element is used; any further device elements are ignored.
		IXmlElement tDeviceNode = getContentRoot().getChildElements(CONTENT_DEVICE).first();
		if (tDeviceNode == null) 
		{
		    throw new FInvalidResourcePackageException(getResourcePackage(), "device node [" + CONTENT_DEVICE + "] missed in content file.");
		}
		
		String tDeviceClassValue = tDeviceNode.getAttribute(ATTRIBUTE_DEVICE_CLASS);
		// The class value is first read as a device class; if that fails it is read as a device
		// type and replaced by that type's class, and only a value that is neither ends parsing.
		EDeviceClass tDeviceClass = EDeviceClass.getDeviceClass(tDeviceClassValue);
		if (tDeviceClass == EDeviceClass.UNKNOWN)
		{
			EDeviceType tClassType = EDeviceType.getDeviceType(tDeviceClassValue);
			if (tClassType == EDeviceType.UNKNOWN) 
			{
			    throw new FInvalidResourcePackageException(getResourcePackage(), "unknown device class [" + tDeviceClassValue + "] in content file.");
			}
			tDeviceClass = tClassType.getDeviceClass();
		}
		
		String tDeviceTypeValue = tDeviceNode.getAttribute(ATTRIBUTE_DEVICE_TYPE);
		// Both default to ALL, so a missing or empty type attribute means the package applies to
		// all device types and variants.
		EDeviceType tDeviceType = EDeviceType.ALL;
		EResourceVariant tResourceVariant = EResourceVariant.ALL;
		if (tDeviceTypeValue != null && tDeviceTypeValue.length() > 0)
		{
			// A type value that is not a device type is tried as a resource variant instead; a
			// value that is neither is not an error and leaves both at ALL.
			tDeviceType = EDeviceType.getDeviceType(tDeviceTypeValue);
			if (tDeviceType == EDeviceType.UNKNOWN)
			{
				tDeviceType = EDeviceType.ALL;
				tResourceVariant = EResourceVariant.getResourceVariant(tDeviceTypeValue);
				if (tResourceVariant == EResourceVariant.UNKNOWN)
				{
					tResourceVariant = EResourceVariant.ALL;
				}
			}				
		}
		// The error message reports the raw attribute values, so a type that fell back to ALL
		// shows the original text rather than ALL.
		if (!tDeviceType.isCompatible(tDeviceClass) ) 
		{
		    throw new FInvalidResourcePackageException(getResourcePackage(), "device type [" + tDeviceTypeValue + "] is not compatible to specified device class [" + tDeviceClassValue + "].");
		}
		
		IXmlElement tResourcesNode = getContentRoot().getChildElements(CONTENT_RESOURCES).first();
		if (tResourcesNode == null) 
		{
		    throw new FInvalidResourcePackageException(getResourcePackage(), "resources node [" + CONTENT_RESOURCES + "] missed in content file.");
		}
		
		List<FPackageResource> tResourceList = new ArrayList<FPackageResource>();
		// Each child element of resources is one resource, and the element's own name gives its
		// resource type; a single unknown name rejects the whole package.
		FXmlIterator tResourcesIterator = tResourcesNode.getChildElements();
		while (tResourcesIterator.hasNext())
		{
			IXmlElement tResourceNode = tResourcesIterator.next();
			
			String tResourceTypeValue = tResourceNode.getName();
			EResourceType tResourceType = EResourceType.getResourceType(tResourceTypeValue);
			if (tResourceType == EResourceType.UNKNOWN)
			{
			    throw new FInvalidResourcePackageException(getResourcePackage(), "unknown resource type [" + tResourceTypeValue + "] in content file.");
			}
			
			// Comes from the bean factory as the "packageResource" bean when one has been set,
			// otherwise from the plain constructor.
			FPackageResource tResource = createPackageResource();
			tResource.setResourcePackage(getResourcePackage());
			tResource.setResourceInfo(new FResourceInfo(tResourceType));
			
			// The file element is checked first, so a resource whose file is invalid or absent
			// from the archive fails before its module or version info is read.
			configureResource(tResource, tResourceNode);
					
			// set device properties
			// each resource could have its own module info
			FModuleInfo tModuleInfo = new FModuleInfo();
			tModuleInfo.setDeviceClass(tDeviceClass);
			tModuleInfo.setDeviceType(tDeviceType);
			tResource.setModuleInfo(tModuleInfo);
			if (tResourceNode.hasChildElement(CONTENT_MODULEINFO))
			{
			    // Updates the FModuleInfo just attached, so the device class and type set above
			    // are kept alongside the module type and revision.
			    configureModuleInfo(tResource, tResourceNode);
			}
			
			// set resource properties (depending on resource type)
			FResourceInfo tResourceInfo = tResource.getResourceInfo();
			// Variant and brand are set before configureResourceInfo because that method picks the
			// version handler from this same resource info object.
			tResourceInfo.setVariant(tResourceVariant);
			tResourceInfo.setBrand(EResourceBrand.ALL);
			configureResourceInfo(tResource, tResourceNode);
			
			// store new resource in list
			tResourceList.add(tResource);
		}
		
		// Unknown resource types already threw inside the loop, so the list is empty only when the
		// resources element has no child elements.
		if (tResourceList.isEmpty())
		{
		    throw new FInvalidResourcePackageException(getResourcePackage(), "no valid resources found in content file.");
		}
		
		return tResourceList;
	}
	
	/**
	 * Checks run in this order: file element, format, optional size, crc, entry text, and finally
	 * that the archive contains the entry; the first failure throws.
	 */
	private final void configureResource(FPackageResource pResource, IXmlElement pResourceNode) throws FInvalidResourcePackageException
	{
		IXmlElement tFileNode = pResourceNode.getChildElements(CONTENT_FILE).first();
		if (tFileNode == null) 
		{
		    throw new FInvalidResourcePackageException(getResourcePackage(), pResource, "file node [" + CONTENT_FILE + "] missed in content file.");
		}
		
		if (!tFileNode.hasAttribute(ATTRIBUTE_FILE_FORMAT)) 
		{
		    throw new FInvalidResourcePackageException(getResourcePackage(), pResource, "file format attribute [" + ATTRIBUTE_FILE_FORMAT + "] missed in content file.");
		}
		String tResourceFormatValue = tFileNode.getAttribute(ATTRIBUTE_FILE_FORMAT);
		EResourceFormat tResourceFormat = EResourceFormat.getResourceFormat(tResourceFormatValue); 
		if (tResourceFormat == EResourceFormat.UNKNOWN)
		{
		    throw new FInvalidResourcePackageException(getResourcePackage(), pResource, "unknown value [" + tResourceFormatValue + "] for file format in content file.");
		}
		pResource.setFormat(tResourceFormat);
		
		// A resource descriptor is created only when a size is given; without one the resource
		// keeps whatever descriptor it already had.
		if (tFileNode.hasAttribute(ATTRIBUTE_FILE_SIZE))
		{
			FResourceDescriptor tResourceDescriptor = new FResourceDescriptor();
			String tSizeValue = tFileNode.getAttribute(ATTRIBUTE_FILE_SIZE);
			try
			{
				// A size such as "2048" is stored as 2048; text such as "2k" makes Integer.valueOf
				// throw and is reported as an invalid size.
				tResourceDescriptor.setFirmwareSize(Integer.valueOf(tSizeValue));
			}
			catch (NumberFormatException tException)
			{
			    throw new FInvalidResourcePackageException(getResourcePackage(), pResource, "value for file size [" + tSizeValue + "] invalid.");
            }
			if (getResourcePackage().hasEntry(DEFAULT_RESOURCEDESCRIPTOR))
			{
				tResourceDescriptor.setName(DEFAULT_RESOURCEDESCRIPTOR);
			}
			pResource.setResourceDescriptor(tResourceDescriptor);
		}
		
		if (!tFileNode.hasAttribute(ATTRIBUTE_FILE_CRC)) 
		{
		    throw new FInvalidResourcePackageException(getResourcePackage(), pResource, "file crc attribute [" + ATTRIBUTE_FILE_CRC + "] missed in content file.");
		}
		// The crc is stored as the raw attribute text and is not parsed or checked here.
		pResource.setCrc(tFileNode.getAttribute(ATTRIBUTE_FILE_CRC));
		
		// The element's text content is the archive entry name of the resource file.
		String tResourceEntry = tFileNode.getValue();
		if (tResourceEntry == null || tResourceEntry.length() == 0)
		{
		    throw new FInvalidResourcePackageException(getResourcePackage(), pResource, "value for file element must not be empty.");					
		}
		// The entry is stored before the archive lookup, so the resource already carries the name
		// when the missing-entry exception is thrown.
		pResource.setResourceEntry(tResourceEntry);		
		
		if (!getResourcePackage().hasEntry(tResourceEntry)) 
		{
		    throw new FInvalidResourcePackageException(getResourcePackage(), pResource, "resource not found in archive.");
		}
	}
			
	/**
	 * Called only when the resource element has a module-info child, so the null check below
	 * guards against a differing lookup rather than the normal path.
	 */
	private final void configureModuleInfo(FPackageResource pResource, IXmlElement pResourceNode) throws FInvalidResourcePackageException
	{
		IXmlElement tModuleInfoNode = pResourceNode.getChildElements(CONTENT_MODULEINFO).first();
		if (tModuleInfoNode == null) 
		{
		    throw new FInvalidResourcePackageException(getResourcePackage(), pResource, "moduleinfo node [" + CONTENT_MODULEINFO + "] missed in content file.");
		}
		
		if (!tModuleInfoNode.hasAttribute(ATTRIBUTE_MODULEINFO_TYPE)) 
		{
			throw new FInvalidResourcePackageException(getResourcePackage(), pResource, "module type attribute [" + ATTRIBUTE_MODULEINFO_TYPE + "] missed in content file.");
		}
		String tModuleTypeValue = tModuleInfoNode.getAttribute(ATTRIBUTE_MODULEINFO_TYPE);
		// A present but unrecognised module type does not fail; it becomes DEVICE, whereas a
		// missing type attribute throws.
		EModuleType tModuleType = EModuleType.getModuleType(tModuleTypeValue);
		if (tModuleType == EModuleType.UNKNOWN)
		{
			tModuleType = EModuleType.DEVICE;
		}
		
		FModuleInfo tModuleInfo = pResource.getModuleInfo();
		tModuleInfo.setModuleType(tModuleType);
		
		if (tModuleInfoNode.hasAttribute(ATTRIBUTE_MODULEINFO_REVISION))
		{
			// The revision is kept as plain text and only set when the attribute exists.
			tModuleInfo.setRevision(tModuleInfoNode.getAttribute(ATTRIBUTE_MODULEINFO_REVISION));
		}
	}
	
	/**
	 * Collects the version-info attributes into Properties under the keys version, major, minor,
	 * micro, build and state; "version" always gets a value, falling back to "unknown", while the
	 * others are only present when their attribute is.
	 */
	private void configureResourceInfo(FPackageResource pResource, IXmlElement pResourceNode) throws FInvalidResourcePackageException
	{
		IXmlElement tVersionNode = pResourceNode.getChildElements(CONTENT_VERSION).first();
		if (tVersionNode == null)
		{
		    throw new FInvalidResourcePackageException(getResourcePackage(), pResource, "version node [" + CONTENT_VERSION + "] missed in content file.");
		}
		
		Properties tVersionProperties = new Properties();
		if (tVersionNode.hasAttribute(ATTRIBUTE_VERSION_STRING))
		{
			tVersionProperties.setProperty("version", tVersionNode.getAttribute(ATTRIBUTE_VERSION_STRING));
		}
		else
		{
			tVersionProperties.setProperty("version", "unknown");
		}
		if (tVersionNode.hasAttribute(ATTRIBUTE_VERSION_MAJOR))
		{
			tVersionProperties.setProperty("major", tVersionNode.getAttribute(ATTRIBUTE_VERSION_MAJOR));
		}
		if (tVersionNode.hasAttribute(ATTRIBUTE_VERSION_MINOR))
		{
			tVersionProperties.setProperty("minor", tVersionNode.getAttribute(ATTRIBUTE_VERSION_MINOR));
		}
		if (tVersionNode.hasAttribute(ATTRIBUTE_VERSION_MICRO))
		{
			tVersionProperties.setProperty("micro", tVersionNode.getAttribute(ATTRIBUTE_VERSION_MICRO));
		}
		if (tVersionNode.hasAttribute(ATTRIBUTE_VERSION_BUILD))
		{
			tVersionProperties.setProperty("build", tVersionNode.getAttribute(ATTRIBUTE_VERSION_BUILD));
		}
		if (tVersionNode.hasAttribute(ATTRIBUTE_VERSION_STATE))
		{
			tVersionProperties.setProperty("state", tVersionNode.getAttribute(ATTRIBUTE_VERSION_STATE));
		}
		
		FResourceVersion tVersion = new FResourceVersion();
		FResourceInfo tResourceInfo = pResource.getResourceInfo();
		try
		{
			// The handler is chosen from the resource info, whose type, variant and brand are
			// already set, and it converts the properties into the FResourceVersion.
			FAbstractVersionHandler tVersionHandler = FAbstractVersionHandler.getVersionHandler(tResourceInfo);
			tVersionHandler.setVersionProperties(tVersion, tVersionProperties);
		}
		catch (FInvalidVersionPropertyException tException)
		{
		    // Rewraps the handler's error as a package error that names the property that could
		    // not be read.
		    throw new FInvalidResourcePackageException(getResourcePackage(), pResource, "failed to read property [" + tException.getProperty() + "] from version node, " + tException.getErrorMessage());
		}                	

		// The version is attached only after the handler has succeeded, so a failed conversion
		// leaves the resource info without a version.
		tResourceInfo.setResourceVersion(tVersion);
	}
}
