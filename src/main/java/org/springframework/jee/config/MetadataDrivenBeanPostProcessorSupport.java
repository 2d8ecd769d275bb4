/*
 * Links Spring's bean lifecycle to component metadata. The bean factory is set first, and each
 * later callback looks up the metadata stored on the bean's definition by name. Before
 * initialization it runs the injections, the subclass's prepare step and the @PostConstruct
 * methods, in that order. After initialization the subclass may replace the bean with a proxy, and
 * before destruction the @PreDestroy methods run. Every callback goes through findMetadata, so an
 * object without matching metadata is returned or left as it is.
 */
package org.springframework.jee.config;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;
import org.springframework.jee.inject.Enricher;
import org.springframework.jee.inject.Jsr250Metadata;
import org.springframework.jee.inject.LifecycleEvent;

/**
 * Applies the component metadata that an {@link Enricher} hung on a bean's definition to each
 * instance of the bean: injections and lifecycle callbacks here, the rest in subclasses. Beans
 * without metadata, such as inner beans, pass untouched.
 */
public abstract class MetadataDrivenBeanPostProcessorSupport implements DestructionAwareBeanPostProcessor, BeanFactoryAware {

    /**
     * Null until Spring calls setBeanFactory, which happens before this processor handles any
     * bean; findMetadata relies on it.
     */
    private ConfigurableListableBeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // A factory that is not a ConfigurableListableBeanFactory makes this cast throw
        // ClassCastException.
        this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
    }

    /**
     * The metadata of the bean named <code>beanName</code>, or null; an object that is not an
     * instance of the component class, such as the product of a factory bean, has none.
     */
    protected Jsr250Metadata findMetadata(Object bean, String beanName) {
        // containsBeanDefinition looks only at this factory's own definitions, not at a parent's.
        if (beanName == null || !beanFactory.containsBeanDefinition(beanName))
            return null;
        Object metadata = beanFactory.getBeanDefinition(beanName).getAttribute(Enricher.METADATA_ATTRIBUTE);
        // A missing attribute fails instanceof, so it yields null without a separate null check.
        if (metadata instanceof Jsr250Metadata && ((Jsr250Metadata) metadata).getComponentClass().isInstance(bean))
            return (Jsr250Metadata) metadata;
        return null;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        Jsr250Metadata metadata = findMetadata(bean, beanName);
        if (metadata != null) {
            // The order matters: fields and setters are filled before prepare. Prepare runs before
            // the callbacks so that, for example, interceptor instances exist when @PostConstruct
            // looks them up.
            metadata.inject(bean);
            prepare(metadata, bean);
            metadata.invokeLifecycleEventListenerMethods(LifecycleEvent.POST_CONSTRUCT, bean);
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        Jsr250Metadata metadata = findMetadata(bean, beanName);
        // Whatever decorate returns, possibly a proxy, becomes the exposed bean.
        return metadata == null ? bean : decorate(metadata, bean);
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
        Jsr250Metadata metadata = findMetadata(bean, beanName);
        // Uses the same lookup as at creation, so the bean must still be an instance of the
        // component class for its @PreDestroy methods to run.
        if (metadata != null)
            metadata.invokeLifecycleEventListenerMethods(LifecycleEvent.PRE_DESTROY, bean);
    }

    /**
     * Called between the injections and the &#064;PostConstruct callbacks.
     */
    protected abstract void prepare(Jsr250Metadata metadata, Object bean);

    /**
     * Returns the object exposed for the initialized bean: the bean or a proxy of it.
     */
    protected abstract Object decorate(Jsr250Metadata metadata, Object bean);
}
