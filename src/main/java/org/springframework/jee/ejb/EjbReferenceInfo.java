/*
 * Injection details read from an @EJB annotation or given as bean name and type, reported under
 * the injection name "@EJB".
 */
package org.springframework.jee.ejb;

import javax.ejb.EJB;

import org.springframework.jee.inject.BasicInjectionInfo;
import org.springframework.util.StringUtils;

/**
 * Information about an EJB injection.
 */
public class EjbReferenceInfo extends BasicInjectionInfo {

	private static final String INJECTION_NAME = "@EJB";

	
	public EjbReferenceInfo(EJB ejbReferenceAnnotation) {
		// Blank names are ignored.
		if (StringUtils.hasText(ejbReferenceAnnotation.name())) {
        	name = ejbReferenceAnnotation.name();
        }
        Class intface = ejbReferenceAnnotation.beanInterface();
        // Object.class is the annotation's default, meaning no interface was given.
        if (intface != null && intface != Object.class) {
        	type = intface;
        }
	}
	
	public EjbReferenceInfo(String beanName, Class type) {
		super(beanName, type);
	}

	@Override
	public String getInjectionName() {		
		return INJECTION_NAME;
	}

}
