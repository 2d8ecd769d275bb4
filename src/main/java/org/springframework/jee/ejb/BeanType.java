package org.springframework.jee.ejb;

/**
 * Kinds of EJB components.
 */
public enum BeanType {

	/**
	 * Held by EjbMetadata to record which kind of component a bean is.
	 */
	STATELESS, STATEFUL, MESSAGE_DRIVEN;
}
