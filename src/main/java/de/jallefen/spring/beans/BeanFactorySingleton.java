package de.jallefen.spring.beans;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * Gives code that is not a Spring bean the beans of the server context. It is declared as a bean itself;
 * Spring hands it the bean factory, and from then on {@link #getInstance()} returns it.
 */
public class BeanFactorySingleton implements BeanFactoryAware {

    private static BeanFactorySingleton sInstance;

    private BeanFactory mBeanFactory;

    /**
     * @return the instance declared in the context, <code>null</code> before the context is loaded
     */
    public static BeanFactorySingleton getInstance() {
        return sInstance;
    }

    @Override
    public void setBeanFactory(BeanFactory pBeanFactory) throws BeansException {
        mBeanFactory = pBeanFactory;
        sInstance = this;
    }

    /**
     * @param pName bean name
     * @return the bean
     */
    public Object getBean(String pName) {
        return mBeanFactory.getBean(pName);
    }

    /**
     * @param pName bean name
     * @param pType type of the bean
     * @return the bean
     */
    public <T> T getBean(String pName, Class<T> pType) {
        return mBeanFactory.getBean(pName, pType);
    }

    /**
     * @param pType type of the bean
     * @return the only bean of that type
     */
    public <T> T getBean(Class<T> pType) {
        return mBeanFactory.getBean(pType);
    }

    /**
     * @param pName name of a prototype bean
     * @param pArgs arguments of its constructor or factory method
     * @return a new instance of the bean
     */
    public Object getBean(String pName, Object... pArgs) {
        return mBeanFactory.getBean(pName, pArgs);
    }
}
