package org.springframework.jee.inject;

/**
 * Implementations build metadata for each component and attach it to the enricher passed to
 * contribute.
 */
public interface ComponentContributor {
	/**
	 * Contribute metadata to the DUM in the enricher
	 * @param enricher
	 */
	public void contribute(Enricher enricher);
	
	/**
	 * Factory to allow plugable customization of the metadata root
	 * @param componentName
	 * @param componentClass
	 * @param deploymentUnitMetadata
	 * @return the metadata instance
	 */
	public Jsr250Metadata newJsr250Metadata(String componentName, Class<?> componentClass, DeploymentUnitMetadata deploymentUnitMetadata);
}
