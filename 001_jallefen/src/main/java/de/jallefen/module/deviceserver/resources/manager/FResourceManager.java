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

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * Der FResourceManager ist verantwortlich fuer das laden und vorhalten der
 * verfuegbaren Ressource(-Files). Der konfigurierte ResourcePath wird relativ
 * zum aktuellen Verzeichnis angenommen.
 */
public class FResourceManager implements BeanFactoryAware {

	private BeanFactory mBeanFactory;

	/** fuer Logging */
	private FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

	/**
	 * list of registered ResourceListeners
	 */
	private Set<IResourceListener> mResourceListeners;

	/** lists of resources read from resourc packages */
	private Map<String, FAbstractResource> mResources;

	private String mResourcePath;

	private static final String DEFAULT_RESOURCEPATH = "./resource/upload";

	/**
	 * Creates new resourcemanager with the default resource path
	 */
	public FResourceManager() {

		// This is a concurrent map because lookups and changes happen outside the synchronized
		// initialize and shutdown.
		mResources = new ConcurrentHashMap<String, FAbstractResource>();
		mResourceListeners = new HashSet<IResourceListener>();
		mResourcePath = DEFAULT_RESOURCEPATH;
	}

	@Override
	public void setBeanFactory(BeanFactory pBeanFactory) throws BeansException {
		mBeanFactory = pBeanFactory;
	}

	/**
	 * load data and init all resources
	 */
	public synchronized void initialize() {

		mLogger.info("initializing resource manager ...");

		// This is null only after setResourcePath(null), since the constructor sets the default.
		if (mResourcePath == null) {
			setResourcePath(DEFAULT_RESOURCEPATH);

			mLogger.info("   setting default resource folder to {}",
					DEFAULT_RESOURCEPATH);
		}

		File tResourceFolder = getResourceFolder();
		if (!tResourceFolder.exists()) {

			// resourcefolder doesn't yet exists
			tResourceFolder.mkdirs();

			mLogger.info("   creating resoure folder {}",
					tResourceFolder.getPath());

		}

		mLogger.info("  using resource folder {}", tResourceFolder.getPath());

		// load resources from every file in the resource folder
		for (File tFile : tResourceFolder.listFiles()) {
			if (tFile.isFile()) {
				mLogger.debug("  try loading resources from {}",
						tFile.getPath());

				// A failing file is logged and skipped so the remaining files still load.
				try {
					addResourcePackage(tFile);
				} catch (FResourceException tException) {

					// skip current Resourcepackage
					mLogger.error("error loading resources from "
							+ tFile.getPath(), tException);
				}
			}
		}

		mLogger.info("... initialize complete.");
	}

	/**
	 * shutdown resourcemanager
	 */
	public synchronized void shutdown() {
		mLogger.info("shutting down resource manager ...");

		mLogger.info("... shutdown complete.");
	}

	/**
	 * Add config file
	 * 
	 * @param file
	 * @throws FResourceException
	 */
	public void addConfigResource(File file) throws FResourceException {
		ConfigResource configResource = new ConfigResource(file);
		addResource(configResource);
	}

	/**
	 * add resources from resource package to list of known resources
	 * 
	 * @param pFile
	 * @throws FResourceException
	 */
	public void addResourcePackage(File pFile) throws FResourceException {

		// files with extension "conf" are loaded as config resources
		if(Files.getFileExtension(pFile.getAbsolutePath()).equalsIgnoreCase("conf")) {
			mLogger.debug("  config file detected {}", pFile.getPath());
			try {
				addConfigResource(pFile);
			} catch (FResourceException ex) {
				mLogger.error("error loading config from " + pFile.getPath(), ex);
			}
			// Config files never reach the package reader, and their load errors are only logged
			// here, so callers never receive them as exceptions.
			return;
		}
		FResourcePackage tResourcePackage = FResourcePackage
				.createResourcePackage(pFile);
		// A null package is skipped with no error and no log entry.
		if (tResourcePackage != null) {
			addResourcePackage(tResourcePackage);
		}
	}

	/**
	 * load resources from given reseource package and add them to knwon
	 * resources
	 * 
	 * @param pResourcePackage
	 * @throws FResourceException
	 */
	public void addResourcePackage(FResourcePackage pResourcePackage)
			throws FResourceException {
		// A new reader bean is fetched per package, with the package as argument. mBeanFactory
		// must already be set by Spring, or this throws a NullPointerException.
		FResourceReader tResourceReader = (FResourceReader) mBeanFactory
				.getBean("resourceReader", pResourcePackage);
		List<FPackageResource> tResources = tResourceReader.readResources();
		// An invalid resource ends the loop with an exception, and resources of this package added
		// before it stay registered.
		for (FPackageResource tResource : tResources) {
			addResource(tResource);
		}
	}

	/**
	 * unload and remove the given resource package and remove all resources
	 * assigned to this resource package
	 * 
	 * @param pPackageName
	 * @return true when removed
	 * @throws FResourceException
	 *             when resource package not found
	 */
	public boolean removeResourcePackage(String pPackageName)
			throws FResourceException {

		if (pPackageName == null || pPackageName.length() == 0) {
			throw new FInvalidResourcePackageException(
					"package must no be null");
		} else {

			// check existing
			File tResourcePath = new File(System.getProperty("user.dir"),
					mResourcePath);

			File tResourcePackage = new File(tResourcePath, pPackageName);

			if (!tResourcePackage.exists()) {
				throw new FInvalidResourcePackageException("package "
						+ pPackageName + " doesn't exists in folder "
						+ tResourcePath.getPath());
			} else {
				// now delete the resourcepackage
				// delete it
				if (tResourcePackage.delete()) {

					// delete all resources for this package
					List<FAbstractResource> tPackageResources = getResources(pPackageName);
					for (FAbstractResource tResource : tPackageResources) {
						removeResource(tResource.getResourceKey());
					}
					return true;
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * @param pKey
	 * @return resource assigned to resourcekey
	 */
	public FAbstractResource getResource(String pKey) {
		// Keys with the "<COMMAND>:" prefix bypass the map. Each call builds a new CommandResource
		// from the rest of the key, so "<COMMAND>:x" yields one for "x" that is never stored.
		if (pKey != null && pKey.startsWith("<COMMAND>:")) {
			return new CommandResource(pKey.substring("<COMMAND>:".length()));
		} else {
			return mResources.get(pKey);
		}
	}

	/**
	 * Returns all known resources in the given resource package
	 * 
	 * @param pResourcePackage
	 *            name of package
	 */
	public List<FAbstractResource> getResources(String pResourcePackage) {
		List<FAbstractResource> tResources = new ArrayList<FAbstractResource>();

		// simply return empty list if resoucepackage null
		if (pResourcePackage == null) {
			return tResources;
		}

		for (FAbstractResource tResource : mResources.values()) {

			// Only package resources belong to a package, so config and command resources never
			// match.
			if (tResource instanceof FPackageResource
					&& pResourcePackage
							.equalsIgnoreCase(((FPackageResource) tResource)
									.getResourcePackage().getPackageName())) {
				tResources.add(tResource);
			}
		}

		return tResources;
	}

	/**
	 * @param pModuleInfo
	 * @return All Resources that are registered for this device
	 */
	public List<FAbstractResource> getResources(FModuleInfo pModuleInfo) {

		List<FAbstractResource> tResources = new ArrayList<FAbstractResource>();

		if (pModuleInfo == null) {

			return tResources;

		}

		for (FAbstractResource tResource : mResources.values()) {
			if (pModuleInfo.getDeviceClass() == EDeviceClass.ALL) {
				tResources.add(tResource);
			} else {
				// Resources without module info never match a specific class. A resource's class
				// must equal the requested one exactly, and only ALL on the query side acts as a
				// wildcard.
				if ((tResource.getModuleInfo() != null)
						&& (tResource
								.getModuleInfo()
								.getDeviceClass()
								.equals(pModuleInfo.getDeviceClass()))) {
					tResources.add(tResource);
				}
			}
		}

		return tResources;
	}

	/**
	 * Add new Resource to mResource list
	 * 
	 * @param pResource
	 * @throws FResourceException
	 */
	public void addResource(FAbstractResource pResource)
			throws FResourceException {
		if (pResource == null || !pResource.hasValidKey()) {
			throw new FInvalidResourceException(pResource,
					"resource or resourcekey invalid");
		} else {
			mLogger.debug("adding resource {}", pResource.getName());
			// A resource with an existing key replaces the earlier one without warning, so when
			// two files give the same key the one loaded last wins.
			mResources.put(pResource.getResourceKey(), pResource);
		}
	}

	/**
	 * remove resource with given resourceKey
	 * 
	 * @param pResourceKey
	 * @return true if resource removed, otherwise false
	 * @throws FResourceException
	 *             when resourcekey is invalid
	 */
	public boolean removeResource(String pResourceKey)
			throws FResourceException {
		// Only null or empty keys throw. An unknown key just returns false.
		if (pResourceKey == null || pResourceKey.length() == 0) {
			throw new FInvalidResourceException("resourcekey invalid");
		} else {

			if (mResources.containsKey(pResourceKey)) {
				mResources.remove(pResourceKey);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * add listener to the list of resource listeners
	 */
	public void addResourceListener(IResourceListener pResourceListener) {
		mResourceListeners.add(pResourceListener);
	}

	/**
	 * remove listener from list of resource listeners
	 */
	public void removeResourceListener(IResourceListener pResourceListener) {
		mResourceListeners.remove(pResourceListener);
	}

	public final File getResourceFolder() {

		// The path is resolved against the JVM working directory, so with working directory D the
		// default gives D/./resource/upload.
		File tResourceFolder = new File(System.getProperty("user.dir"),
				mResourcePath);

		return tResourceFolder;

	}

	public List<FResourcePackageFile> getResourcePackageFiles() {
		File tResourceFolder = getResourceFolder();

		List<FResourcePackageFile> tResourcePackageFiles = new ArrayList<FResourcePackageFile>();

		// A missing folder yields an empty list here, and only initialize creates it.
		if (tResourceFolder != null && tResourceFolder.isDirectory()) {
			for (File tFile : tResourceFolder.listFiles()) {
				if (tFile.isFile()) {
					tResourcePackageFiles.add(new FResourcePackageFile(tFile));
				}
			}
		} else {
			return tResourcePackageFiles;
		}

		return tResourcePackageFiles;
	}

	public List<FAbstractResource> getResources() {
		// Returns a copy, so changing the list does not change the registered resources.
		return new ArrayList<FAbstractResource>(mResources.values());
	}

	/**
	 * @return the resourcePath
	 */
	public final String getResourcePath() {
		return mResourcePath;
	}

	/**
	 * @param pResourcePath
	 *            the resourcePath to set
	 */
	public final void setResourcePath(final String pResourcePath) {
		this.mResourcePath = pResourcePath;
	}
}
