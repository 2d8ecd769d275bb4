/*
 * Runs newly created component metadata through an ordered list of processors and returns it. By
 * default every instance shares the static DEFAULT_PROCESSORS list, and setMetadataProcessors
 * swaps in another list. Subclasses override newJsr250Metadata to change the metadata type the
 * processors receive.
 */
package org.springframework.jee.inject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jee.transaction.TransactionalMetadata;

/**
 * Builds component metadata by running it through a chain of metadata processors.
 * Implement the ComponentContributor interface
 */
public abstract class ChainedProcessorsComponentContributor implements ComponentContributor {
	protected final Log log = LogFactory.getLog(getClass());
	
	/**
	 * The three static lists share processor instances, so the JSR-250 processor in each list is
	 * the same object.
	 */
	public static final List<MetadataProcessor> DEFAULT_PROCESSORS = new ArrayList<MetadataProcessor>(3);
	public static final List<MetadataProcessor> JSR250_PROCESSORS = new ArrayList<MetadataProcessor>(1);
	public static final List<MetadataProcessor> INTERCEPTION_PROCESSORS = new ArrayList<MetadataProcessor>(2);
	
	static {
		Jsr250Processor jsr250 = new Jsr250Processor();
		// The interception processor reuses this JSR-250 processor for the interceptor metadata it
		// builds.
		MetadataProcessor interception = new InterceptionProcessor(jsr250);
		TransactionProcessor transaction = new TransactionProcessor();
		// Add in a specific order
		DEFAULT_PROCESSORS.add(jsr250);
		DEFAULT_PROCESSORS.add(interception);
		DEFAULT_PROCESSORS.add(transaction);
		JSR250_PROCESSORS.add(jsr250);
		INTERCEPTION_PROCESSORS.add(jsr250);
		INTERCEPTION_PROCESSORS.add(interception);
		
	}
	
	/** Chain of processors */
	protected  List<MetadataProcessor> metadataProcessors = DEFAULT_PROCESSORS;
	/**
	 * Find the EJB metadata specified on the class
	 */
	public Jsr250Metadata findComponentMetadata(String componentName, Class<?> componentClass, DeploymentUnitMetadata dum) {
		Jsr250Metadata jsr250Metadata = newJsr250Metadata(componentName, componentClass, dum);
		// A null processor list skips processing, and the bare metadata is returned.
		if (metadataProcessors != null) {
			for (MetadataProcessor processor : metadataProcessors) {
				processor.process(jsr250Metadata);
			}
		}
		return jsr250Metadata;
	}

	public Jsr250Metadata newJsr250Metadata(String componentName, Class<?> componentClass, DeploymentUnitMetadata dum) {
		return new TransactionalMetadata(dum, componentName, componentClass);
	}

	public void setMetadataProcessors(List<MetadataProcessor> processors) {
		// The list is kept by reference, not copied, so later changes to it affect this
		// contributor.
		this.metadataProcessors = processors;
	}
		
	
}
