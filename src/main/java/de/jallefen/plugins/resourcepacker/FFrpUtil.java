/*
 * Builds the content.xml description of one or more resources as a string and packs it with the
 * resource files into a zip archive. generateFrp and generateSingleFrp write that XML to
 * content.xml relative to the working directory, hand it and the resource file paths to
 * FResourceUtil.zip and then delete it, so every packing run shares that one file name. Each
 * resource becomes one device, module and resource element. saveResources or saveResource add the
 * header and the closing tags around those elements.
 */
package de.jallefen.plugins.resourcepacker;

import de.jallefen.module.deviceserver.resources.resource.FInvalidResourceException;
import de.jallefen.module.deviceserver.resources.resource.FPackageResource;
import de.jallefen.module.deviceserver.resources.resource.info.history.FResoureHistoryEntry;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.util.FFileUtils;
import de.jallefen.util.FMD5Checksum;
import de.jallefen.util.FResourceUtil;
import de.jallefen.util.FUtil;
import de.jallefen.xml.FXmlException;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Class which generates the FRP-Zip for a a given file.
 */
@SuppressWarnings("nls")
public class FFrpUtil {

	/**
	 * Only its name is used as the zip input and its path for deletion; both refer to the same
	 * relative content.xml that the generate methods write.
	 */
	private static final File mXml = new File("content.xml");

	private static final String XML_SCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String SCHEMA_LOCATION = "http://www.jallefen-solutions.de/schemas/jallefen-resource-package_v2.xsd";


	/**
	 * Generates a zip of the given files and their content.xml.
	 * 
	 * @param pTarget
	 *            The package (zip) to write
	 * @param pFiles
	 *            Files which will be packed, one for each resource
	 * @param pResource
	 *            The resources described in the content.xml.
	 */
	public static void generateFrp(File pTarget, List<File> pFiles, List<FPackageResource> pResource) {

		final File tXml = new File("content.xml");

		FFileUtils.writeFile(tXml, FFrpUtil.saveResources(pFiles, pResource).toString(), "UTF-8");
		Vector<String> tVec = new Vector<String>();
		for (File tFile : pFiles) {
			tVec.addElement(tFile.getAbsolutePath());
		}
		// The XML is added by its relative name, which matches where writeFile put it just before.
		tVec.addElement(FFrpUtil.mXml.getName());
		FResourceUtil.zip(tVec, pTarget.getPath());
		// Removed after zipping, so the descriptor survives only inside the archive.
		FFileUtils.deleteFile(FFrpUtil.mXml.getPath());
	}

	private static void zip(File pTestFile) {
		Vector<String> tVec = new Vector<String>();
		tVec.addElement(pTestFile.getAbsolutePath());
		tVec.addElement(FFrpUtil.mXml.getName());
		String tFileName = pTestFile.getName();
		// The archive name comes from the resource file name: fw.bin becomes fw.frp, while a name
		// without the .bin ending is used unchanged.
		if (tFileName.endsWith(".bin")) {
			tFileName = FUtil.replace(tFileName, ".bin", ".frp");
		}
		FResourceUtil.zip(tVec, tFileName);
		FFileUtils.deleteFile(FFrpUtil.mXml.getPath());
	}

	/**
	 * Generates a xml-String for a selected file (content.xml)
	 * 
	 * @param pFiles
	 *            Files which will be packed, one for each resource
	 * @param pResources
	 *            The resources described in the content.xml.
	 * @return The content.xml as a StringBuilder.
	 */
	public static StringBuilder saveResources(List<File> pFiles,List<FPackageResource> pResources) {
		StringBuilder tBuilder = new StringBuilder();
		FFrpUtil.addXmlTag(tBuilder);
		// Resources and files are paired by index, so pFiles needs at least as many entries as
		// pResources; extra files get no element here, though generateFrp still puts them in the
		// archive.
		for(int i = 0; i < pResources.size(); i++){
			FFrpUtil.createResourceTage(tBuilder, pResources.get(i), pFiles.get(i));
		}
		// Closes the devices and root elements that addXmlTag opened; each device element between
		// them is already closed by createResourceTage.
		tBuilder.append("</devices>\n");
		tBuilder.append("</jallefen-resource-package>");
		return tBuilder;

	}



	/**
	 * Writes the XML declaration, the root element with its schema location, the version-info
	 * element with number 2 and the opening devices tag.
	 */
	private static void addXmlTag(StringBuilder pBuilder) {
		pBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n");
		pBuilder.append("<jallefen-resource-package xmlns:xsi=\"" + FFrpUtil.XML_SCHEMA_INSTANCE + "\" xsi:noNamespaceSchemaLocation=\""
				+ FFrpUtil.SCHEMA_LOCATION + "\">\n");
		FResourceUtil.appendTab(pBuilder, 1);
		pBuilder.append("<version-info number=\"2\"/>\n");
		FResourceUtil.appendTab(pBuilder, 2);
		pBuilder.append("<devices>\n");
	}
	
	private static void createResourceTage(StringBuilder pBuilder, FPackageResource pResource, File pFile){
		String tMD5 = null;
		try {
			// If the checksum cannot be computed, the stack trace is printed and the crc attribute
			// later holds the literal text null, because string concatenation turns a null
			// reference into null.
			tMD5 =  FMD5Checksum.getFileMD5Checksum(pFile.getPath());
		} catch (Exception tEx) {
			tEx.printStackTrace();
		}



		FResourceUtil.appendTab(pBuilder, 2);
		pBuilder.append("<device class=\""+pResource.getModuleInfo().getDeviceClass().toString().toLowerCase()+"\" type=\""+pResource.getModuleInfo().getDeviceType().getType().toLowerCase()+"\">");
		pBuilder.append("\n");
		FResourceUtil.appendTab(pBuilder, 3);
		// Modules whose type caption is gps, in any letter case, get an extra option attribute
		// with value ublox.
		if(pResource.getModuleInfo().getModuleType().getCaption().equalsIgnoreCase("gps")){
			pBuilder.append("<module type=\""+pResource.getModuleInfo().getModuleType().toString().toLowerCase()+"\" option=\"ublox\">\n");			
		}
		else{
			pBuilder.append("<module type=\""+pResource.getModuleInfo().getModuleType().toString().toLowerCase()+"\">\n");
		}

		FResourceUtil.appendTab(pBuilder, 4);
		// agps resources carry only the type attribute; every other type also gets its variant
		// value and a fixed brand attribute.
		if(pResource.getResourceInfo().getResourceType().toString().equalsIgnoreCase("agps")){
			pBuilder.append("<resource type=\""+pResource.getResourceInfo().getResourceType().toString().toLowerCase() + "\">\n");
		}
		else{			
			pBuilder.append("<resource type=\""+pResource.getResourceInfo().getResourceType().toString().toLowerCase() + "\" variant=\""+pResource.getResourceInfo().getVariant().getVariantValue().toLowerCase()+"\" brand=\"jallefen\">\n");
		}
		FResourceUtil.appendTab(pBuilder, 5);

		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date tDDate = new Date();
		String tDataFormated = dateFormat.format(tDDate);

		// Only the firmware type gets numeric version attributes from the resource version; every
		// other type is versioned by the current local time in the format yyyy/MM/dd HH:mm:ss, so
		// packing the same file twice gives different versions.
		if(!pResource.getResourceInfo().getResourceType().getResourceValue().equals("firmware")){
			pBuilder.append("<version>"+tDataFormated+"</version>\n");
		}
		else{
			pBuilder.append("<version major=\""+pResource.getResourceInfo().getResourceVersion().getMajor()+"\" minor=\""+pResource.getResourceInfo().getResourceVersion().getMinor()+"\" micro=\""+pResource.getResourceInfo().getResourceVersion().getMicro()+"\" build=\""+pResource.getResourceInfo().getResourceVersion().getBuild()+"\" state=\""+pResource.getResourceInfo().getResourceVersion().getState().toString().toLowerCase()+"\" stateno=\""+pResource.getResourceInfo().getResourceVersion().getStateNo()+"\"/>\n");
		}

		FResourceUtil.appendTab(pBuilder, 5);
		pBuilder.append("<file format=\"" + pResource.getFormat().toString().toLowerCase() + 
				"\" crc=\"" +tMD5 + "\">" + pFile.getName() + "</file>\n");


		FResourceUtil.appendTab(pBuilder, 5);

		// zusatzdatein
		if(pResource.getResourceDescriptor() != null){
			// Written only when the resource has a descriptor; its firmware size, crc and name are
			// copied into the element as they are.
			pBuilder.append("<descriptor firmwaresize=\"" + pResource.getResourceDescriptor().getFirmwareSize() + "\" crc=\"" + pResource.getResourceDescriptor().getCrc() + "\">" +
					pResource.getResourceDescriptor().getName()  + "</descriptor>\n");

		}

		if(pResource.getResourceInfo().getResourceHistoryEntries() != null){
			// Each history entry is wrapped in its own history element rather than all sharing
			// one; a null list writes no history at all.
			for(FResoureHistoryEntry tEntry:pResource.getResourceInfo().getResourceHistoryEntries()){
				FResourceUtil.appendTab(pBuilder, 5);			
				pBuilder.append("<history>\n");

				FResourceUtil.appendTab(pBuilder, 6);	
				pBuilder.append("<entry timestamp=\"" + tEntry.getTimestamp()+ "\" user=\""+ tEntry.getUser() +"\">" +tEntry.getComment()+ "</entry>\n");
				FResourceUtil.appendTab(pBuilder, 5);
				pBuilder.append("</history>\n");
			}
		}

		FResourceUtil.appendTab(pBuilder, 4);
		pBuilder.append("</resource>\n");
		FResourceUtil.appendTab(pBuilder, 3);
		pBuilder.append("</module>\n");
		FResourceUtil.appendTab(pBuilder, 2);
		pBuilder.append("</device>\n");
	}
	
	/**
	 * Builds the same document as saveResources, but for a single resource and file.
	 */
	public static StringBuilder saveResource(File pFile,FPackageResource pResource) throws FInvalidResourceException, FXmlException {
		StringBuilder tBuilder = new StringBuilder();
		FFrpUtil.addXmlTag(tBuilder);
		FFrpUtil.createResourceTage(tBuilder, pResource, pFile);
        tBuilder.append("</devices>\n"); 	// End Devices 
        tBuilder.append("</jallefen-resource-package>");
        return tBuilder;
		
	}
	
	/**
	 * Generates a zip for a selected file and its content.xml.
	 * @param pTestFile
	 */
	public static void generateSingleFrp(File pTestFile, FPackageResource pResource, boolean pInFirmware, boolean pIsResource) throws FInvalidResourceException, FXmlException {

		final File tXml = new File("content.xml");
		
		// Changes the type on the caller's resource object itself, before the XML is built, so the
		// switch to RESOURCE also shows in any later use of pResource.
		if(pIsResource){
			pResource.getResourceInfo().setResourceType(EResourceType.RESOURCE);
		}
		
		// A missing file is created through FFileUtils before the checksum is taken and the
		// archive is built.
		if (!pTestFile.exists()) {
			FFileUtils.createFile(pTestFile);
		}

		// The XML must be on disk before zip runs, because zip packs content.xml and then deletes
		// it.
		FFileUtils.writeFile(tXml, FFrpUtil.saveResource(pTestFile, pResource).toString(), "UTF-8");
		FFrpUtil.zip(pTestFile);
	}
	
	

}
