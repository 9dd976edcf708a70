/*
 * Builds the content XML of a resource package from a non-empty resource list. The root gets a
 * version-info element with number 2 and one devices element. Each resource then adds its own
 * device, module and resource chain, with version, file, optional history and a descriptor under
 * the resource element. Optional values are left out rather than written empty, and any
 * FXmlException from the XML layer is rethrown as FResourcePackageException.
 */
package de.jallefen.module.deviceserver.resources.resourcepackage.writer;

import de.jallefen.module.deviceserver.resources.resource.FPackageResource;
import de.jallefen.module.deviceserver.resources.resource.info.history.FResoureHistoryEntry;
import de.jallefen.module.deviceserver.resources.resourcepackage.FResourcePackageException;
import de.jallefen.xml.FXmlException;
import de.jallefen.xml.FXmlFactory;
import de.jallefen.xml.IXmlDocument;
import de.jallefen.xml.IXmlElement;

import java.util.List;

/**
 * Holds no instance state, so one writer can serve any number of calls; outside its package and
 * subclasses it is reached through FResourceWriter.getWriter.
 */
public class FResourceWriter_Version2 extends FResourceWriter {

    //
    // package content
    private static final String CONTENT_ROOT = "jallefen-resource-package";

    //
    // package version info
    private static final String CONTENT_VERSIONINFO = "version-info";
    /**
     * Written as the literal value 2 on the version-info element, identifying this layout to
     * readers.
     */
    private static final String ATTRIBUTE_VERSIONINFO_NUMBER = "number";  // format version of resource

    //
    // device info
    private static final String CONTENT_DEVICES = "devices";
    private static final String CONTENT_DEVICE = "device";
    private static final String ATTRIBUTE_DEVICE_CLASS = "class";
    private static final String ATTRIBUTE_DEVICE_TYPE = "type";

    //
    // module info
    private static final String CONTENT_MODULE = "module";
    /**
     * The attribute name type is shared with the device and resource elements; this causes no
     * clash because each attribute belongs to its own element.
     */
    private static final String ATTRIBUTE_MODULEINFO_TYPE = "type";
    private static final String ATTRIBUTE_MODULEINFO_REVISION = "revision";
    private static final String ATTRIBUTE_MODULEINFO_OPTION = "option";

    //
    // resource info
    private static final String CONTENT_RESOURCE = "resource";
    private static final String ATTRIBUTE_RESOURCE_TYPE = "type";
    private static final String ATTRIBUTE_RESOURCE_VARIANT = "variant";
    private static final String ATTRIBUTE_RESOURCE_BRAND = "brand";

    //
    // file info
    private static final String CONTENT_FILE = "file";
    private static final String ATTRIBUTE_FILE_FORMAT = "format";
    private static final String ATTRIBUTE_FILE_CRC = "crc";

    //
    // version info
    private static final String CONTENT_VERSION = "version";
    private static final String ATTRIBUTE_VERSION_MAJOR = "major";
    private static final String ATTRIBUTE_VERSION_MINOR = "minor";
    private static final String ATTRIBUTE_VERSION_MICRO = "micro";
    private static final String ATTRIBUTE_VERSION_BUILD = "build";
    /**
     * Written only when the resource version has a state; stateno additionally needs a stateNo of
     * zero or more.
     */
    private static final String ATTRIBUTE_VERSION_STATE = "state";  // optional
    private static final String ATTRIBUTE_VERSION_STATENO = "stateno";  // optional

    //
    // descriptor info
    private static final String CONTENT_DESCRIPTOR = "descriptor";
    private static final String ATTRIBUTE_DESCRIPTOR_FIRMWARESIZE = "firmwaresize";
    /**
     * Same attribute name as the file crc, but set on the descriptor element and filled from the
     * descriptor's own crc through String.valueOf.
     */
    private static final String ATTRIBUTE_DESCRIPTOR_CRC = "crc";

    //
    // history info
    private static final String CONTENT_HISTORY = "history";
    /**
     * History entries are children of history elements, which sit directly under the resource
     * element.
     */
    private static final String CONTENT_HISTORYENTRY = "entry";
    private static final String ATTRIBUTE_HISTORYENTRY_TIMESTAMP = "timestamp";
    private static final String ATTRIBUTE_HISTORYENTRY_USER = "user";

    //
    // Constructor

    protected FResourceWriter_Version2() {

    }

    //
    // Public methods

    @Override
    public IXmlDocument writeResources(List<FPackageResource> pResources) throws FResourcePackageException {

        //
        // sanity check

        if (pResources.isEmpty()) throw new FResourcePackageException("resource list contains no elements");

        //
        // create resource package content xml

        try {
            // Runs only after the empty-list check, so an empty list yields an exception and never
            // a document without devices; a null list fails on isEmpty with a
            // NullPointerException. A fresh document is created for each call.
            IXmlDocument tContentXml = FXmlFactory.newInstance().newDocument(CONTENT_ROOT);

            //
            // iterate through all resources

            IXmlElement tContentRoot = tContentXml.getRoot();

            // Added first so that version-info precedes devices in the root element.
            tContentRoot.addChild(CONTENT_VERSIONINFO)  // version info node
                .setAttribute(ATTRIBUTE_VERSIONINFO_NUMBER, "2");

            IXmlElement tDevicesNode = tContentRoot.addChild(CONTENT_DEVICES);  // device node

            for (FPackageResource tResource : pResources) {

                // Every resource gets its own device element, even when two resources share class
                // and type; two resources for the same device produce two sibling device elements.
                IXmlElement tDeviceNode = tDevicesNode.addChild(CONTENT_DEVICE);
                tDeviceNode.setAttribute(ATTRIBUTE_DEVICE_CLASS, tResource.getModuleInfo().getDeviceClass().getClassValue());
                tDeviceNode.setAttribute(ATTRIBUTE_DEVICE_TYPE, tResource.getModuleInfo().getDeviceType().getType());

                IXmlElement tModuleNode = tDeviceNode.addChild(CONTENT_MODULE);
                tModuleNode.setAttribute(ATTRIBUTE_MODULEINFO_TYPE, tResource.getModuleInfo().getModuleType().getCaption());
                if (tResource.getModuleInfo().getOption() != null) {  // if module does not provide an option, it will be skipped

                    tModuleNode.setAttribute(ATTRIBUTE_MODULEINFO_OPTION, tResource.getModuleInfo().getOption().getOptionValue());
                }
                tModuleNode.setAttribute(ATTRIBUTE_MODULEINFO_REVISION, tResource.getModuleInfo().getRevision());

                IXmlElement tResourceNode = tModuleNode.addChild(CONTENT_RESOURCE);
                tResourceNode.setAttribute(ATTRIBUTE_RESOURCE_TYPE, tResource.getResourceInfo().getResourceType().getResourceValue());
                tResourceNode.setAttribute(ATTRIBUTE_RESOURCE_VARIANT, tResource.getResourceInfo().getVariant().getVariantValue());
                tResourceNode.setAttribute(ATTRIBUTE_RESOURCE_BRAND, tResource.getResourceInfo().getBrand().getBrandValue());

                IXmlElement tVersionNode = tResourceNode.addChild(CONTENT_VERSION);
                // Numeric version parts are written as decimal text, for example major 2 and minor
                // 10 become major="2" and minor="10".
                tVersionNode.setAttribute(ATTRIBUTE_VERSION_MAJOR, String.valueOf(tResource.getResourceInfo().getResourceVersion().getMajor()));
                tVersionNode.setAttribute(ATTRIBUTE_VERSION_MINOR, String.valueOf(tResource.getResourceInfo().getResourceVersion().getMinor()));
                tVersionNode.setAttribute(ATTRIBUTE_VERSION_MICRO, String.valueOf(tResource.getResourceInfo().getResourceVersion().getMicro()));
                tVersionNode.setAttribute(ATTRIBUTE_VERSION_BUILD, String.valueOf(tResource.getResourceInfo().getResourceVersion().getBuild()));
                if ((tResource.getResourceInfo().getResourceVersion() != null) && (tResource.getResourceInfo().getResourceVersion().getState() != null)) { // if resource version does not provide an state, it will be skipped
                    tVersionNode.setAttribute(ATTRIBUTE_VERSION_STATE, tResource.getResourceInfo().getResourceVersion().getState().getStateValue());
                    // A negative stateNo marks it as unset: -1 writes no stateno attribute, while
                    // 0 writes stateno="0".
                    if (tResource.getResourceInfo().getResourceVersion().getStateNo() >= 0) {
                        tVersionNode.setAttribute(ATTRIBUTE_VERSION_STATENO, String.valueOf(tResource.getResourceInfo().getResourceVersion().getStateNo()));
                    }
                }

                IXmlElement tFileNode = tResourceNode.addChild(CONTENT_FILE);
                tFileNode.setAttribute(ATTRIBUTE_FILE_FORMAT, tResource.getFormat().getResourceFormat());
                tFileNode.setAttribute(ATTRIBUTE_FILE_CRC, tResource.getCrc());
                // The resource entry becomes the text content of the file element, next to its
                // format and crc attributes.
                tFileNode.setValue(tResource.getResourceEntry());

                //
                // if resource provides history information, create history node

                if (!tResource.getResourceInfo().getResourceHistoryEntries().isEmpty()) {

                    // Each history entry gets its own history element holding a single entry
                    // child, so a resource with three entries yields three history elements under
                    // the resource element.
                    for (FResoureHistoryEntry tEntry : tResource.getResourceInfo().getResourceHistoryEntries()) {
                        IXmlElement tHistoryNode = tResourceNode.addChild(CONTENT_HISTORY);
                        IXmlElement tHistoryEntryNode = tHistoryNode.addChild(CONTENT_HISTORYENTRY);
                        // The timestamp is written as decimal text through String.valueOf; the
                        // comment becomes the entry's text content.
                        tHistoryEntryNode.setAttribute(ATTRIBUTE_HISTORYENTRY_TIMESTAMP, String.valueOf(tEntry.getTimestamp()));
                        tHistoryEntryNode.setAttribute(ATTRIBUTE_HISTORYENTRY_USER, tEntry.getUser());
                        tHistoryEntryNode.setValue(tEntry.getComment());
                    }
                }

                //
                // create descriptor node

                IXmlElement tDescriptorNode = tResourceNode.addChild(CONTENT_DESCRIPTOR);
                // The descriptor element is added for every resource; without a descriptor it
                // stays empty, with no attributes or text.
                if (tResource.getResourceDescriptor() != null) {

                    tDescriptorNode.setAttribute(ATTRIBUTE_DESCRIPTOR_FIRMWARESIZE, String.valueOf(tResource.getResourceDescriptor().getFirmwareSize()));
                    tDescriptorNode.setAttribute(ATTRIBUTE_DESCRIPTOR_CRC, String.valueOf(tResource.getResourceDescriptor().getCrc()));
                    tDescriptorNode.setValue(tResource.getResourceDescriptor().getName());
                }
            }

            //
            // return resource package content document

            return tContentXml;

        } catch (FXmlException tException) {

            // Wraps any XML failure and keeps the cause; the partly built document is dropped and
            // never returned.
            throw new FResourcePackageException("failed to create content.xml", tException);
        }
    }
}
