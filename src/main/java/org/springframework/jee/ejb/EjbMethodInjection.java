/*
 * Method injection for an @EJB reference, with a default name of declaring class and property name
 * computed once at construction.
 */
package org.springframework.jee.ejb;

import java.lang.reflect.Method;

import javax.ejb.EJB;

import org.springframework.jee.inject.InjectionInfo;
import org.springframework.jee.inject.MethodInjection;

public class EjbMethodInjection extends MethodInjection {

	private String defaultName;
	
    public EjbMethodInjection(Method m, InjectionInfo ei) {
        super(m, ei);
        // Runs after the superclass constructor, so fieldName already holds whatever that
        // constructor assigned.
        this.defaultName = composeDefaultName(m);
    }

    public EjbMethodInjection(Method m, EJB ejbReference) {
    	this(m, new EjbReferenceInfo(ejbReference));
    }
    
    protected String composeDefaultName(Method m) {
        return m.getDeclaringClass().getName() + "/" + this.fieldName;
    }

    @Override
    protected String getDefaultName() {
        return defaultName;
    }
}
