/*
 * Pairs each lifecycle event with the annotation Jsr250Processor searches for; the metadata keeps
 * one method list per constant.
 */
package org.springframework.jee.inject;

import java.lang.annotation.Annotation;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * The JSR-250 lifecycle callbacks, each with the annotation that marks its methods.
 */
public enum LifecycleEvent {

	/**
	 * Declaration order is the order in which Jsr250Processor scans the events.
	 */
	POST_CONSTRUCT(PostConstruct.class), PRE_DESTROY(PreDestroy.class);

	private final Class<? extends Annotation> annotation;

	private LifecycleEvent(Class<? extends Annotation> annotation) {
		this.annotation = annotation;
	}

	public Class<? extends Annotation> getAnnotation() {
		return annotation;
	}
}
