/*
 * Extends component metadata with interceptor classes, the bean's own @AroundInvoke methods and
 * exclusion rules. For each bean instance, createInterceptors builds and injects one instance of
 * each interceptor class at prepare time and stores them by bean identity. Lifecycle callbacks and
 * the proxy built by createProxy look them up there, and @PreDestroy removes them. Every business
 * call through the proxy builds a fresh ChainedInvocationContext, so chain state is never shared
 * between calls.
 */
package org.springframework.jee.intercept;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.ProxyMethodInvocation;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.jee.inject.DeploymentUnitMetadata;
import org.springframework.jee.inject.Jsr250Metadata;
import org.springframework.jee.inject.LifecycleEvent;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Metadata of a component with EJB interceptors. Each bean instance gets its own interceptor
 * instances and a proxy on its business interfaces that runs them.
 */
public class InterceptionMetadata extends Jsr250Metadata {

	private final List<InterceptorMetadata> interceptorMetadata = new ArrayList<InterceptorMetadata>();
	private final List<Method> selfInterceptorMethods = new ArrayList<Method>();
	/** The component class, or business methods, that exclude the class interceptors */
	private final Set<AnnotatedElement> classInterceptorExclusions = new HashSet<AnnotatedElement>();
	/** Default interceptors come from deployment descriptors, which are not read: only recorded */
	private final Set<AnnotatedElement> defaultInterceptorExclusions = new HashSet<AnnotatedElement>();
	/** The interceptor instances of each bean instance, by interceptor class, until its destruction */
	private final Map<Object, Map<Class, Object>> interceptorInstances = Collections
			.synchronizedMap(new IdentityHashMap<Object, Map<Class, Object>>());

	public InterceptionMetadata(DeploymentUnitMetadata dum, String name, Class<?> componentClass) {
		super(dum, name, componentClass);
	}

	/**
	 * The interfaces of the component class and its superclasses.
	 */
	public Class[] getBusinessInterfaces() {
		return ClassUtils.getAllInterfacesForClass(getComponentClass());
	}

	public void registerInterceptorMetadata(InterceptorMetadata im) {
		interceptorMetadata.add(im);
	}

	public void registerSelfInterceptorMethod(Method aroundInvokeMethod) {
		selfInterceptorMethods.add(aroundInvokeMethod);
	}

	public void setExcludeClassInterceptors(AnnotatedElement classOrMethod) {
		classInterceptorExclusions.add(classOrMethod);
	}

	public void setExcludeDefaultInterceptors(AnnotatedElement classOrMethod) {
		defaultInterceptorExclusions.add(classOrMethod);
	}

	/**
	 * The interceptors resolve their injections from the same bean factory.
	 */
	@Override
	public void setBeanFactory(ListableBeanFactory beanFactory) {
		super.setBeanFactory(beanFactory);
		// Only interceptors registered before this call get the factory, so they must be
		// registered before Enricher.attach.
		for (InterceptorMetadata im : interceptorMetadata) {
			im.setBeanFactory(beanFactory);
		}
	}

	/**
	 * Creates and injects one instance of each interceptor class for the bean instance.
	 */
	public void createInterceptors(Object bean) {
		if (interceptorMetadata.isEmpty()) {
			return;
		}
		Map<Class, Object> instances = new HashMap<Class, Object>();
		for (InterceptorMetadata im : interceptorMetadata) {
			// One instance per class: an interceptor class bound both to the class and to a
			// method, such as Logging twice, shares one instance for the bean.
			if (!instances.containsKey(im.getComponentClass())) {
				// Instantiates the class of the bean definition, which must have been set, while
				// the instance is filed under the metadata's component class.
				Object interceptor = BeanUtils.instantiateClass(im.getBeanDefinition().getBeanClass());
				im.inject(interceptor);
				instances.put(im.getComponentClass(), interceptor);
			}
		}
		interceptorInstances.put(bean, instances);
	}

	private Map<Class, Object> getInterceptorInstances(Object bean) {
		Map<Class, Object> instances = interceptorInstances.get(bean);
		// A bean without interceptors has no entry; the empty map spares callers a null check.
		return instances == null ? Collections.<Class, Object> emptyMap() : instances;
	}

	/**
	 * Runs the lifecycle callbacks of the class interceptors, then the bean's own. After
	 * &#064;PreDestroy the bean's interceptor instances are dropped.
	 */
	@Override
	public void invokeLifecycleEventListenerMethods(LifecycleEvent event, Object bean) {
		Map<Class, Object> instances = getInterceptorInstances(bean);
		ChainedInvocationContext context = new ChainedInvocationContext(bean);
		for (InterceptorMetadata im : interceptorMetadata) {
			if (im.isClassInterceptor()) {
				// Method-level interceptors are skipped, so their lifecycle methods never run.
				context.addInterceptorMethods(instances.get(im.getComponentClass()), im.getLifecycleEventListenerMethods(event));
			}
		}
		// The bean's own callbacks come last, after all class interceptors.
		context.addInterceptorMethods(bean, getLifecycleEventListenerMethods(event));
		try {
			context.proceed();
		}
		catch (Exception ex) {
			// Runtime exceptions pass unchanged and checked ones come out wrapped; either way the
			// removal below is skipped.
			ReflectionUtils.rethrowRuntimeException(ex);
		}
		if (event == LifecycleEvent.PRE_DESTROY) {
			interceptorInstances.remove(bean);
		}
	}

	/**
	 * Returns a proxy on the business interfaces that runs the component contract interceptors and
	 * the EJB interceptors, or the bean itself when there is nothing to add.
	 */
	public Object createProxy(final Object bean) {
		final Map<Class, Object> instances = getInterceptorInstances(bean);
		// ProxyFactory(bean) uses the bean as target and proxies all its interfaces; a class
		// without interfaces gets the bean returned below, so no interceptor runs on its calls.
		ProxyFactory pf = new ProxyFactory(bean);
		addComponentContractInterceptors(pf, bean, instances);
		// Added after the contract interceptors, so it runs inside them.
		if (!interceptorMetadata.isEmpty() || !selfInterceptorMethods.isEmpty()) {
			pf.addAdvice(new MethodInterceptor() {
				public Object invoke(MethodInvocation invocation) throws Throwable {
					// The interceptor instances were captured when the proxy was made, which is
					// after createInterceptors ran in prepare.
					return createInvocationContext(bean, instances, (ProxyMethodInvocation) invocation).proceed();
				}
			});
		}
		// With no advice to run or no interface to proxy, the bean itself is exposed.
		if (pf.getAdvisors().length == 0 || pf.getProxiedInterfaces().length == 0) {
			return bean;
		}
		return pf.getProxy();
	}

	/**
	 * The class interceptors unless excluded, the method's own interceptors, then the bean's
	 * &#064;AroundInvoke methods.
	 */
	private ChainedInvocationContext createInvocationContext(Object bean, Map<Class, Object> instances,
			ProxyMethodInvocation invocation) {
		Method method = invocation.getMethod();
		boolean excludeClassInterceptors = classInterceptorExclusions.contains(getComponentClass())
				|| classInterceptorExclusions.contains(method);
		ChainedInvocationContext context = new ChainedInvocationContext(bean, invocation);
		for (InterceptorMetadata im : interceptorMetadata) {
			// Class interceptors go in unless excluded; a method interceptor goes in only for the
			// method it is bound to. For ShopBean.buy the chain is Logging.log, then ShopBean's
			// own @AroundInvoke methods (none here), then buy itself.
			if (im.isClassInterceptor() ? !excludeClassInterceptors : method.equals(im.getMatchingMethod())) {
				context.addInterceptorMethods(instances.get(im.getComponentClass()), im.getAroundInvokeMethods());
			}
		}
		context.addInterceptorMethods(bean, selfInterceptorMethods);
		return context;
	}

	/**
	 * Hook for the interceptors of the component contract, such as transactions, which run before
	 * the EJB interceptors.
	 */
	protected void addComponentContractInterceptors(ProxyFactory pf, Object bean, Map<Class, Object> interceptorInstancesForClass) {
	}
}
