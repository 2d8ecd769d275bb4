/*
 * Contributes metadata for bean definitions that were registered by bean name before contribute
 * runs. Each definition's class is taken from the definition or loaded by its class name, then run
 * through the inherited processor chain, and the result is attached to the enricher. The
 * deployment unit metadata given to the constructor is used, not the enricher's.
 */
package org.springframework.jee.inject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.util.ClassUtils;

public class BeanDefinitionAnnotationComponentContributor extends ChainedProcessorsComponentContributor {
	
	private final static Log log = LogFactory.getLog(BeanDefinitionAnnotationComponentContributor.class);
	
	DeploymentUnitMetadata deploymentUnitMetadata;
	/**
	 * The map keeps insertion order, so components are contributed in registration order;
	 * registering the same name again replaces the definition but keeps its first position.
	 */
	private Map<String, AbstractBeanDefinition> beanDefinitions = new LinkedHashMap<String, AbstractBeanDefinition>();

	public BeanDefinitionAnnotationComponentContributor(DeploymentUnitMetadata deploymentUnitMetadata) {
		this.deploymentUnitMetadata = deploymentUnitMetadata;
	}

	public void register(String beanName, AbstractBeanDefinition bd) {
		this.beanDefinitions.put(beanName, bd);
	}
	
	public void registerMap(Map<String, AbstractBeanDefinition> definitionMap) {
		this.beanDefinitions.putAll(definitionMap);
	}

	public void contribute(Enricher enricher) {
		boolean debug = log.isDebugEnabled();
		for (String beanName : beanDefinitions.keySet()) {
			AbstractBeanDefinition definition = beanDefinitions.get(beanName);
			if (debug) {
				log.debug("Examining metadata for " + definition);
			}
			try {
				// A definition without a loaded class is resolved by name through ClassUtils. A
				// ClassNotFoundException surfaces as an IllegalArgumentException and an
				// IllegalStateException is rewrapped, both naming the bean.
				Class resolvedBeanClass = definition.hasBeanClass() ? definition.getBeanClass() : ClassUtils.forName(definition.getBeanClassName());
				enricher.attach(findComponentMetadata(beanName, resolvedBeanClass, deploymentUnitMetadata));
			}
			catch (IllegalStateException ex) {
				throw new IllegalStateException("Cannot resolve bean class for bean named '" + beanName + "'", ex);
			}
			catch (ClassNotFoundException ex) {
				throw new IllegalArgumentException("Cannot resolve bean class for bean named '" + beanName + "'", ex);
			}
		}
	}
}
