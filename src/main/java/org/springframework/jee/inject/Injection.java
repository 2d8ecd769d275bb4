/*
 * Defines how one injection point is resolved and set. Inject calls resolve, wraps any lookup
 * failure, then hands the value to the subclass's injectValue. Subclasses supply only the default
 * name, the default type and the way to set the value.
 */
package org.springframework.jee.inject;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.util.StringUtils;

/**
 * One injection point. Its value is the bean named by the info's name (or, without one, by the
 * default name) when the bean factory has such a bean, else the one bean of the point's type.
 */
public abstract class Injection<T extends InjectionInfo> {

	protected final T info;

	protected Injection(T info) {
		this.info = info;
	}

	/**
	 * Resolves the value of this point from the bean factory and sets it on the instance.
	 */
	public void inject(Object instance, ListableBeanFactory beanFactory) {
		Object value;
		try {
			value = resolve(beanFactory);
		}
		catch (BeansException ex) {
			// Lookup failures, such as no bean or several beans of the type, become an
			// IllegalStateException that names the point.
			throw new IllegalStateException("Cannot resolve " + info.getInjectionName() + " injection point " + this + ": "
					+ ex.getMessage(), ex);
		}
		injectValue(instance, value);
	}

	protected Object resolve(ListableBeanFactory beanFactory) {
		// A blank name counts as none: for @Resource(name="") on a field prices, the name tried is
		// "prices".
		String beanName = StringUtils.hasText(info.getName()) ? info.getName() : getDefaultName();
		Class type = info.getType() != null ? info.getType() : getInjectionType();
		if (beanFactory.containsBean(beanName)) {
			// A bean of that name but of another type fails here instead of falling back to the
			// type search.
			return beanFactory.getBean(beanName, type);
		}
		return BeanFactoryUtils.beanOfTypeIncludingAncestors(beanFactory, type);
	}

	/**
	 * The bean name tried when the info gives none.
	 */
	protected abstract String getDefaultName();

	/**
	 * The type of the field or parameter that receives the value.
	 */
	protected abstract Class<?> getInjectionType();

	protected abstract void injectValue(Object instance, Object value);
}
