/*
 * Supplies the two subclass steps for interception: interceptor instances are made before
 * @PostConstruct, and the proxy replaces the bean after initialization.
 */
package org.springframework.jee.intercept;

import org.springframework.jee.config.MetadataDrivenBeanPostProcessorSupport;
import org.springframework.jee.inject.Jsr250Metadata;

/**
 * Gives each bean with interception metadata its interceptor instances and its proxy.
 */
public class InterceptionMetadataBeanPostProcessor extends MetadataDrivenBeanPostProcessorSupport {

	@Override
	protected void prepare(Jsr250Metadata metadata, Object bean) {
		// Plain Jsr250Metadata gets no interceptors, and decorate returns such a bean unchanged.
		if (metadata instanceof InterceptionMetadata) {
			((InterceptionMetadata) metadata).createInterceptors(bean);
		}
	}

	@Override
	protected Object decorate(Jsr250Metadata metadata, Object bean) {
		return metadata instanceof InterceptionMetadata ? ((InterceptionMetadata) metadata).createProxy(bean) : bean;
	}
}
