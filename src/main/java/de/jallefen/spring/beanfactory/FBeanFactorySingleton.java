package de.jallefen.spring.beanfactory;

import de.jallefen.spring.beans.BeanFactorySingleton;

/**
 * The name the XML-wired classes (002) use for {@link BeanFactorySingleton}: one object under both names.
 * Declared first in the server context (bean <code>beanFactorySingleton</code>), it serves the callers of both.
 */
public class FBeanFactorySingleton extends BeanFactorySingleton {

    /**
     * @return the instance declared in the context, <code>null</code> before the context is loaded
     */
    public static FBeanFactorySingleton getInstance() {
        final BeanFactorySingleton tInstance = BeanFactorySingleton.getInstance();
        return tInstance instanceof FBeanFactorySingleton ? (FBeanFactorySingleton) tInstance : null;
    }
}
