/*
 * Scans a component class and its superclasses for @EJB on methods and fields, recording each hit
 * as an injection on the component's EjbInjectionMetadata. The scans run in a fixed order, so
 * method injections precede field injections in the metadata's list.
 */
package org.springframework.jee.ejb;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.ejb.EJB;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jee.JeeAnnotationUtils;
import org.springframework.jee.inject.Jsr250Metadata;
import org.springframework.jee.inject.MetadataProcessor;
import org.springframework.util.ReflectionUtils;

/**
 * Processes &#064;EJB references on methods and fields.
 */
public class EjbReferenceProcessor implements MetadataProcessor {

    /**
     * Shared by all instances; nothing in this class logs to it yet.
     */
    private static final Log log = LogFactory.getLog(EjbReferenceProcessor.class);

    @Override
    public void process(Jsr250Metadata jsr250) {
        // Other metadata kinds are left untouched.
        if (jsr250 instanceof EjbInjectionMetadata) {
            addEjbReferenceMetadata((EjbInjectionMetadata) jsr250);
        }
    }

    protected void addEjbReferenceMetadata(final EjbInjectionMetadata metadata) {
        addClassLevelReferences(metadata);
        addMethodLevelReferences(metadata);
        addFieldLevelReferences(metadata);
    }

    private void addClassLevelReferences(EjbInjectionMetadata metadata) {
    }

    private void addMethodLevelReferences(final EjbInjectionMetadata metadata) {
        // Spring's doWithMethods visits the methods declared on the class and its superclasses,
        // calling back once per method.
        ReflectionUtils.doWithMethods(metadata.getComponentClass(), new ReflectionUtils.MethodCallback() {
            public void doWith(Method m) throws IllegalArgumentException, IllegalAccessException {
                processCandidateInjectionMethod(metadata, m);
            }
        });
    }

    private void processCandidateInjectionMethod(EjbInjectionMetadata metadata, Method m) {
        // Checks m first, then climbs the component class's superclasses for a method with the
        // same name and parameter types, so an override without @EJB still picks up the annotation
        // from the method it overrides.
        EJB reference = JeeAnnotationUtils.findMethodAnnotation(EJB.class, m, metadata.getComponentClass());
        if (reference != null) {
            EjbMethodInjection mi = new EjbMethodInjection(m, reference);
            metadata.addEjbInjection(mi);
        }
    }

    private void addFieldLevelReferences(final EjbInjectionMetadata metadata) {
    	// Visits fields declared on the class and on each superclass.
    	ReflectionUtils.doWithFields(metadata.getComponentClass(), new ReflectionUtils.FieldCallback() {
    		public void doWith(Field f) throws IllegalArgumentException, IllegalAccessException {
    			processCandidateInjectionField(metadata, f);
    		}
    	});
    }

    private void processCandidateInjectionField(EjbInjectionMetadata metadata, Field f) {
        // Fields cannot be overridden, so only the annotation on this exact field counts.
        EJB reference = f.getAnnotation(EJB.class);
        if (reference != null) {
            EjbFieldInjection fi = new EjbFieldInjection(f, reference);
            metadata.addEjbInjection(fi);
        }
    }

}
