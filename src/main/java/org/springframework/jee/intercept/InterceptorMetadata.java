/*
 * Describes one interceptor class and how it binds to a component: its @AroundInvoke methods, the
 * business method it is bound to if any, and the bean definition whose class is instantiated for
 * each bean.
 */
package org.springframework.jee.intercept;

import java.lang.reflect.Method;
import java.util.List;

import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.jee.inject.Jsr250Metadata;

/**
 * Metadata of an interceptor class bound to a component, on the class or on one business method.
 */
public class InterceptorMetadata extends Jsr250Metadata {

	private final List<Method> aroundInvokeMethods;
	private final Method matchingMethod;
	private RootBeanDefinition beanDefinition;
	/**
	 * False until set; while false, InterceptionMetadata matches calls by matchingMethod instead.
	 */
	private boolean classInterceptor;

	public InterceptorMetadata(Class interceptorClass, List<Method> aroundInvokeMethods, Method matchingMethod) {
		// Has no deployment unit, and its name is the class name; its bean factory is passed on by
		// the owning InterceptionMetadata.
		super(null, interceptorClass.getName(), interceptorClass);
		this.aroundInvokeMethods = aroundInvokeMethods;
		this.matchingMethod = matchingMethod;
	}

	public List<Method> getAroundInvokeMethods() {
		return aroundInvokeMethods;
	}

	/**
	 * The business interface method the interceptor is bound to; null for a class interceptor.
	 */
	public Method getMatchingMethod() {
		return matchingMethod;
	}

	public RootBeanDefinition getBeanDefinition() {
		return beanDefinition;
	}

	public void setBeanDefinition(RootBeanDefinition beanDefinition) {
		this.beanDefinition = beanDefinition;
	}

	public boolean isClassInterceptor() {
		return classInterceptor;
	}

	public void setClassInterceptor(boolean classInterceptor) {
		this.classInterceptor = classInterceptor;
	}
}
