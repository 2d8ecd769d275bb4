/*
 * Contributes metadata for a fixed set of classes given to the constructor. It attaches one
 * processed metadata object per class to the enricher, built with the enricher's deployment unit
 * metadata.
 */
package org.springframework.jee.inject;

import javax.ejb.Stateful;
import javax.ejb.Stateless;

public class AnnotationComponentContributor extends ChainedProcessorsComponentContributor {
	private final Class[] classes;

	public AnnotationComponentContributor(Class... classes) {
		this.classes = classes;
	}

	public void contribute(Enricher enricher) {
		for ( Class componentClass : classes ) {
			log.info("Examining metadata for " + componentClass);
			String componentName = findComponentName(componentClass);
			enricher.attach(findComponentMetadata(componentName, componentClass, enricher.getDeploymentUnitMetadata()));
		}
	}

	private String findComponentName(Class ejbClass) {
		Stateless statelessAnnotation = (Stateless) ejbClass.getAnnotation(Stateless.class);
		if (statelessAnnotation != null && statelessAnnotation.name().length() > 0) {
			return statelessAnnotation.name();
		}
		Stateful statefulAnnotation = (Stateful) ejbClass.getAnnotation(Stateful.class);
		if (statefulAnnotation != null && statefulAnnotation.name().length() > 0) {
			return statefulAnnotation.name();
		}
		return ejbClass.getSimpleName();
	}

}
