/*
 * Keeps an in-memory registry of resources keyed by their resource key, filled from package files
 * found in an upload folder under the process working directory. initialize() scans that folder
 * once and passes each plain file to addResourcePackage, which builds a package, has a reader bean
 * created by the Spring bean factory extract its resources, and registers each through
 * addResource. Lookups then filter the registry by package name or device class. setBeanFactory
 * must run before any package is added.
 */
package de.jallefen.module.deviceserver.resources.manager;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.device.info.FModuleInfo;
import de.jallefen.module.deviceserver.resources.resource.FAbstractResource;
import de.jallefen.module.deviceserver.resources.resource.FInvalidResourceException;
import de.jallefen.module.deviceserver.resources.resource.FPackageResource;
import de.jallefen.module.deviceserver.resources.resource.FResourceException;
import de.jallefen.module.deviceserver.resources.resourcepackage.FInvalidResourcePackageException;
import de.jallefen.module.deviceserver.resources.resourcepackage.FResourcePackage;
import de.jallefen.module.deviceserver.resources.resourcepackage.FResourcePackageFile;
import de.jallefen.module.deviceserver.resources.resourcepackage.reader.FResourceReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public class FResourceManager implements BeanFactoryAware {
	
	private static final String DEFAULT_RESOURCEPATH = "./resource/upload";
	
	private FLogger mLogger = FLoggerFactory.getLogger(getClass());
	
	private BeanFactory mBeanFactory;
	
	/**
	 * Listeners can be registered and removed here, but the code shown never calls them back.
	 */
	private Set<IResourceListener> mResourceListeners;
	
	/**
	 * A concurrent map, so lookups and the snapshot lists built from values() can run while
	 * another thread adds or removes resources.
	 */
	private Map<String, FAbstractResource> mResources;
	
	/**
	 * Taken relative to the "user.dir" system property by getResourceFolder and
	 * removeResourcePackage.
	 */
	private String mResourcePath;
	
	public FResourceManager() {
		mResources = new ConcurrentHashMap<String, FAbstractResource>();
		mResourceListeners = new HashSet<IResourceListener>();
		mResourcePath = DEFAULT_RESOURCEPATH;
	}
	
	public synchronized void initialize() {
		mLogger.info("initializing resource manager ...");
		// setResourcePath(null) can clear the path, so the default is restored here before the
		// folder is built from it.
		if (mResourcePath == null) {
			setResourcePath(DEFAULT_RESOURCEPATH);
			mLogger.info("   setting default resource folder to {}", DEFAULT_RESOURCEPATH);
		}
		File tResourceFolder = getResourceFolder();
		if (!tResourceFolder.exists()) {
			tResourceFolder.mkdirs();
			mLogger.info("   creating resoure folder {}", tResourceFolder.getPath());
		}
		mLogger.info("  using resource folder {}", tResourceFolder.getPath());
		// Only plain files are read, and subfolders are skipped. A file that fails with
		// FResourceException is logged and loading goes on with the next one, so one broken
		// package does not stop start-up.
		for (File tFile : tResourceFolder.listFiles()) {
			if (tFile.isFile()) {
				mLogger.debug("  try loading resources from {}", tFile.getPath());
				try {
					addResourcePackage(tFile);
				} catch (FResourceException tException) {
					mLogger.error("error loading resources from " + tFile.getPath(), tException);
				}
			}
		}
		mLogger.info("... initialize complete.");
	}
	
	public synchronized void shutdown() {
		mLogger.info("shutting down resource manager ...");
		mLogger.info("... shutdown complete.");
	}

	public final File getResourceFolder() {
		return new File(System.getProperty("user.dir"), mResourcePath);
	}
	
	public List<FResourcePackageFile> getResourcePackageFiles() {
		File tResourceFolder = getResourceFolder();
		List<FResourcePackageFile> tResourcePackageFiles = new ArrayList<FResourcePackageFile>();
		// When the folder is missing or is not a directory, the empty list is returned rather than
		// null.
		if (tResourceFolder != null && tResourceFolder.isDirectory()) {
			for (File tFile : tResourceFolder.listFiles()) {
				if (tFile.isFile()) {
					tResourcePackageFiles.add(new FResourcePackageFile(tFile));
				}
			}
			return tResourcePackageFiles;
		}
		
		return tResourcePackageFiles;
	}
	
	public void addResourcePackage(File pFile) throws FResourceException {
		FResourcePackage tResourcePackage = FResourcePackage.createResourcePackage(pFile);
		// A null package from createResourcePackage is skipped silently, with nothing added and no
		// error thrown.
		if (tResourcePackage != null) {
			addResourcePackage(tResourcePackage);
		}
	}
	
	public void addResourcePackage(FResourcePackage pResourcePackage) throws FResourceException {
		// Asks the factory for the "resourceReader" bean, passing the package as a creation
		// argument, so each package gets its own reader. If addResource throws partway through the
		// loop, the resources already added stay registered.
		FResourceReader tResourceReader = (FResourceReader)mBeanFactory.getBean("resourceReader", pResourcePackage);
		List<FPackageResource> tResources = tResourceReader.readResources();
		for (FPackageResource tResource : tResources) {
			addResource(tResource);
		}
	}
	
	/**
	 * Deletes the package file first and unregisters its resources only when the delete succeeds.
	 * Returns false when the file exists but could not be deleted.
	 */
	public boolean removeResourcePackage(String pPackageName) throws FResourceException {
		if (pPackageName == null || pPackageName.length() == 0) {
			throw new FInvalidResourcePackageException("package must no be null");
		}
		File tResourcePath			= new File(System.getProperty("user.dir"), mResourcePath);
		File tResourcePackage		= new File(tResourcePath, pPackageName);
		
		// Keeps the name from reaching outside the upload folder, for example through "../".
		if (!isInsideFolder(tResourcePath, tResourcePackage)) {
			throw new FInvalidResourcePackageException("package " + pPackageName + " is not located in folder " + tResourcePath.getPath());
		}
		
		if (!tResourcePackage.exists()) {
			throw new FInvalidResourcePackageException("package " + pPackageName + " doesn't exists in folder " + tResourcePath.getPath());
		} else {
			if (tResourcePackage.delete()) {
				List<FAbstractResource> tPackageResources = getResources(pPackageName);
				for (FAbstractResource tResource : tPackageResources) {
					removeResource(tResource.getResourceKey());
				}
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Compares canonical paths, which resolves ".." and links. With folder "/app/res",
	 * "/app/res/a.zip" passes its prefix "/app/res/", while "/app/res2/a.zip" and "/app/res/../x"
	 * (canonical "/app/x") fail. The appended separator is what rejects the sibling "res2". If
	 * canonicalisation fails, the file is treated as outside.
	 */
	private static boolean isInsideFolder(File pFolder, File pFile) {
		try {
			String tFolderPath = pFolder.getCanonicalPath();
			String tFilePath = pFile.getCanonicalPath();
			String tPrefix = tFolderPath.endsWith(File.separator) ? tFolderPath : tFolderPath + File.separator;
			return tFilePath.startsWith(tPrefix);
		} catch (IOException tException) {
			return false;
		}
	}

	public FAbstractResource getResource(String pKey) {
		return mResources.get(pKey);
	}
	
	public List<FAbstractResource> getResources() {
		return new ArrayList<FAbstractResource>(mResources.values());
	}
	
	/**
	 * Matches only package resources, and compares package names ignoring case. A null name gives
	 * an empty list.
	 */
	public List<FAbstractResource> getResources(String pResourcePackage) {
		List<FAbstractResource> tResources = new ArrayList<FAbstractResource>();
		
		if (pResourcePackage == null) {
			return tResources;
		}
		
		for (FAbstractResource tResource : mResources.values()) {
			if (tResource instanceof FPackageResource &&
				pResourcePackage.equalsIgnoreCase(((FPackageResource) tResource).getResourcePackage().getPackageName())) {
				tResources.add(tResource);
			}
		}
		
		return tResources;
	}

	/**
	 * Matches by device class equality. Resources without module info are skipped.
	 */
	public List<FAbstractResource> getResources(FModuleInfo pModuleInfo) {
		List<FAbstractResource> tResources = new ArrayList<FAbstractResource>();
		
		if (pModuleInfo == null) {
			return tResources;
		}
		
		for (FAbstractResource tResource : mResources.values()) {
			if (tResource.getModuleInfo() != null && 
				tResource.getModuleInfo().getDeviceClass().equals(pModuleInfo.getDeviceClass())) {
				tResources.add(tResource);
			}
		}
		
		return tResources;
	}
	
	public void addResource(FAbstractResource pResource) throws FResourceException {
		if (pResource == null || pResource.hasValidKey() == false) {
			throw new FInvalidResourceException(pResource, "resource or resourcekey invalid");
		}
		mLogger.debug("adding resource {}", pResource.getName());
		// A resource whose key is already present replaces the earlier one, so reloading the same
		// package does not create duplicates.
		mResources.put(pResource.getResourceKey(), pResource);
	}
	
	public boolean removeResource(String pResourceKey) throws FResourceException {
		
		if (pResourceKey == null || pResourceKey.length() == 0) {
			throw new FInvalidResourceException("resourcekey invalid");
		}
		
		if (mResources.containsKey(pResourceKey) == false) {
			// Returns false for an unknown key instead of throwing. Only a null or empty key
			// raises an exception.
			return false;
		}
		
		mResources.remove(pResourceKey);
		return true;
	}
	
	public void addResourceListener(IResourceListener pResourceListener) {
		mResourceListeners.add(pResourceListener);
	}
	
	public void removeResourceListener(IResourceListener pResourceListener) {
		mResourceListeners.remove(pResourceListener);
	}
	
	public final String getResourcePath() {
		return mResourcePath;
	}
	
	public final void setResourcePath(String pResourcePath) {
		mResourcePath = pResourcePath;
	}
	
	@Override
	public void setBeanFactory(BeanFactory pBeanFactory) throws BeansException {
		mBeanFactory = pBeanFactory;
	}

}
