package de.jallefen.module.deviceserver.resources.resourcepackage.reader;

import de.jallefen.module.deviceserver.resources.resource.FPackageResource;
import de.jallefen.module.deviceserver.resources.resourcepackage.FInvalidResourcePackageException;
import de.jallefen.module.deviceserver.resources.resourcepackage.FResourcePackage;
import de.jallefen.xml.IXmlDocument;
import de.jallefen.xml.IXmlElement;

import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * The FResourceReader class describes the role of the resource reader used during resource analysis.
 * The resource reader must be able to resolve the meaning of the content/version number and process
 * the content descriptor of the resource package.
 * The resource reader performs the following four steps:<br>
 * <br>
 * 1. It determines the content version by using {@link #getReader(FResourcePackage)}.<br>
 * 2. It read the content descriptor of the resource package and parses out all resources.<br>
 * 3. It examines every resource the is found in the descriptor by checking if each one belongs
 *    to an compatible device class and type and if an resource package entry matching to the resource is found within the archive.<br>
 * 4. Parse in-depth information for each resource (resource info, resource descriptor, module info).
 * <br>
 */
public abstract class FResourceReader implements BeanFactoryAware {

	private static final String CONTENT_ROOT = "jallefen-resource-package";
	
	private static final String CONTENT_VERSION = "version-info";
	private static final String ATTRIBUTE_VERSION_NUMBER = "number";
	
	private BeanFactory mBeanFactory = null;
	private FResourcePackage mResourcePackage = null;
	private IXmlElement mContentRoot = null;
	
	/**
	 * Entry point for reading a package: checks the content descriptor's root and version-info
	 * node, then picks the reader for the version number. Every failure is reported as
	 * FInvalidResourcePackageException. The returned reader always has a non-null package and
	 * content root.
	 */
	public static final FResourceReader getReader(FResourcePackage pResourcePackage) throws FInvalidResourcePackageException
	{
		if (pResourcePackage == null) {throw new FInvalidResourcePackageException("resource package must no be null");}
		
		IXmlDocument tContentDesciptor = pResourcePackage.getContentDescription();
		if (tContentDesciptor == null) 
		{
			throw new FInvalidResourcePackageException(pResourcePackage, "could not determine content descriptor");
		}
		
		IXmlElement tContentRoot = tContentDesciptor.getRoot();
		if (tContentRoot == null) 
		{
			throw new FInvalidResourcePackageException(pResourcePackage, "root node of content file can't be null.");
		}
		if (!tContentRoot.getName().equals(CONTENT_ROOT)) 
		{
			throw new FInvalidResourcePackageException(pResourcePackage, "root node should be [" + CONTENT_ROOT + "] - found [" + tContentRoot.getName() + "] instead.");			
		}
		
		// Only the first version-info child is read; any further ones are ignored.
		IXmlElement tVersionNode = tContentRoot.getChildElements(CONTENT_VERSION).first();
		if (tVersionNode == null) 
		{
		    throw new FInvalidResourcePackageException(pResourcePackage, "version node [" + CONTENT_VERSION + "] missed in content file.");
		}
		String tVersionNumberValue = tVersionNode.getAttribute(ATTRIBUTE_VERSION_NUMBER);
		int tVersionNumber = 0;
		try
		{
			// The attribute must be a plain decimal int, for example "2". Text, decimals and
			// values beyond int range fail here as an invalid version number.
			tVersionNumber = Integer.parseInt(tVersionNumberValue);
		}
		catch (NumberFormatException tException)
		{
		    throw new FInvalidResourcePackageException(pResourcePackage, "invalid version number in content file, found [" + tVersionNumberValue + "].");
        }
		
		FResourceReader tResourceReader = null;
		// Only content versions 1 and 2 are accepted; any other value, including zero or negative,
		// is rejected here. A new content version needs its own case.
		switch (tVersionNumber)
		{
			case 1 :
				tResourceReader = new FResourceReader_Version1();
				break;
			case 2 : 
				tResourceReader = new FResourceReader_Version2();
				break;
			default :
				throw new FInvalidResourcePackageException(pResourcePackage, "version number [" + tVersionNumber + "] is unsupported.");
		}

		// These setters are private, so the package and root are only ever set here. Subclasses
		// read them through the getters.
		tResourceReader.setResourcePackage(pResourcePackage);
		tResourceReader.setContentRoot(tContentRoot);
		
		return tResourceReader;
	}
	
	protected FResourceReader()
	{
		
	}
	
	public abstract List<FPackageResource> readResources() throws FInvalidResourcePackageException;
	
	/**
	 * Takes the "packageResource" bean when a bean factory has been set, otherwise a plain
	 * instance.
	 */
	protected FPackageResource createPackageResource()
	{
		if (mBeanFactory != null)
		{
			return (FPackageResource)mBeanFactory.getBean("packageResource", FPackageResource.class);
		}
		return new FPackageResource();
	}
	
	protected final FResourcePackage getResourcePackage()
	{
		return mResourcePackage;
	}
	
	private final void setResourcePackage(FResourcePackage pResourcePackage)
	{
		mResourcePackage = pResourcePackage;
	}
	
	protected final IXmlElement getContentRoot()
	{
		return mContentRoot;
	}
	
	private final void setContentRoot(IXmlElement pContentRoot)
	{
		mContentRoot = pContentRoot;
	}

	@Override	
	public void setBeanFactory(BeanFactory pBeanFactory)
			throws BeansException 
	{
		mBeanFactory = pBeanFactory;
	}

}
