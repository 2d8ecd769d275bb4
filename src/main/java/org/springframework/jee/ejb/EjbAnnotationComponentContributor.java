/*
 * Extends the annotation contributor so each component is also scanned for @EJB references,
 * yielding EjbInjectionMetadata the added processor acts on.
 */
package org.springframework.jee.ejb;

import java.util.ArrayList;

import org.springframework.jee.inject.AnnotationComponentContributor;
import org.springframework.jee.inject.DeploymentUnitMetadata;
import org.springframework.jee.inject.Jsr250Metadata;
import org.springframework.jee.inject.MetadataProcessor;

public class EjbAnnotationComponentContributor extends AnnotationComponentContributor {

	
	public EjbAnnotationComponentContributor(Class...classes) {
        super(classes);
        
		// Replaces the inherited list: default processors first, then EjbReferenceProcessor; the
		// capacity is only a starting size.
		metadataProcessors = new ArrayList<MetadataProcessor>(3);
		metadataProcessors.addAll(DEFAULT_PROCESSORS);
		metadataProcessors.add(new EjbReferenceProcessor());
    }

	
	/**
	 * @return an integrated metadata object whose role is to be metadata container and to inject itself
	 */
	@Override
	public Jsr250Metadata newJsr250Metadata(String componentName, Class<?> clazz, DeploymentUnitMetadata dum) {
		// Must be EjbInjectionMetadata, since EjbReferenceProcessor ignores any other kind.
		return new EjbInjectionMetadata(dum, componentName, clazz);
	}

}
