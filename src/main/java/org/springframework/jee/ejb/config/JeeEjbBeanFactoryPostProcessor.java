/*
 * Builds the component contributor for EJB deployments. Components get EjbInjectionMetadata as
 * their metadata root, and the standard processor chain is extended with EjbReferenceProcessor,
 * which runs after the JSR-250, interception and transaction processors.
 */
package org.springframework.jee.ejb.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jee.config.JeeBeanFactoryPostProcessor;
import org.springframework.jee.ejb.EjbInjectionMetadata;
import org.springframework.jee.ejb.EjbReferenceProcessor;
import org.springframework.jee.inject.BeanDefinitionAnnotationComponentContributor;
import org.springframework.jee.inject.ChainedProcessorsComponentContributor;
import org.springframework.jee.inject.DeploymentUnitMetadata;
import org.springframework.jee.inject.Jsr250Metadata;
import org.springframework.jee.inject.MetadataProcessor;

public class JeeEjbBeanFactoryPostProcessor extends JeeBeanFactoryPostProcessor {

	@Override
	protected BeanDefinitionAnnotationComponentContributor createComponentContributor(DeploymentUnitMetadata deploymentUnitMetadata) {
		// The anonymous subclass replaces only the metadata factory, so findComponentMetadata
		// hands EjbInjectionMetadata to every processor in the chain.
		BeanDefinitionAnnotationComponentContributor bdcc = new BeanDefinitionAnnotationComponentContributor(deploymentUnitMetadata) {
			@Override
			public Jsr250Metadata newJsr250Metadata(String componentName, Class<?> componentClass, DeploymentUnitMetadata dum) {
				return new EjbInjectionMetadata(dum, componentName, componentClass);
			}
		};
		// A fresh list is filled instead of adding to DEFAULT_PROCESSORS, because that static list
		// is shared by every contributor that keeps the default chain.
		List<MetadataProcessor> processors = new ArrayList<MetadataProcessor>();
		processors.addAll(ChainedProcessorsComponentContributor.DEFAULT_PROCESSORS);
		processors.add(new EjbReferenceProcessor());
		bdcc.setMetadataProcessors(processors);
		return bdcc;
	}
}
