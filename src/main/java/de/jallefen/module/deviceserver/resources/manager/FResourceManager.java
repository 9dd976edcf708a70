/*
 * Keeps an in-memory registry of resources keyed by resource key, loaded from files in a resource
 * folder under the working directory. initialize creates the folder when it is absent and loads
 * each regular file in it. Files ending in .conf become one configuration resource; other files go
 * to FResourcePackage.createResourcePackage, and a reader from the Spring bean factory turns the
 * package's entries into package resources. Lookups filter the registry by package name or device
 * class, and command keys are answered with a fresh CommandResource rather than a map entry.
 * setBeanFactory must run before any package is added.
 */
package de.jallefen.module.deviceserver.resources.manager;

import com.google.common.io.Files;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.device.info.FModuleInfo;
import de.jallefen.module.deviceserver.device.types.EDeviceClass;
import de.jallefen.module.deviceserver.resources.resource.CommandResource;
import de.jallefen.module.deviceserver.resources.resource.ConfigResource;
import de.jallefen.module.deviceserver.resources.resource.FAbstractResource;
import de.jallefen.module.deviceserver.resources.resource.FInvalidResourceException;
import de.jallefen.module.deviceserver.resources.resource.FPackageResource;
import de.jallefen.module.deviceserver.resources.resource.FResourceException;
import de.jallefen.module.deviceserver.resources.resourcepackage.FInvalidResourcePackageException;
import de.jallefen.module.deviceserver.resources.resourcepackage.FResourcePackage;
import de.jallefen.module.deviceserver.resources.resourcepackage.FResourcePackageFile;
import de.jallefen.module.deviceserver.resources.resourcepackage.reader.FResourceReader;
import de.jallefen.module.deviceserver.service.resource.Resource;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public class FResourceManager implements BeanFactoryAware {

	/**
	 * A relative path; getResourceFolder and removeResourcePackage both resolve it against the
	 * user.dir system property.
	 */
	private static final String DEFAULT_RESOURCEPATH = "./resource/upload";

	private BeanFactory mBeanFactory;

	private FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

	private Set<IResourceListener> mResourceListeners = new HashSet<IResourceListener>();

	private String mResourcePath = DEFAULT_RESOURCEPATH;

	/**
	 * Registry of loaded resources keyed by getResourceKey(). A later resource with the same key
	 * replaces the earlier one, and the concurrent map lets lookups iterate while entries are
	 * added or removed.
	 */
	private Map<String, FAbstractResource> mResources = new ConcurrentHashMap<String, FAbstractResource>();

	public FResourceManager() {

	}

	/**
	 * @see org.springframework.beans.factory.BeanFactoryAware#setBeanFactory(org.springframework.beans.factory.BeanFactory)
	 */
	@Override
	public void setBeanFactory(BeanFactory pBeanFactory) throws BeansException {
		// Kept for addResourcePackage, which fetches a resource reader from this factory, so
		// package loading depends on this having run.
		mBeanFactory = pBeanFactory;
	}

	/**
	 * initialize
	 */
	public synchronized void initialize(){
		mLogger.info("initializing resource manager ...");

		// This branch is reached only after setResourcePath(null), because the field starts with
		// the default.
		if (mResourcePath == null) {
			setResourcePath(DEFAULT_RESOURCEPATH);
			mLogger.info("   setting default resource folder to {}", DEFAULT_RESOURCEPATH);
		}

		// create resource folder if not exists.
		File tResourceFolder = getResourceFolder();
		if (!tResourceFolder.exists()) {
			tResourceFolder.mkdirs();
			mLogger.info("   creating resoure folder {}", tResourceFolder.getPath());
		}

		mLogger.info("  using resource folder {}", tResourceFolder.getPath());

		// using resourcefolder
		for (File tFile : tResourceFolder.listFiles()) {
			// Only regular files are loaded, and subdirectories are not descended into.
			if (tFile.isFile()) {
				mLogger.debug("  try loading resources from {}", tFile.getPath());
				try {
					addResourcePackage(tFile);
				}
				catch (FResourceException tException) {
					// The failure is logged and the loop moves on to the next file, so one bad
					// file does not stop initialization.
					mLogger.error("error loading resources from " + tFile.getPath(), tException);
				}
			}
		}

		mLogger.info("... initialize complete.");
	}

	/**
	 * Only logs and leaves every resource registered.
	 */
	public synchronized void shutdown() {
		mLogger.info("shutting down resource manager ...");

		mLogger.info("... shutdown complete.");
	}

	/**
	 * Reads the whole file into a ConfigResource and registers it under the name part before '_'.
	 * An unreadable file throws before anything is registered.
	 */
	public ConfigResource addConfigResource(File file) throws FResourceException{
		ConfigResource cr = new ConfigResource(file);
		addResource(cr);
		return cr;
	}

	public void createResourcePackage(Path packagePath, byte[] packageData) {
	}

	/**
	 * Add a resource package or config file to resources and resource
	 * reader.
	 *
	 * @param pFile
	 * @return {@link Resource}
	 * @throws FResourceException
	 */
	@SuppressWarnings("unchecked")
	public List<? extends Resource> addResourcePackage(File pFile) throws FResourceException {
		// The extension check ignores case, so 'net_2.CONF' is also treated as a config file. A
		// config that fails to load is logged and yields an empty list instead of an exception.
		if(Files.getFileExtension(pFile.getAbsolutePath()).equalsIgnoreCase("conf")){
			mLogger.debug("  config file detected {}", pFile.getPath());
			try {
				ConfigResource rp = addConfigResource(pFile);
				return Collections.singletonList(rp);
			} catch (FResourceException e) {
				mLogger.error("error loading config from " + pFile.getPath(), e);
			}
			
			return Collections.EMPTY_LIST;
		}
		
		// Any other file is tried as a package, and when no package object comes back nothing is
		// registered.
		FResourcePackage tResourcePackage = FResourcePackage.createResourcePackage(pFile);

		if (tResourcePackage != null) {
			return addResourcePackage(tResourcePackage);
		}

		return Collections.emptyList();
	}

	/**
	 * add ResourcePackage to resources and resource reader
	 *
	 * @param pResourcePackage
	 * @return
	 * @throws FResourceException
	 */
	public List<? extends Resource> addResourcePackage(FResourcePackage pResourcePackage) throws FResourceException {
		// get a resourcereader using the resourcepackage
		FResourceReader tResourceReader = (FResourceReader) mBeanFactory.getBean("resourceReader", pResourcePackage);
		// The reader is fetched from the bean factory by name, with the package passed as its
		// creation argument. Each entry it reads is registered, replacing entries with equal keys,
		// and the same list goes back to the caller.
		List<FPackageResource> tResources = tResourceReader.readResources();

		for (FPackageResource tResource : tResources) {
			addResource(tResource);
		}

		return tResources;
	}

	/**
	 * Deletes a package file from the resource folder and then drops the registry entries that
	 * match its name. It throws for an empty name, a name outside the folder or a missing file.
	 */
	public boolean removeResourcePackage(String pPackageName) throws FResourceException {
		if (pPackageName == null || pPackageName.length() == 0)
			throw new FInvalidResourcePackageException("package must no be null");

		File tResourcePath = new File(System.getProperty("user.dir"), mResourcePath);
		File tResourcePackage = new File(tResourcePath, pPackageName);

		Path tBasePath = tResourcePath.toPath().toAbsolutePath().normalize();
		Path tPackagePath = tResourcePackage.toPath().toAbsolutePath().normalize();
		// Both paths are made absolute and normalized before comparing. A name such as
		// '../other.zip' therefore resolves outside the folder and is rejected, as is '.' because
		// it resolves to the folder itself.
		if (!tPackagePath.startsWith(tBasePath) || tPackagePath.equals(tBasePath))
			throw new FInvalidResourcePackageException("package " + pPackageName + " is not located in folder " + tResourcePath.getPath());

		if (!tResourcePackage.exists())
			throw new FInvalidResourcePackageException("package " + pPackageName + " doesn't exists in folder " + tResourcePath.getPath());

		// Registry entries are removed only after the file is gone; if delete fails, false is
		// returned and the registry is untouched.
		if (tResourcePackage.delete()) {
			// Matching uses getResources(String): package resources match by case-insensitive
			// package name, and config resources match when their key is a prefix of the given
			// name.
			List<FAbstractResource> tPackageResources = getResources(pPackageName);
			for (FAbstractResource tResource : tPackageResources) {
				removeResource(tResource.getResourceKey());
			}

			return true;
		}

		return false;
	}

	public FAbstractResource getResource(String pKey) {
		if (pKey == null)
			return null;

		// Command keys never come from the map: '<COMMAND>:reboot' yields a new CommandResource
		// for 'reboot', whose key rebuilds the same string. A key that is just the prefix fails
		// Spring's Assert.hasLength with IllegalArgumentException.
		if (pKey.startsWith(CommandResource.RESOURCE_KEY_PREFIX))
			return new CommandResource(pKey.substring(CommandResource.RESOURCE_KEY_PREFIX.length()));

		return mResources.get(pKey);
	}

	public List<FAbstractResource> getResources(String pResourcePackage) {
		List<FAbstractResource> tResources = new ArrayList<FAbstractResource>();

		if (pResourcePackage == null)
			return tResources;

		for (FAbstractResource tResource : mResources.values()) {
			if (tResource instanceof FPackageResource) {
				if (pResourcePackage.equalsIgnoreCase(((FPackageResource) tResource).getResourcePackage().getPackageName()))
					tResources.add(tResource);
			}else if(tResource instanceof ConfigResource){
				// A config resource matches when the argument starts with its key, so the argument
				// 'net_2.conf' matches the resource keyed 'net'. Resources of other types are
				// never included.
				if(pResourcePackage.startsWith(tResource.getResourceKey()))
					tResources.add(tResource);
			}
		}

		return tResources;
	}

	public List<FAbstractResource> getResources(FModuleInfo pModuleInfo) {
		List<FAbstractResource> tResources = new ArrayList<FAbstractResource>();

		if (pModuleInfo == null)
			return tResources;

		for (FAbstractResource tResource : mResources.values()) {
			// ignore deviceclass
			if (pModuleInfo.getDeviceClass() == EDeviceClass.ALL)
				tResources.add(tResource);
			// deviceclass must be the same
			else if (tResource.getModuleInfo() != null && tResource.getModuleInfo().getDeviceClass().equals(pModuleInfo.getDeviceClass()))
				tResources.add(tResource);
		}

		return tResources;
	}

	/**
	 * add a resource to the resource map. resource must have a valid key,
	 * an existing resource with the same key is replaced.
	 *
	 * @param pResource
	 */
	public void addResource(FAbstractResource pResource) throws FResourceException {
		// A null resource also throws, and null is passed into the exception.
		if (pResource == null || pResource.hasValidKey() == false)
			throw new FInvalidResourceException(pResource, "resource or resourcekey invalid");

		mLogger.debug("adding resource {}", pResource.getName());

		mResources.put(pResource.getResourceKey(), pResource);
	}

	public boolean removeResource(String pResourceKey) throws FResourceException {
		if (pResourceKey == null || pResourceKey.length() == 0)
			throw new FInvalidResourceException("resourcekey invalid");

		// Returns false rather than throwing when nothing is registered under the key.
		if (mResources.containsKey(pResourceKey) == false)
			return false;

		mResources.remove(pResourceKey);

		return true;
	}

	public void addResourceListener(IResourceListener pResourceListener) {
		mResourceListeners.add(pResourceListener);
	}

	public void removeResourceListener(IResourceListener pResourceListener) {
		mResourceListeners.remove(pResourceListener);
	}

	public final File getResourceFolder() {
		// Built fresh on each call, so it follows any later setResourcePath.
		return new File(System.getProperty("user.dir"), mResourcePath);
	}

	/**
	 * Lists the regular files currently in the folder without loading or checking them. It returns
	 * an empty list when the folder is not a directory.
	 */
	public List<FResourcePackageFile> getResourcePackageFiles() {
		File tResourceFolder = getResourceFolder();
		List<FResourcePackageFile> tResourcePackageFiles = new ArrayList<FResourcePackageFile>();

		// folder check
		if (tResourceFolder == null || !tResourceFolder.isDirectory())
			return tResourcePackageFiles;

		// using resourcefolder
		for (File tFile : tResourceFolder.listFiles()) {
			if (tFile.isFile()) {
				tResourcePackageFiles.add(new FResourcePackageFile(tFile));
			}
		}

		return tResourcePackageFiles;
	}

	public List<FAbstractResource> getResources() {
		// Returns a copy, so callers can change the list without touching the registry.
		return new ArrayList<FAbstractResource>(mResources.values());
	}

	public final String getResourcePath() {
		return mResourcePath;
	}

	public final void setResourcePath(String pResourcePath) {
		mResourcePath = pResourcePath;
	}

}
