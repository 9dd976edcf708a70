package de.jallefen.spring.web.context;

import org.springframework.web.context.ContextLoader;

/**
 * The ContextLoader of the {@link SharedContextLoaderListener} (Spring 3 style, through its deprecated
 * createContextLoader()). Spring's ContextLoader itself already loads the parent context from a
 * BeanFactoryLocator named by the 'locatorFactorySelector' and 'parentContextKey' init parameters.
 */
public class SharedContextLoader extends ContextLoader {

}
