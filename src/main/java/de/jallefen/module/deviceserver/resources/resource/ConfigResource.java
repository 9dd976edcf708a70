/*
 * Wraps one configuration file as a resource whose contents are read into memory once, in the
 * constructor. The file name before the first '_' is the key and simple name, and the part after
 * it is the version. The file's last-modified time in milliseconds becomes the build number, and
 * module info is set to device class and type ALL.
 */
package de.jallefen.module.deviceserver.resources.resource;

import de.jallefen.module.deviceserver.device.info.FModuleInfo;
import de.jallefen.module.deviceserver.device.types.EDeviceClass;
import de.jallefen.module.deviceserver.device.types.EDeviceType;
import de.jallefen.module.deviceserver.device.types.EModuleType;
import de.jallefen.module.deviceserver.resources.data.FResourceData;
import de.jallefen.module.deviceserver.resources.resource.info.FResourceInfo;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.module.deviceserver.resources.resource.version.FResourceVersion;
import de.jallefen.util.FStreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Resource that encapsulates a configuration file.
 * The file name is split at '_' into the resource key and the version.
 */
public class ConfigResource extends FAbstractResource{

	private final String simpleName;

	private final FResourceData resourceData;

	public ConfigResource(File file) throws FInvalidResourceException {
		// Everything before the first '_' becomes the key, so 'net_2.conf' gives 'net'.
		simpleName = file.getName().split("_")[0];

		FModuleInfo tModuleInfo = new FModuleInfo(EDeviceClass.ALL, EDeviceType.ALL, EModuleType.DEVICE);
		this.setModuleInfo(tModuleInfo);

		FResourceVersion tResourceVersion = new FResourceVersion();
		long build = 0;
		try {
			// The build number is the modification time in epoch milliseconds, and an I/O error
			// aborts construction.
			build = Files.getLastModifiedTime(Paths.get(file.getAbsolutePath())).toMillis();
		} catch (IOException e) {
			throw new FInvalidResourceException("Failed to get file date", e);
		}
		tResourceVersion.setBuild(build);
		// The second '_' segment becomes the version with any extension included: 'net_2.conf'
		// gives '2.conf', while 'net_2_b.conf' gives '2'.
		tResourceVersion.setVersion(file.getName().split("_")[1]);

		FResourceInfo tResourceInfo = new FResourceInfo(EResourceType.CONFIGURATION);
		tResourceInfo.setResourceVersion(tResourceVersion);
		this.setResourceInfo(tResourceInfo);

		resourceData = new FResourceData();
		resourceData.setResourceType(EResourceType.CONFIGURATION);
		// The whole file is read eagerly, so later changes to it are not seen, and
		// createResourceData returns this same object on every call.
		resourceData.setData(readFile(file), false);
	}

	@Override
	public String getResourceKey() {
		return simpleName;
	}

	@Override
	public FResourceData createResourceData() throws FInvalidResourceException {
		return resourceData;
	}

	@Override
	public String getSimpleName() {
		return simpleName;
	}
	
	private byte[] readFile(File file) throws FInvalidResourceException
	   {
		   byte[] data = new byte[0];
		   try (InputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream())
		   {
		      // Copies the stream into memory. Any exception, including a missing file, is
		      // rethrown as FInvalidResourceException, and try-with-resources closes both streams.
		      FStreamUtils.writeStream(in, out);
		      data = out.toByteArray();
		   }
		   catch (Exception ex)
		   {
		      throw new FInvalidResourceException("Error while reading resource stream", ex);
		   }
		   return data;
	   }

}
