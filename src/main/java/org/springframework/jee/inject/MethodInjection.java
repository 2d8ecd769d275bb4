/*
 * Injects by invoking a one-parameter method with the resolved value; the default type is the
 * parameter's type and the default name is derived from the method.
 */
package org.springframework.jee.inject;

import java.beans.Introspector;
import java.lang.reflect.Method;

import org.springframework.util.ReflectionUtils;

/**
 * Injection through a method of one parameter, usually a setter.
 */
public class MethodInjection<T extends InjectionInfo> extends Injection<T> {

	private final Method method;

	/**
	 * The property the method sets: "orders" for setOrders, else the method name.
	 */
	protected String fieldName;

	public MethodInjection(Method method, T info) {
		super(info);
		this.method = method;
		String methodName = method.getName();
		// Introspector.decapitalize leaves a name that starts with two capitals unchanged, so
		// setURL gives "URL"; a method named just "set" keeps "set".
		fieldName = methodName.startsWith("set") && methodName.length() > 3 ? Introspector.decapitalize(methodName.substring(3))
				: methodName;
	}

	@Override
	protected String getDefaultName() {
		return fieldName;
	}

	@Override
	protected Class<?> getInjectionType() {
		// Index 0 exists because Jsr250Processor only accepts one-parameter methods.
		return method.getParameterTypes()[0];
	}

	@Override
	protected void injectValue(Object instance, Object value) {
		ReflectionUtils.makeAccessible(method);
		ReflectionUtils.invokeMethod(method, instance, value);
	}

	@Override
	public String toString() {
		return "method " + method;
	}
}
