/*
 * Prepares component metadata for use at bean creation. Attach gives the metadata the owning
 * context as its bean factory and records it in its deployment unit. It then makes sure a bean
 * definition of that name exists and stores the metadata on it under METADATA_ATTRIBUTE.
 */
package org.springframework.jee.inject;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.ApplicationContext;

/**
 * Attaches component metadata to the bean definitions of a registry, where the metadata-driven
 * post-processor finds it by bean name.
 */
public class Enricher {

	/**
	 * The bean definition attribute that holds the component's metadata.
	 */
	public static final String METADATA_ATTRIBUTE = Jsr250Metadata.class.getName();

	private final ApplicationContext owningContext;
	private final BeanDefinitionRegistry registry;
	/**
	 * Created empty with the enricher and only exposed here; attach records metadata in the unit
	 * the metadata itself holds.
	 */
	private final DeploymentUnitMetadata deploymentUnitMetadata = new DeploymentUnitMetadata();

	public Enricher(ApplicationContext owningContext, BeanDefinitionRegistry registry) {
		this.owningContext = owningContext;
		this.registry = registry;
	}

	public DeploymentUnitMetadata getDeploymentUnitMetadata() {
		return deploymentUnitMetadata;
	}

	/**
	 * The metadata resolves its injections from the owning context and joins the components of its
	 * unit; a component without a bean definition of its name gets one of its class.
	 */
	public void attach(Jsr250Metadata metadata) {
		// Comes first, so an InterceptionMetadata passes the factory on to the interceptors
		// already registered with it.
		metadata.setBeanFactory(owningContext);
		metadata.getDeploymentUnitMetadata().addDeployedComponentMetadata(metadata);
		if (!registry.containsBeanDefinition(metadata.getName())) {
			// An existing definition is kept and only gains the attribute; attaching again
			// replaces the stored metadata.
			registry.registerBeanDefinition(metadata.getName(), new RootBeanDefinition(metadata.getComponentClass()));
		}
		registry.getBeanDefinition(metadata.getName()).setAttribute(METADATA_ATTRIBUTE, metadata);
	}
}
