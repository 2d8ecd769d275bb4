/*
 * Reads a component class into its metadata in three passes. @Resource fields become field
 * injections, @Resource methods with one parameter become method injections, and each lifecycle
 * event's annotated methods are registered. The ReflectionUtils walks cover superclasses too, so
 * inherited injection points are found.
 */
package org.springframework.jee.inject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.jee.JeeAnnotationUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Processes &#064;Resource on fields and setters, and the &#064;PostConstruct and &#064;PreDestroy
 * methods of a component.
 */
public class Jsr250Processor implements MetadataProcessor {

	public void process(final Jsr250Metadata metadata) {
		ReflectionUtils.doWithFields(metadata.getComponentClass(), new ReflectionUtils.FieldCallback() {
			public void doWith(Field f) throws IllegalArgumentException, IllegalAccessException {
				Resource resource = f.getAnnotation(Resource.class);
				if (resource != null) {
					// Fields are added before methods, so field injections always run first at
					// inject time.
					metadata.addInjection(new FieldInjection<BasicInjectionInfo>(f, createInjectionInfo(resource)));
				}
			}
		});
		ReflectionUtils.doWithMethods(metadata.getComponentClass(), new ReflectionUtils.MethodCallback() {
			public void doWith(Method m) throws IllegalArgumentException, IllegalAccessException {
				Resource resource = JeeAnnotationUtils.findMethodAnnotation(Resource.class, m, metadata.getComponentClass());
				// A @Resource method with no parameters or with several is skipped without error.
				if (resource != null && m.getParameterTypes().length == 1) {
					metadata.addInjection(new MethodInjection<BasicInjectionInfo>(m, createInjectionInfo(resource)));
				}
			}
		});

		for (LifecycleEvent le : LifecycleEvent.values()) {
			// Superclass methods first, as for interceptor methods.
			List<Method> listenerMethods = JeeAnnotationUtils.findAnnotatedMethods(metadata.getComponentClass(), le.getAnnotation(),
					new Class[0]);
			Collections.reverse(listenerMethods);
			for (Method lifecycleMethod : listenerMethods) {
				metadata.registerLifecycleEventListenerMethod(le, lifecycleMethod);
			}
		}
	}

	/**
	 * An empty name and the Object type are the annotation's defaults: no name and no type given.
	 */
	private BasicInjectionInfo createInjectionInfo(Resource resource) {
		// An explicit type = Object.class therefore cannot be told apart from no type, and it
		// falls back to the field or parameter type.
		return new BasicInjectionInfo(resource.name(), resource.type() == Object.class ? null : resource.type());
	}
}
