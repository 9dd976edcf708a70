/*
 * Wraps a raw byte array as an upload resource so that FileTransferExtendedDownload can pass it to
 * FUpload. createResource fills in the module info, the resource info with its version, and a
 * FILE-typed FResourceData holding the bytes. createResourceData later returns that prepared
 * object rather than building new data. getSimpleName and getResourceKey return the same fixed
 * string.
 */
package de.jallefen.module.deviceserver.filetransfer.downloader.extended;

import de.jallefen.module.deviceserver.device.info.FModuleInfo;
import de.jallefen.module.deviceserver.device.types.EDeviceClass;
import de.jallefen.module.deviceserver.device.types.EDeviceType;
import de.jallefen.module.deviceserver.device.types.EModuleType;
import de.jallefen.module.deviceserver.resources.data.FResourceData;
import de.jallefen.module.deviceserver.resources.resource.FAbstractResource;
import de.jallefen.module.deviceserver.resources.resource.FInvalidResourceException;
import de.jallefen.module.deviceserver.resources.resource.info.FResourceInfo;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.module.deviceserver.resources.resource.version.FResourceVersion;

public class FileTransferExtendedDownloadResource extends FAbstractResource {

	/**
	 * Set only inside createResource, which has access to the private field of the new instance.
	 */
	private FResourceData mResourceData;
	
	public static final FileTransferExtendedDownloadResource createResource(byte[] data) {
		FileTransferExtendedDownloadResource tResource = new FileTransferExtendedDownloadResource();
				
		FModuleInfo tModuleInfo = new FModuleInfo(EDeviceClass.AVL, EDeviceType.ALL, EModuleType.DEVICE);
		
		tResource.setModuleInfo(tModuleInfo); 
		
		FResourceVersion tResourceVersion = new FResourceVersion();
		// The build number is the current wall-clock time in milliseconds, so resources created in
		// different milliseconds get different versions.
		tResourceVersion.setBuild(System.currentTimeMillis());
		
		FResourceInfo tResourceInfo = new FResourceInfo(EResourceType.FILE);
		tResourceInfo.setResourceVersion(tResourceVersion);
		
		tResource.setResourceInfo(tResourceInfo);
		
		FResourceData tResourceData = new FResourceData();
		
		// If setData throws, the stack trace is printed and the resource is still returned with
		// this FResourceData attached.
		try {
			tResourceData.setResourceType(EResourceType.FILE);
			tResourceData.setData(data, false);
		} catch (FInvalidResourceException tException) {
			tException.printStackTrace();
		}
		
		tResource.mResourceData = tResourceData;
		
		return tResource;
	}
	
	@Override
	public String getSimpleName() {
		return "FileTransferExtendedDownloadData";
	}

	@Override
	public String getResourceKey() {
		return getSimpleName();
	}

	@Override
	public FResourceData createResourceData() throws FInvalidResourceException {
		// Returns the same instance on every call; nothing is copied or rebuilt.
		return mResourceData;
	}
}
