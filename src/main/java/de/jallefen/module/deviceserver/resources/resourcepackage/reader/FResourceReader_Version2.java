/*
 * Turns the XML content description of a version 2 resource package into a list of package
 * resources. readResources walks the nesting devices, device, module and resource, and validates
 * each value as it goes. The first problem throws FInvalidResourcePackageException, so a call
 * either returns a complete list or nothing. Each module node gets one module info, filled from
 * its device's class and type and shared by all resources under that module. Per resource, private
 * helpers fill in the file data, then the resource info (variant, brand, version), then the
 * optional descriptor and the optional history, in that fixed order.
 */
package de.jallefen.module.deviceserver.resources.resourcepackage.reader;

import de.jallefen.module.deviceserver.device.info.FModuleInfo;
import de.jallefen.module.deviceserver.device.types.EDeviceClass;
import de.jallefen.module.deviceserver.device.types.EDeviceType;
import de.jallefen.module.deviceserver.device.types.EModuleOption;
import de.jallefen.module.deviceserver.device.types.EModuleType;
import de.jallefen.module.deviceserver.resources.resource.FPackageResource;
import de.jallefen.module.deviceserver.resources.resource.descriptor.FResourceDescriptor;
import de.jallefen.module.deviceserver.resources.resource.info.FResourceInfo;
import de.jallefen.module.deviceserver.resources.resource.info.history.FResoureHistoryEntry;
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
 * Implementation of resource reader for resource package version 2.
 * 
 */
public class FResourceReader_Version2
    extends FResourceReader {

  /**
   * Element and attribute names of the content XML. Some attribute names such as "type" and "crc"
   * are used by more than one element kind, and they are told apart only by which node they are
   * read from.
   */
  private static String CONTENT_DEVICES = "devices";
  private static String CONTENT_DEVICE = "device";
  private static String ATTRIBUTE_DEVICE_CLASS = "class";
  private static String ATTRIBUTE_DEVICE_TYPE = "type";

  private static String CONTENT_MODULE = "module";
  private static String ATTRIBUTE_MODULEINFO_TYPE = "type";
  private static String ATTRIBUTE_MODULEINFO_REVISION = "revision";
  private static String ATTRIBUTE_MODULEINFO_OPTION = "option";

  private static String CONTENT_RESOURCE = "resource";
  private static String ATTRIBUTE_RESOURCE_TYPE = "type";
  private static String ATTRIBUTE_RESOURCE_VARIANT = "variant";
  private static String ATTRIBUTE_RESOURCE_BRAND = "brand";

  private static String CONTENT_FILE = "file";
  private static String ATTRIBUTE_FILE_FORMAT = "format";
  private static String ATTRIBUTE_FILE_CRC = "crc";

  private static String CONTENT_VERSION = "version";
  private static String ATTRIBUTE_VERSION_MAJOR = "major";
  private static String ATTRIBUTE_VERSION_MINOR = "minor";
  private static String ATTRIBUTE_VERSION_MICRO = "micro";
  private static String ATTRIBUTE_VERSION_BUILD = "build";
  private static String ATTRIBUTE_VERSION_STATE = "state";
  private static String ATTRIBUTE_VERSION_STATENO = "stateno";

  private static String CONTENT_DESCRIPTOR = "descriptor";
  private static String ATTRIBUTE_DESCRIPTOR_FIRMWARESIZE = "firmwaresize";
  private static String ATTRIBUTE_DESCRIPTOR_CRC = "crc";

  private static String CONTENT_HISTORY = "history";
  private static String CONTENT_HISTORYENTRY = "entry";
  private static String ATTRIBUTE_HISTORYENTRY_TIMESTAMP = "timestamp";
  private static String ATTRIBUTE_HISTORYENTRY_USER = "user";

  /**
   * Protected, so instances come from subclasses or code in the same package rather than from
   * arbitrary callers.
   */
  protected FResourceReader_Version2() {

    super();
  }

  /**
   * Produces one FPackageResource per resource element, across all modules of all devices. For
   * example, one device with two modules holding three resources each yields six resources, and
   * the two groups of three share one module info per module. Nothing is returned until the whole
   * tree has been validated.
   */
  @Override
  public List<FPackageResource> readResources()
      throws FInvalidResourcePackageException {

    List<FPackageResource> tResourceList = new ArrayList<FPackageResource>();

    // Only the first devices element under the content root is used; a null from first() means the
    // element is absent.
    IXmlElement tDevicesNode = this.getContentRoot().getChildElements(CONTENT_DEVICES).first();
    if (tDevicesNode == null) {
      throw new FInvalidResourcePackageException(this.getResourcePackage(), "devices node ["
                                                                            + CONTENT_DEVICES
                                                                            + "] missed in content file.");
    }
    FXmlIterator tDeviceIterator = tDevicesNode.getChildElements(CONTENT_DEVICE);
    // An empty device list is rejected up front, so the loop below always runs at least once.
    if (tDeviceIterator.getSize() == 0) {
      throw new FInvalidResourcePackageException(this.getResourcePackage(),
                                                 "no device node ["
                                                                + CONTENT_DEVICE
                                                                + "] specified in content file.");
    }
    while (tDeviceIterator.hasNext()) {
      IXmlElement tDeviceNode = tDeviceIterator.next();
      String tDeviceClassValue = tDeviceNode.getAttribute(ATTRIBUTE_DEVICE_CLASS);
      // The class attribute is effectively mandatory: any value that maps to UNKNOWN, including a
      // missing one, aborts the read.
      EDeviceClass tDeviceClass = EDeviceClass.getDeviceClass(tDeviceClassValue);
      if (tDeviceClass == EDeviceClass.UNKNOWN) {
        throw new FInvalidResourcePackageException(this.getResourcePackage(), "unknown device class ["
                                                                              + tDeviceClassValue
                                                                              + "] in content file.");
      }
      String tDeviceTypeValue = tDeviceNode.getAttribute(ATTRIBUTE_DEVICE_TYPE);
      // The type attribute is optional. When it is missing or empty the type stays ALL, and that
      // default still has to pass the class compatibility check below.
      EDeviceType tDeviceType = EDeviceType.ALL;
      if ((tDeviceTypeValue != null) && (tDeviceTypeValue.length() > 0)) {
        tDeviceType = EDeviceType.getDeviceType(tDeviceTypeValue);
        if (tDeviceClass == EDeviceClass.UNKNOWN) {
          throw new FInvalidResourcePackageException(this.getResourcePackage(), "unknown device type ["
                                                                                + tDeviceTypeValue
                                                                                + "] in content file.");
        }
      }
      // Runs for both the defaulted and the explicit type. When the attribute was absent, the raw
      // tDeviceTypeValue in the message may be null.
      if (!tDeviceType.isCompatible(tDeviceClass)) {
        throw new FInvalidResourcePackageException(this.getResourcePackage(), "device type ["
                                                                              + tDeviceTypeValue
                                                                              + "] is not compatible to specified device class ["
                                                                              + tDeviceClassValue
                                                                              + "].");
      }

      FXmlIterator tModuleIterator = tDeviceNode.getChildElements(CONTENT_MODULE);
      // Every device must declare at least one module, otherwise the package is rejected.
      if (tModuleIterator.getSize() == 0) {
        throw new FInvalidResourcePackageException(this.getResourcePackage(), "no module node ["
                                                                              + CONTENT_MODULE
                                                                              + "] specified in content file.");
      }
      while (tModuleIterator.hasNext()) {
        IXmlElement tModuleNode = tModuleIterator.next();

        // A new module info is created for each module node and gets the enclosing device's class
        // and type before the module attributes are applied. The same object is later set on every
        // resource of this module, so a change to it is seen by all of them.
        FModuleInfo tModuleInfo = new FModuleInfo();
        tModuleInfo.setDeviceClass(tDeviceClass);
        tModuleInfo.setDeviceType(tDeviceType);
        this.configureModuleInfo(tModuleInfo, tModuleNode);

        FXmlIterator tResourceIterator = tModuleNode.getChildElements(CONTENT_RESOURCE);
        // Every module must contain at least one resource element.
        if (tResourceIterator.getSize() == 0) {
          throw new FInvalidResourcePackageException(this.getResourcePackage(),
                                                     "no resource node ["
                                                                    + CONTENT_RESOURCE
                                                                    + "] specified in content file.");
        }
        while (tResourceIterator.hasNext()) {
          IXmlElement tResourceNode = tResourceIterator.next();
          String tResourceTypeValue = tResourceNode.getAttribute(ATTRIBUTE_RESOURCE_TYPE);
          // The resource type has to be known before the resource exists, because it is passed
          // into the FResourceInfo constructor below.
          EResourceType tResourceType = EResourceType.getResourceType(tResourceTypeValue);
          if (tResourceType == EResourceType.UNKNOWN) {
            throw new FInvalidResourcePackageException(this.getResourcePackage(),
                                                       "unknown resource type ["
                                                                      + tResourceTypeValue
                                                                      + "] in content file.");
          }

          // The resource comes from the base reader's factory method. Its package and a type-only
          // resource info are set before the helpers run, because configureResourceInfo reads and
          // extends that info.
          FPackageResource tResource = this.createPackageResource();
          tResource.setResourcePackage(this.getResourcePackage());
          tResource.setResourceInfo(new FResourceInfo(tResourceType));
          // The file data is configured first; any exception thrown from here on carries the
          // partly built resource.
          this.configureResource(tResource, tResourceNode);
          tResource.setModuleInfo(tModuleInfo);
          this.configureResourceInfo(tResource, tResourceNode);
          // The descriptor is optional. hasChildElement guards the lookup, and a null from first()
          // is still reported as a missing node.
          if (tResourceNode.hasChildElement(CONTENT_DESCRIPTOR)) {
            IXmlElement tDescriptorNode = tResourceNode.getChildElements(CONTENT_DESCRIPTOR).first();
            if (tDescriptorNode == null) {
              throw new FInvalidResourcePackageException(this.getResourcePackage(),
                                                         tResource,
                                                         "descriptor node ["
                                                                        + CONTENT_DESCRIPTOR
                                                                        + "] missed in content file.");
            }
            this.configureResourceDescriptor(tResource, tDescriptorNode);
          }
          // The history is optional in the same way as the descriptor.
          if (tResourceNode.hasChildElement(CONTENT_HISTORY)) {
            IXmlElement tHistoryNode = tResourceNode.getChildElements(CONTENT_HISTORY).first();
            if (tHistoryNode == null) {
              throw new FInvalidResourcePackageException(this.getResourcePackage(),
                                                         tResource,
                                                         "history node ["
                                                                        + CONTENT_HISTORY
                                                                        + "] missed in content file.");
            }
            this.configureResourceHistory(tResource, tHistoryNode);
          }

          // A resource is appended only after every step for it has succeeded. An exception
          // anywhere abandons the whole list.
          tResourceList.add(tResource);
        }
      }
    }
    // Final guard, so callers never receive an empty list.
    if (tResourceList.isEmpty()) {
      throw new FInvalidResourcePackageException(this.getResourcePackage(),
                                                 "no valid resources found in content file.");
    }
    return tResourceList;
  }

  /**
   * The module type is mandatory and must map to a known EModuleType. The revision is optional and
   * copied as text. The option is optional, but a value that is present must be recognised.
   */
  private final void configureModuleInfo(FModuleInfo pModuleInfo,
                                         IXmlElement pModuleNode)
      throws FInvalidResourcePackageException {

    if (!pModuleNode.hasAttribute(ATTRIBUTE_MODULEINFO_TYPE)) {
      throw new FInvalidResourcePackageException(this.getResourcePackage(),
                                                 "module type attribute ["
                                                                + ATTRIBUTE_MODULEINFO_TYPE
                                                                + "] missed in content file.");
    }
    String tModuleTypeValue = pModuleNode.getAttribute(ATTRIBUTE_MODULEINFO_TYPE);
    EModuleType tModuleType = EModuleType.getModuleType(tModuleTypeValue);
    if (tModuleType == EModuleType.UNKNOWN) {
      throw new FInvalidResourcePackageException(this.getResourcePackage(), "unknown value ["
                                                                            + tModuleTypeValue
                                                                            + "] for module type in content file.");
    }
    pModuleInfo.setModuleType(tModuleType);

    // The revision is stored as the raw attribute string, without parsing.
    if (pModuleNode.hasAttribute(ATTRIBUTE_MODULEINFO_REVISION)) {
      pModuleInfo.setRevision(pModuleNode.getAttribute(ATTRIBUTE_MODULEINFO_REVISION));
    }

    // An unrecognised option is detected by getModuleOption returning null, not by an UNKNOWN
    // constant.
    if (pModuleNode.hasAttribute(ATTRIBUTE_MODULEINFO_OPTION)) {
      String tModuleOptionValue = pModuleNode.getAttribute(ATTRIBUTE_MODULEINFO_OPTION);
      EModuleOption tModuleOption = EModuleOption.getModuleOption(tModuleOptionValue);
      if (tModuleOption == null) {
        throw new FInvalidResourcePackageException(this.getResourcePackage(),
                                                   "unknown value ["
                                                                  + tModuleOptionValue
                                                                  + "] for module option in content file.");
      }
      pModuleInfo.setOption(tModuleOption);
    }
  }

  private final void configureResource(FPackageResource pResource,
                                       IXmlElement pResourceNode)
      throws FInvalidResourcePackageException {

    IXmlElement tFileNode = pResourceNode.getChildElements(CONTENT_FILE).first();
    if (tFileNode == null) {
      throw new FInvalidResourcePackageException(this.getResourcePackage(), pResource,
                                                 "file node ["
                                                                + CONTENT_FILE
                                                                + "] missed in content file.");
    }
    if (!tFileNode.hasAttribute(ATTRIBUTE_FILE_FORMAT)) {
      throw new FInvalidResourcePackageException(this.getResourcePackage(), pResource,
                                                 "file format attribute ["
                                                                + ATTRIBUTE_FILE_FORMAT
                                                                + "] missed in content file.");
    }
    String tResourceFormatValue = tFileNode.getAttribute(ATTRIBUTE_FILE_FORMAT);
    EResourceFormat tResourceFormat = EResourceFormat.getResourceFormat(tResourceFormatValue);
    if (tResourceFormat == EResourceFormat.UNKNOWN) {
      throw new FInvalidResourcePackageException(this.getResourcePackage(), pResource, "unknown value ["
                                                                                       + tResourceFormatValue
                                                                                       + "] for file format in content file.");
    }
    // The format is stored before the crc check, so a missing crc throws with a resource that
    // already holds its format.
    pResource.setFormat(tResourceFormat);

    if (!tFileNode.hasAttribute(ATTRIBUTE_FILE_CRC)) {
      throw new FInvalidResourcePackageException(this.getResourcePackage(), pResource,
                                                 "file crc attribute ["
                                                                + ATTRIBUTE_FILE_CRC
                                                                + "] missed in content file.");
    }
    // The crc is kept as the attribute string and is not parsed or checked against the archive
    // entry here.
    pResource.setCrc(tFileNode.getAttribute(ATTRIBUTE_FILE_CRC));

    String tResourceEntry = tFileNode.getValue();
    if ((tResourceEntry == null) || (tResourceEntry.length() == 0)) {
      throw new FInvalidResourcePackageException(this.getResourcePackage(), pResource,
                                                 "value for file element must not be empty.");
    }
    // The entry is stored before the archive lookup, so the resource passed to the exception
    // already holds the entry name.
    pResource.setResourceEntry(tResourceEntry);
    if (!this.getResourcePackage().hasEntry(tResourceEntry)) {
      throw new FInvalidResourcePackageException(this.getResourcePackage(), pResource, "resource ["
                                                                                       + tResourceEntry
                                                                                       + "] not found in archive.");
    }
  }

  /**
   * Adds variant, brand and version to the resource info that readResources created with the
   * resource type. It must run after that info exists and before anything that reads the version.
   */
  private final void configureResourceInfo(FPackageResource pResource,
                                           IXmlElement pResourceNode)
      throws FInvalidResourcePackageException {

    FResourceInfo tResourceInfo = pResource.getResourceInfo();

    // The variant defaults to ALL when the attribute is absent. A value that is present is mapped
    // through getResourceVariant and stored as returned.
    EResourceVariant tResourceVariant = EResourceVariant.ALL;
    if (pResourceNode.hasAttribute(ATTRIBUTE_RESOURCE_VARIANT)) {
      String tVariantValue = pResourceNode.getAttribute(ATTRIBUTE_RESOURCE_VARIANT);
      tResourceVariant = EResourceVariant.getResourceVariant(tVariantValue);
    }
    tResourceInfo.setVariant(tResourceVariant);

    // The brand defaults to ALL when absent. A present value that maps to UNKNOWN is rejected.
    EResourceBrand tResourceBrand = EResourceBrand.ALL;
    if (pResourceNode.hasAttribute(ATTRIBUTE_RESOURCE_BRAND)) {
      String tBrandValue = pResourceNode.getAttribute(ATTRIBUTE_RESOURCE_BRAND);
      tResourceBrand = EResourceBrand.getResourceBrand(tBrandValue);
      if (tResourceBrand == EResourceBrand.UNKNOWN) {
        throw new FInvalidResourcePackageException(this.getResourcePackage(), pResource, "unknown value ["
                                                                                         + tBrandValue
                                                                                         + "] for brand in content file.");
      }
    }
    tResourceInfo.setBrand(tResourceBrand);

    // The version element is mandatory; only the first one is read.
    IXmlElement tVersionNode = pResourceNode.getChildElements(CONTENT_VERSION).first();
    if (tVersionNode == null) {
      throw new FInvalidResourcePackageException(this.getResourcePackage(), pResource,
                                                 "version node ["
                                                                + CONTENT_VERSION
                                                                + "] missed in content file.");
    }
    // Gathers the version data into Properties for the version handler. The element text goes
    // under "version", and each present attribute goes under its own name. For example, <version
    // major="1" minor="2"/> gives major=1 and minor=2, plus version only when getValue() is
    // non-null. Absent attributes leave their keys unset.
    Properties tVersionProperties = new Properties();
    if (tVersionNode.getValue() != null) {
      tVersionProperties.setProperty("version", tVersionNode.getValue());
    }
    if (tVersionNode.hasAttribute(ATTRIBUTE_VERSION_MAJOR)) {
      tVersionProperties.setProperty("major",
                                     tVersionNode.getAttribute(ATTRIBUTE_VERSION_MAJOR));
    }
    if (tVersionNode.hasAttribute(ATTRIBUTE_VERSION_MINOR)) {
      tVersionProperties.setProperty("minor",
                                     tVersionNode.getAttribute(ATTRIBUTE_VERSION_MINOR));
    }
    if (tVersionNode.hasAttribute(ATTRIBUTE_VERSION_MICRO)) {
      tVersionProperties.setProperty("micro",
                                     tVersionNode.getAttribute(ATTRIBUTE_VERSION_MICRO));
    }
    if (tVersionNode.hasAttribute(ATTRIBUTE_VERSION_BUILD)) {
      tVersionProperties.setProperty("build",
                                     tVersionNode.getAttribute(ATTRIBUTE_VERSION_BUILD));
    }
    if (tVersionNode.hasAttribute(ATTRIBUTE_VERSION_STATE)) {
      tVersionProperties.setProperty("state",
                                     tVersionNode.getAttribute(ATTRIBUTE_VERSION_STATE));
    }
    if (tVersionNode.hasAttribute(ATTRIBUTE_VERSION_STATENO)) {
      tVersionProperties.setProperty("stateno",
                                     tVersionNode.getAttribute(ATTRIBUTE_VERSION_STATENO));
    }
    // The version handler is chosen from the resource info after variant and brand have been set
    // on it, and it fills tVersion from the properties. Its property error is rethrown as a
    // package exception that names the failing property.
    FResourceVersion tVersion = new FResourceVersion();
    try {
      FAbstractVersionHandler tVersionHandler = FAbstractVersionHandler.getVersionHandler(tResourceInfo);
      tVersionHandler.setVersionProperties(tVersion, tVersionProperties);
    }
    catch (FInvalidVersionPropertyException tException) {
      throw new FInvalidResourcePackageException(this.getResourcePackage(), pResource,
                                                 "failed to read property ["
                                                                + tException.getProperty()
                                                                + "] from version node, "
                                                                + tException.getErrorMessage());
    }
    // The version is attached only when the handler has succeeded.
    tResourceInfo.setResourceVersion(tVersion);
  }

  /**
   * The descriptor is attached to the resource before its attributes are validated, so on failure
   * the resource already holds an incomplete descriptor.
   */
  private final void configureResourceDescriptor(FPackageResource pResource,
                                                 IXmlElement pDescriptorNode)
      throws FInvalidResourcePackageException {

    FResourceDescriptor tResourceDescriptor = new FResourceDescriptor();
    pResource.setResourceDescriptor(tResourceDescriptor);

    if (!pDescriptorNode.hasAttribute(ATTRIBUTE_DESCRIPTOR_FIRMWARESIZE)) {
      throw new FInvalidResourcePackageException(this.getResourcePackage(), pResource,
                                                 "descriptor firmware size attribute ["
                                                                + ATTRIBUTE_DESCRIPTOR_FIRMWARESIZE
                                                                + "] missed in content file.");
    }
    // Integer.valueOf accepts only an optionally signed decimal int. For example, "1024" gives
    // 1024, while "0x400", "12 " or "3000000000" throw NumberFormatException, which is reported as
    // an invalid firmware size.
    String tFirmwareSizeValue = pDescriptorNode.getAttribute(ATTRIBUTE_DESCRIPTOR_FIRMWARESIZE);
    try {
      tResourceDescriptor.setFirmwareSize(Integer.valueOf(tFirmwareSizeValue));
    }
    catch (NumberFormatException tException) {
      throw new FInvalidResourcePackageException(this.getResourcePackage(), pResource,
                                                 "value for firmware size ["
                                                                + tFirmwareSizeValue
                                                                + "] invalid.");
    }

    if (!pDescriptorNode.hasAttribute(ATTRIBUTE_DESCRIPTOR_CRC)) {
      throw new FInvalidResourcePackageException(this.getResourcePackage(), pResource,
                                                 "descriptor crc attribute ["
                                                                + ATTRIBUTE_DESCRIPTOR_CRC
                                                                + "] missed in content file.");
    }
    // The descriptor crc is stored as the raw attribute string.
    tResourceDescriptor.setCrc(pDescriptorNode.getAttribute(ATTRIBUTE_DESCRIPTOR_CRC));

    // The element text is the descriptor name; a null or empty value is rejected.
    String tDescriptorName = pDescriptorNode.getValue();
    if ((tDescriptorName == null) || (tDescriptorName.length() == 0)) {
      throw new FInvalidResourcePackageException(this.getResourcePackage(), pResource,
                                                 "value for descriptor element must not be empty.");
    }
    tResourceDescriptor.setName(tDescriptorName);
  }

  /**
   * Adds one history entry per entry child. A history element with no entries is accepted and adds
   * nothing. Entries are appended in document order.
   */
  private final void configureResourceHistory(FPackageResource pResource,
                                              IXmlElement pHistoryNode)
      throws FInvalidResourcePackageException {

    FResourceInfo tResourceInfo = pResource.getResourceInfo();
    FXmlIterator tHistoryEntries = pHistoryNode.getChildElements(CONTENT_HISTORYENTRY);
    while (tHistoryEntries.hasNext()) {
      IXmlElement tHistoryNode = tHistoryEntries.next();
      FResoureHistoryEntry tResoureHistoryEntry = new FResoureHistoryEntry();

      if (!tHistoryNode.hasAttribute(ATTRIBUTE_HISTORYENTRY_TIMESTAMP)) {
        throw new FInvalidResourcePackageException(this.getResourcePackage(), pResource,
                                                   "history timestamp attribute ["
                                                                  + ATTRIBUTE_HISTORYENTRY_TIMESTAMP
                                                                  + "] missed in content file.");
      }
      // The timestamp must parse as a decimal long. For example, "1700" works, while "17.5" or an
      // empty value throw and are reported as invalid.
      String tTimestampValue = tHistoryNode.getAttribute(ATTRIBUTE_HISTORYENTRY_TIMESTAMP);
      try {
        tResoureHistoryEntry.setTimestamp(Long.valueOf(tTimestampValue));
      }
      catch (NumberFormatException tException) {
        throw new FInvalidResourcePackageException(this.getResourcePackage(), pResource,
                                                   "value for timestamp ["
                                                                  + tTimestampValue
                                                                  + "] invalid.");
      }

      // The user is optional and is left unset when the attribute is absent.
      if (tHistoryNode.hasAttribute(ATTRIBUTE_HISTORYENTRY_USER)) {
        tResoureHistoryEntry.setUser(tHistoryNode.getAttribute(ATTRIBUTE_HISTORYENTRY_USER));
      }

      // The comment is the element text, stored as returned even when it is null or empty.
      tResoureHistoryEntry.setComment(tHistoryNode.getValue());

      // Each entry is added to the resource info as soon as it is complete. A later failing entry
      // therefore leaves the earlier ones in place on the abandoned resource.
      tResourceInfo.addResourceHistoryEntry(tResoureHistoryEntry);
    }
  }
}
