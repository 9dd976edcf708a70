/*
 * Extends Spring's context-loading listener so the web application context gets a parent context
 * found through a bean factory locator. The standard customization runs first, then the
 * 'parentContextKey' init parameter decides whether a parent is looked up. The
 * 'locatorFactorySelector' parameter picks the locator's definition resource. The reference
 * obtained from the locator is kept in a protected field for subclasses.
 */
package de.jallefen.spring.web.context;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.access.BeanFactoryLocator;
import org.springframework.beans.factory.access.BeanFactoryReference;
import org.springframework.beans.factory.access.SingletonBeanFactoryLocator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.ContextLoaderListener;

/**
 * A ContextLoaderListener that reads initParams as with the ContextLoader and
 * additionally sets a parent context obtained from a BeanFactoryLocator,
 * configured through the 'locatorFactorySelector' and 'parentContextKey'
 * init parameters of the web.xml.
 */
public class SharedContextLoaderListener extends ContextLoaderListener {
    
    /**
     * Init-parameter name for the locator's selector; when it is absent the locator receives null.
     */
    public static final String LOCATOR_FACTORY_SELECTOR = "locatorFactorySelector";
    /**
     * Init-parameter name for the key under which the parent factory is looked up; its presence
     * switches the lookup on.
     */
    public static final String BEAN_FACTORY_LOCATOR_FACTORY_KEY = "parentContextKey";
    /**
     * Uses getClass(), so a subclass logs under its own class name.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Set only when a parent key was configured; null otherwise.
     */
    protected BeanFactoryReference beanFactoryRef;
    
    @Deprecated
    protected ContextLoader createContextLoader() {
        return new SharedContextLoader();
    }
    
    @Override
    protected void customizeContext(ServletContext servletContext,
            ConfigurableWebApplicationContext webAppContext) {
        // Runs the standard customization before the parent is chosen.
        super.customizeContext (servletContext, webAppContext);
        ApplicationContext tParentContext = null;
        String tLocatorFactorySelector =
            servletContext.getInitParameter(LOCATOR_FACTORY_SELECTOR);
        String tParentContextKey =
            servletContext.getInitParameter(BEAN_FACTORY_LOCATOR_FACTORY_KEY);
        // Without a key, no locator is touched and the parent stays null.
        if (tParentContextKey != null) {
            BeanFactoryLocator tLocator =
                SingletonBeanFactoryLocator.getInstance (tLocatorFactorySelector);
            if (tLocator == null) {
                tLocator =
                    ContextSingletonBeanFactoryLocator.getInstance (tLocatorFactorySelector);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Getting parent context definition: using parent context key of '" +
                        tParentContextKey + "' with BeanFactoryLocator");
            }
            // Looks up the factory registered under the key in the locator's definitions.
            this.beanFactoryRef =
                tLocator.useBeanFactory(tParentContextKey);
            // The located factory must be an ApplicationContext, or this cast throws
            // ClassCastException.
            tParentContext =
                (ApplicationContext)this.beanFactoryRef.getFactory();
        }
        // Runs in both branches, so without a key the parent is set to null.
        webAppContext.setParent(tParentContext);
    }
    
}
