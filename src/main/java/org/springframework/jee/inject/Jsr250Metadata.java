/*
 * Holds what was read from one component class and applies it to instances. The injections run in
 * the order added, against the bean factory set on the metadata, and the lifecycle methods of each
 * event are invoked in registration order. Processors fill it, Enricher attaches it and gives it
 * its bean factory, and the metadata-driven post-processor applies it to each bean.
 */
package org.springframework.jee.inject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.util.ReflectionUtils;

/**
 * Metadata of a component: its &#064;Resource injections and its lifecycle callbacks, applied to
 * each instance with beans of the bean factory it is attached to.
 */
public class Jsr250Metadata {

	private final DeploymentUnitMetadata deploymentUnitMetadata;
	private final String name;
	private final Class<?> componentClass;
	/**
	 * Must be set before inject, since every injection resolves against it.
	 */
	private ListableBeanFactory beanFactory;

	private final List<Injection<BasicInjectionInfo>> injections = new ArrayList<Injection<BasicInjectionInfo>>();
	private final Map<LifecycleEvent, List<Method>> lifecycleEventListenerMethods = new EnumMap<LifecycleEvent, List<Method>>(
			LifecycleEvent.class);

	public Jsr250Metadata(DeploymentUnitMetadata deploymentUnitMetadata, String name, Class<?> componentClass) {
		this.deploymentUnitMetadata = deploymentUnitMetadata;
		this.name = name;
		this.componentClass = componentClass;
		// Every event gets an empty list up front, so the map lookups below never return null.
		for (LifecycleEvent event : LifecycleEvent.values()) {
			lifecycleEventListenerMethods.put(event, new ArrayList<Method>());
		}
	}

	public DeploymentUnitMetadata getDeploymentUnitMetadata() {
		return deploymentUnitMetadata;
	}

	public String getName() {
		return name;
	}

	public Class<?> getComponentClass() {
		return componentClass;
	}

	public void setBeanFactory(ListableBeanFactory beanFactory) {
		this.beanFactory = beanFactory;
	}

	public void addInjection(Injection<BasicInjectionInfo> injection) {
		injections.add(injection);
	}

	public void inject(Object instance) {
		applyInjections(instance, injections);
	}

	/**
	 * Stops at the first failing injection; the injections already applied stay applied.
	 */
	protected void applyInjections(Object instance, List<? extends Injection<?>> injections) {
		for (Injection<?> injection : injections) {
			injection.inject(instance, beanFactory);
		}
	}

	public void registerLifecycleEventListenerMethod(LifecycleEvent event, Method method) {
		lifecycleEventListenerMethods.get(event).add(method);
	}

	public List<Method> getLifecycleEventListenerMethods(LifecycleEvent event) {
		// The live list; adding to it registers the method.
		return lifecycleEventListenerMethods.get(event);
	}

	/**
	 * Calls the instance's methods registered for the event, in order.
	 */
	public void invokeLifecycleEventListenerMethods(LifecycleEvent event, Object instance) {
		for (Method method : getLifecycleEventListenerMethods(event)) {
			ReflectionUtils.makeAccessible(method);
			// A checked exception thrown by the method comes out of ReflectionUtils unchecked, so
			// a failing callback stops the rest of the list.
			ReflectionUtils.invokeMethod(method, instance);
		}
	}
}
