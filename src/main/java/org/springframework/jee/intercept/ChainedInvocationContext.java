/*
 * Implements the interceptor contract as a single pass over a list of instance and method pairs.
 * Each proceed call advances a shared position and runs the next method. When the list is used up,
 * it returns null for a lifecycle context or forwards the parameters, possibly changed, to the
 * proxied invocation. A context is used once, since the position is never reset.
 */
package org.springframework.jee.intercept;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.interceptor.InvocationContext;

import org.springframework.aop.ProxyMethodInvocation;
import org.springframework.util.ReflectionUtils;

/**
 * Runs a chain of interceptor methods, each given this context, then the business method of the
 * invocation, if any. A method of the chain without parameters is a lifecycle callback of the
 * target: it is called and the chain goes on.
 */
public class ChainedInvocationContext implements InvocationContext {

	private final Object target;
	private final ProxyMethodInvocation invocation;
	private Object[] parameters;
	private final Map<String, Object> contextData = new HashMap<String, Object>();
	private final List<Object> instances = new ArrayList<Object>();
	private final List<Method> methods = new ArrayList<Method>();
	/**
	 * Index of the next method to run, shared by all nested proceed calls.
	 */
	private int position = 0;

	/**
	 * Context of a lifecycle callback.
	 */
	public ChainedInvocationContext(Object target) {
		this.target = target;
		this.invocation = null;
	}

	/**
	 * Context of a business method call, which ends in the invocation.
	 */
	public ChainedInvocationContext(Object target, ProxyMethodInvocation invocation) {
		this.target = target;
		this.invocation = invocation;
		this.parameters = invocation.getArguments();
	}

	/**
	 * Appends methods of the instance to the chain.
	 */
	public void addInterceptorMethods(Object instance, List<Method> interceptorMethods) {
		for (Method method : interceptorMethods) {
			instances.add(instance);
			methods.add(method);
		}
	}

	public Object getTarget() {
		return target;
	}

	public Method getMethod() {
		return invocation == null ? null : invocation.getMethod();
	}

	public Object[] getParameters() {
		return parameters;
	}

	public void setParameters(Object[] parameters) {
		this.parameters = parameters;
	}

	public Map<String, Object> getContextData() {
		return contextData;
	}

	public Object proceed() throws Exception {
		if (position < methods.size()) {
			Method method = methods.get(position);
			Object instance = instances.get(position++);
			ReflectionUtils.makeAccessible(method);
			try {
				if (method.getParameterTypes().length > 0) {
					// The interceptor drives the rest of the chain through its own proceed call.
					// If it never calls proceed, the later methods and the target are skipped and
					// its return value becomes the result.
					return method.invoke(instance, this);
				}
				method.invoke(instance);
			}
			catch (InvocationTargetException ex) {
				// Unwraps the exception so that the method's own exception, not the reflection
				// wrapper, reaches the caller.
				ReflectionUtils.rethrowException(ex.getTargetException());
			}
			return proceed();
		}
		if (invocation == null) {
			return null;
		}
		// Passes on any parameters an interceptor replaced with setParameters.
		invocation.setArguments(parameters);
		try {
			return invocation.proceed();
		}
		catch (Throwable ex) {
			ReflectionUtils.rethrowException(ex);
			// rethrowException always throws; this line only gives the method an exit the language
			// accepts.
			throw new IllegalStateException("Should never get here");
		}
	}
}
