/*
 * Field injection for an @EJB reference whose default name is computed once from the field.
 */
package org.springframework.jee.ejb;

import java.lang.reflect.Field;

import javax.ejb.EJB;

import org.springframework.jee.inject.FieldInjection;
import org.springframework.jee.inject.InjectionInfo;

public class EjbFieldInjection extends FieldInjection {

	private String defaultName; 
	
	
	public EjbFieldInjection(Field f, EJB annotationInfo) {
		this(f, new EjbReferenceInfo(annotationInfo));
	}
	
	public EjbFieldInjection(Field f, InjectionInfo eri) {
		super(f, eri);
		this.defaultName = composeDefaultName(f);
	}
	
	
	/**
	 * Declaring class name, a slash, then the field name: field bar in com.example.Foo gives
	 * "com.example.Foo/bar".
	 */
	private String composeDefaultName(Field f) {
        return f.getDeclaringClass().getName() + "/" + f.getName();
    }
	
	@Override
	protected String getDefaultName() {
	    return defaultName;
	}
}
