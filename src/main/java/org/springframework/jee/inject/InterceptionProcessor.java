/*
 * Adds interceptor metadata to components whose metadata is InterceptionMetadata, and leaves other
 * metadata untouched. Class-level @Interceptors and exclusion annotations are read first. Then
 * each non-static method of every business interface is matched to the component class method with
 * the same signature to read method-level annotations. Finally the component's own @AroundInvoke
 * methods are registered. Each interceptor class becomes an InterceptorMetadata with its own bean
 * definition, around-invoke methods and lifecycle methods, processed by the JSR-250 processor.
 */
package org.springframework.jee.inject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;

import javax.interceptor.AroundInvoke;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.ExcludeDefaultInterceptors;
import javax.interceptor.Interceptors;
import javax.interceptor.InvocationContext;

import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.jee.JeeAnnotationUtils;
import org.springframework.jee.intercept.InterceptionMetadata;
import org.springframework.jee.intercept.InterceptorMetadata;
import org.springframework.util.ReflectionUtils;

/**
 * Enrich Jsr250Metadata with Interception metadata.
 * Does nothing if the metadata is not InterceptionMetadata
 */
public class InterceptionProcessor implements MetadataProcessor {
		
	/**
	 * This processor is applied to every InterceptorMetadata created here; the no-argument
	 * constructor makes a private instance, and the other constructor shares one with the chain.
	 */
	private Jsr250Processor jsr250Processor;

	public InterceptionProcessor() {
		jsr250Processor = new Jsr250Processor();
	}
	public InterceptionProcessor(Jsr250Processor jsr250Processor) {
		this.jsr250Processor = jsr250Processor;
	}
	
	public void process(Jsr250Metadata jsr250) {
		if ( jsr250 instanceof InterceptionMetadata ) {
			addInterceptionMetadata((InterceptionMetadata) jsr250);
		}
	}

	protected void addInterceptionMetadata(InterceptionMetadata metadata) {
		
		// Handle class metadata
		Interceptors interceptorAnnotation = metadata.getComponentClass().getAnnotation(Interceptors.class);
		// A null matching method makes createInterceptorMetadata flag each of these as a class
		// interceptor.
		if ( interceptorAnnotation != null ) {
			for ( Class interceptorClass : interceptorAnnotation.value() ) {
				addInterceptorMetadata(metadata, interceptorClass, null);
			}
		}
		// Class-level exclusions are recorded with or without @Interceptors on the class. The block
		// keeps these names apart from the method-level ones below.
		{
			ExcludeClassInterceptors excludeClassInterceptors = metadata.getComponentClass().getAnnotation(ExcludeClassInterceptors.class);
			ExcludeDefaultInterceptors excludeDefaultInterceptors = metadata.getComponentClass().getAnnotation(ExcludeDefaultInterceptors.class);
			if ( excludeClassInterceptors != null ) {
				metadata.setExcludeClassInterceptors(metadata.getComponentClass());
			}
			if ( excludeDefaultInterceptors != null ) {
				metadata.setExcludeDefaultInterceptors(metadata.getComponentClass());
			}
		}
		
		// Figure out annotations for the business interface methods
		for ( Class businessInterface : metadata.getBusinessInterfaces() ) {
			// Only interface methods are examined, so method annotations on class methods outside
			// any business interface are ignored here.
			for ( Method methodOnBusinessInterface : businessInterface.getMethods() ) {
				// Static interface methods (List.of, ...) are no business methods and the class has none of them
				if ( Modifier.isStatic(methodOnBusinessInterface.getModifiers()) ) {
					continue;
				}
				// Handle overriden method annotations specified on the class methods
				Method methodOnClass = null;
				// Annotations are read from the class method with the same name and parameter
				// types, while the results are recorded against the interface method.
				try {
					methodOnClass = metadata.getComponentClass().getMethod(
						methodOnBusinessInterface.getName(), 
						methodOnBusinessInterface.getParameterTypes());
				}
				catch (SecurityException e) {
					// A SecurityException is replaced by an UnsupportedOperationException that
					// carries no cause.
					throw new UnsupportedOperationException();
				}
				catch (NoSuchMethodException e) {
					// Spring's handleReflectionException rethrows a missing method as an
					// IllegalStateException, so a class lacking an interface method fails here and
					// methodOnClass is not null below.
					ReflectionUtils.handleReflectionException(e);
				}

				ExcludeClassInterceptors excludeClassInterceptors = JeeAnnotationUtils.findMethodAnnotation(ExcludeClassInterceptors.class, methodOnClass, metadata.getComponentClass());
				ExcludeDefaultInterceptors excludeDefaultInterceptors = JeeAnnotationUtils.findMethodAnnotation(ExcludeDefaultInterceptors.class, methodOnClass, metadata.getComponentClass());
				
				if ( excludeClassInterceptors != null ) {
					metadata.setExcludeClassInterceptors(methodOnBusinessInterface);
				}
				if ( excludeDefaultInterceptors != null ) {
					metadata.setExcludeDefaultInterceptors(methodOnBusinessInterface);
				}

				// The class-level annotation variable is reused, since its earlier value is no
				// longer needed.
				interceptorAnnotation = JeeAnnotationUtils.findMethodAnnotation(Interceptors.class, methodOnClass, metadata.getComponentClass());
				
				if ( interceptorAnnotation != null ) {
					for ( Class interceptorClass : interceptorAnnotation.value() ) {
						addInterceptorMetadata(metadata, interceptorClass, methodOnBusinessInterface);
					}
				}
			}
		}
		
		// Register the component's own @AroundInvoke methods
		List<Method>aroundInvokeMethods = JeeAnnotationUtils.findAnnotatedMethods(metadata.getComponentClass(), AroundInvoke.class, JeeAnnotationUtils.AROUND_INVOKE_METHOD_PARAM);
		// Methods are registered in the reverse of the order findAnnotatedMethods returns them.
		Collections.reverse(aroundInvokeMethods);
		for (Method aroundInvokeMethod : aroundInvokeMethods) {
			metadata.registerSelfInterceptorMethod(aroundInvokeMethod);
		}
	}
	
	protected void addInterceptorMetadata(InterceptionMetadata componentMetadata, Class interceptorClass, Method matchingMethod) {
		componentMetadata.registerInterceptorMetadata(createInterceptorMetadata(interceptorClass, matchingMethod));
	}

	public InterceptorMetadata createInterceptorMetadata(Class interceptorClass, Method matchingMethod) {
		// Each interceptor gets its own bean definition, built with the singleton flag set to
		// false.
		RootBeanDefinition interceptorBeanDefinition = new RootBeanDefinition(interceptorClass, false);
		
		List<Method> aroundInvokeMethods = JeeAnnotationUtils.findAnnotatedMethods(interceptorClass, AroundInvoke.class, JeeAnnotationUtils.AROUND_INVOKE_METHOD_PARAM);
		Collections.reverse(aroundInvokeMethods);
		
		InterceptorMetadata im = new InterceptorMetadata(interceptorClass, aroundInvokeMethods, matchingMethod);
		im.setBeanDefinition(interceptorBeanDefinition);
		// The shared JSR-250 processor runs over the interceptor metadata before its lifecycle
		// methods are added.
		jsr250Processor.process(im);
		// For each lifecycle event, the methods that carry that event's annotation and take an
		// InvocationContext parameter are registered, again in reversed order.
		for ( LifecycleEvent le : LifecycleEvent.values() ) {
			List<Method> listenerMethods = JeeAnnotationUtils.findAnnotatedMethods(im.getComponentClass(), le.getAnnotation(), InvocationContext.class);
			Collections.reverse(listenerMethods);
			for ( Method lifecycleMethod : listenerMethods ) {
				im.registerLifecycleEventListenerMethod(le, lifecycleMethod);
			}
		}
		
		// Interceptors declared at class level arrive with no matching method and are flagged as
		// class interceptors, while method-level ones stay tied to their interface method.
		if ( matchingMethod == null ) {
			im.setClassInterceptor(true);
		}
		return im;
	}

}
