/*
 * Marks a component as transactional and records its transactional methods and checked exceptions.
 * Session beans always count; other classes count only if some business method carries
 * @TransactionAttribute. Methods are first gathered with their attributes, which may be null, and
 * are registered only once the class is known to be transactional. A class that is not
 * transactional leaves the metadata untouched.
 */
package org.springframework.jee.inject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.ApplicationException;
import javax.ejb.Stateful;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;

import org.springframework.jee.JeeAnnotationUtils;
import org.springframework.jee.transaction.TransactionalMetadata;
import org.springframework.util.ClassUtils;

/**
 * Enrich Jsr250Metadata with container-managed transaction metadata.
 * Does nothing if the metadata is not TransactionalMetadata
 */
public class TransactionProcessor implements MetadataProcessor {

	public void process(Jsr250Metadata jsr250) {
		if ( jsr250 instanceof TransactionalMetadata ) {
			addTransactionMetadata((TransactionalMetadata) jsr250);
		}
	}

	protected void addTransactionMetadata(TransactionalMetadata metadata) {
		Class<?> componentClass = metadata.getComponentClass();
		// EJB session beans are container-managed, with or without attributes
		boolean transactional = componentClass.isAnnotationPresent(Stateless.class) || componentClass.isAnnotationPresent(Stateful.class);

		// LinkedHashMap keeps the interface method order; a method reached through two interfaces
		// keeps one entry, holding the last attribute found.
		Map<Method, TransactionAttribute> attributes = new LinkedHashMap<Method, TransactionAttribute>();
		for ( Class businessInterface : metadata.getBusinessInterfaces() ) {
			for ( Method methodOnBusinessInterface : businessInterface.getMethods() ) {
				if ( Modifier.isStatic(methodOnBusinessInterface.getModifiers()) ) {
					continue;
				}
				// Resolves the interface method to the class's implementation;
				// ClassUtils.getMethod throws IllegalStateException if the class has none.
				Method methodOnClass = ClassUtils.getMethod(componentClass, methodOnBusinessInterface.getName(),
						methodOnBusinessInterface.getParameterTypes());
				TransactionAttribute attribute = JeeAnnotationUtils.findMethodAnnotation(TransactionAttribute.class, componentClass,
						methodOnClass.getName(), methodOnClass.getParameterTypes());
				transactional |= attribute != null;
				attributes.put(methodOnClass, attribute);
			}
		}
		if ( !transactional ) {
			return;
		}

		for ( Map.Entry<Method, TransactionAttribute> methodAttribute : attributes.entrySet() ) {
			metadata.addTransactionalMethod(methodAttribute.getKey(), methodAttribute.getValue());
			for ( Class<?> exceptionType : methodAttribute.getKey().getExceptionTypes() ) {
				// Checked means an Exception but not a RuntimeException: IOException qualifies,
				// while IllegalStateException and Error do not.
				if ( Exception.class.isAssignableFrom(exceptionType) && !RuntimeException.class.isAssignableFrom(exceptionType) ) {
					Class<? extends Exception> checkedException = exceptionType.asSubclass(Exception.class);
					metadata.addApplicationCheckedException(checkedException);
					// The annotation is the only way a checked exception rolls back
					ApplicationException applicationException = checkedException.getAnnotation(ApplicationException.class);
					if ( applicationException != null ) {
						// The unit's map is shared by all components, so two components throwing
						// the same exception write the same entry.
						metadata.getDeploymentUnitMetadata().getApplicationExceptions().put(checkedException,
								applicationException.rollback() ? ApplicationExceptionInfo.ROLLBACK : ApplicationExceptionInfo.COMMIT);
					}
				}
			}
		}
		// Set only after every method is registered; a class found not transactional has already
		// returned above.
		metadata.setTransactional(true);
	}
}
