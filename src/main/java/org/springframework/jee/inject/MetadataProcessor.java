/*
 * Lets processors add, one after another, to one component's metadata object.
 */
package org.springframework.jee.inject;

/**
 * One step of a chain that reads the annotations of a component class into its metadata.
 */
public interface MetadataProcessor {
	public void process(Jsr250Metadata jsr250);
}
