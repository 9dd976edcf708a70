/*
 * Wraps a single file as a configuration resource meant for all device classes and types. The
 * constructor reads the whole file into memory once and takes the version from the file name and
 * modification time. The resource key and simple name are both the bare file name, and
 * createResourceData() hands back the same prebuilt data object on every call instead of rereading
 * the file.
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

public class ConfigResource extends FAbstractResource {

    private final String simpleName;
    private final FResourceData resourceData;

    public ConfigResource(File file) throws FInvalidResourceException {
        simpleName = file.getName();

        FModuleInfo tModuleInfo = new FModuleInfo(EDeviceClass.ALL, EDeviceType.ALL, EModuleType.DEVICE);
        setModuleInfo(tModuleInfo);

        // erstellen der versionsinformation
        FResourceVersion tResourceVersion = new FResourceVersion();
        long build = 0;
        try {
            // The build is the file's last-modified time in epoch milliseconds, so rewriting a
            // file under the same name yields a different build.
            build = Files.getLastModifiedTime(Paths.get(file.getAbsolutePath()))
                .toMillis();
        } catch (IOException ex) {
            throw new FInvalidResourceException("Failed to get file date", ex);
        }
        tResourceVersion.setBuild(build);
        // The version string is just the file name; for example, app.conf gets version app.conf,
        // with its modification time as the build.
        tResourceVersion.setVersion(file.getName());

        // erstellen der ressource-info
        FResourceInfo tResourceInfo = new FResourceInfo(EResourceType.CONFIGURATION);
        tResourceInfo.setResourceVersion(tResourceVersion);
        setResourceInfo(tResourceInfo);

        resourceData = new FResourceData();
        resourceData.setResourceType(EResourceType.CONFIGURATION);
        // The file is read eagerly here, so a missing or unreadable file fails construction rather
        // than a later data request.
        resourceData.setData(readFile(file), false);
    }

    @Override
    public String getResourceKey() {
        // Config files with the same name in different folders get the same key.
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

    private byte[] readFile(File file) throws FInvalidResourceException {
        byte[] data = {};
        try (
                InputStream in = new FileInputStream(file);
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            FStreamUtils.writeStream(in, out);
            data = out.toByteArray();
        } catch (Exception ex) {
            throw new FInvalidResourceException("Error while reading resource stream", ex);
        }
        return data;
    }
}
