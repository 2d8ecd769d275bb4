/*
 * Collects what the components of one deployment unit share: their metadata objects, added as
 * Enricher attaches them, the application exception rules that TransactionProcessor fills in, and
 * the environment and target platform.
 */
package org.springframework.jee.inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jee.config.ServiceEnvironment;
import org.springframework.jee.validation.Platform;

/**
 * Metadata of a deployment unit: its components, its application exceptions, the service
 * environment they run in and the platform they target.
 */
public class DeploymentUnitMetadata {

	private ServiceEnvironment environment;
	/**
	 * Defaults to JEE_5_0 until set.
	 */
	private Platform targetPlatform = Platform.JEE_5_0;
	/**
	 * Keyed by exception class, so a second put for the same class replaces the earlier rule.
	 */
	private final Map<Class<? extends Exception>, ApplicationExceptionInfo> applicationExceptions = new HashMap<Class<? extends Exception>, ApplicationExceptionInfo>();
	/**
	 * A list, not a set: attaching the same metadata twice adds it twice.
	 */
	private final List<Jsr250Metadata> deployedComponentMetadata = new ArrayList<Jsr250Metadata>();

	public ServiceEnvironment getEnvironment() {
		return environment;
	}

	public void setEnvironment(ServiceEnvironment environment) {
		this.environment = environment;
	}

	public Platform getTargetPlatform() {
		return targetPlatform;
	}

	public void setTargetPlatform(Platform targetPlatform) {
		this.targetPlatform = targetPlatform;
	}

	/**
	 * Returns the live map.
	 */
	public Map<Class<? extends Exception>, ApplicationExceptionInfo> getApplicationExceptions() {
		return applicationExceptions;
	}

	public List<Jsr250Metadata> getDeployedComponentMetadata() {
		// Returns the live list, as getApplicationExceptions does for its map.
		return deployedComponentMetadata;
	}

	public void addDeployedComponentMetadata(Jsr250Metadata componentMetadata) {
		deployedComponentMetadata.add(componentMetadata);
	}
}
