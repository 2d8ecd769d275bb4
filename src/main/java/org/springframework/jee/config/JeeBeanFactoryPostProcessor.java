package org.springframework.jee.config;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.jee.inject.BeanDefinitionAnnotationComponentContributor;
import org.springframework.jee.inject.DeploymentUnitMetadata;
import org.springframework.jee.inject.Enricher;
import org.springframework.jee.intercept.InterceptionMetadataBeanPostProcessor;

/**
 * Turns a context's bean definitions into JEE component metadata and installs a post-processor
 * that applies it. Spring hands over the owning context, then calls postProcessBeanFactory: each
 * AbstractBeanDefinition is registered with a component contributor, the contributor writes its
 * results through an Enricher bound to the context and registry, and a metadata-driven
 * post-processor is added so beans created later are handled. The optional ServiceEnvironment is
 * passed to the DeploymentUnitMetadata built for that run.
 */
public class JeeBeanFactoryPostProcessor implements BeanFactoryPostProcessor, ApplicationContextAware {

    private ApplicationContext owningContext;
    private DeploymentUnitMetadata deploymentUnitMetadata;
    private ServiceEnvironment serviceEnvironment;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.owningContext = applicationContext;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {

        // The Enricher needs the registry view, so factories that cannot register definitions are
        // rejected before any work is done.
        if (!(beanFactory instanceof BeanDefinitionRegistry)) {
            throw new IllegalArgumentException("a beanFactory that implements " + BeanDefinitionRegistry.class.getName() + " is required");
        }

        BeanDefinitionRegistry bdr = (BeanDefinitionRegistry) beanFactory;

        // discover all annotations
        deploymentUnitMetadata = new DeploymentUnitMetadata();
        // Null when setServiceEnvironment was never called; it is passed on as is.
        deploymentUnitMetadata.setEnvironment(serviceEnvironment);

        Enricher enricher = new Enricher(owningContext, bdr);

        BeanDefinitionAnnotationComponentContributor bdacc = createComponentContributor(deploymentUnitMetadata);
        for (final String beanDefinitionName : beanFactory.getBeanDefinitionNames()) {
            BeanDefinition bd = beanFactory.getBeanDefinition(beanDefinitionName);
            // Definitions of any other class are skipped and get no metadata.
            if (bd instanceof AbstractBeanDefinition) {
                bdacc.register(beanDefinitionName, (AbstractBeanDefinition) bd);
            }
        }

        // Runs only after every name is registered, so the contributor sees the complete set.
        bdacc.contribute(enricher);

        // register post-processors
        MetadataDrivenBeanPostProcessorSupport jeePostProcessor = createMetadataBeanPostProcessor();
        // Given the factory before it is added; only beans instantiated after this line pass
        // through it.
        jeePostProcessor.setBeanFactory(beanFactory);
        beanFactory.addBeanPostProcessor(jeePostProcessor);
    }

    protected MetadataDrivenBeanPostProcessorSupport createMetadataBeanPostProcessor() {
        return new InterceptionMetadataBeanPostProcessor();
    }

    protected BeanDefinitionAnnotationComponentContributor createComponentContributor(DeploymentUnitMetadata deploymentUnitMetadata) {

        return new BeanDefinitionAnnotationComponentContributor(deploymentUnitMetadata);
    }

    public ServiceEnvironment getServiceEnvironment() {
        return serviceEnvironment;
    }

    public void setServiceEnvironment(ServiceEnvironment serviceEnvironment) {
        this.serviceEnvironment = serviceEnvironment;
    }
}
