/*
 * Injects a resolved value directly into a field, using the field's name as the default bean name
 * and its declared type as the default type.
 */
package org.springframework.jee.inject;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

/**
 * Injection into a field.
 */
public class FieldInjection<T extends InjectionInfo> extends Injection<T> {

	private final Field field;

	public FieldInjection(Field field, T info) {
		super(info);
		this.field = field;
	}

	@Override
	protected String getDefaultName() {
		return field.getName();
	}

	@Override
	protected Class<?> getInjectionType() {
		return field.getType();
	}

	@Override
	protected void injectValue(Object instance, Object value) {
		// Lets private and package-private fields be set.
		ReflectionUtils.makeAccessible(field);
		ReflectionUtils.setField(field, instance, value);
	}

	@Override
	public String toString() {
		return "field " + field;
	}
}
