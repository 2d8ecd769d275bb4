/*
 * Transactional component metadata that also collects @EJB injections and applies them to
 * instances after the inherited injections.
 */
package org.springframework.jee.ejb;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jee.inject.DeploymentUnitMetadata;
import org.springframework.jee.inject.Injection;
import org.springframework.jee.transaction.TransactionalMetadata;

public class EjbInjectionMetadata extends TransactionalMetadata {

	private List<Injection<EjbReferenceInfo>> ejbInjections = new ArrayList<Injection<EjbReferenceInfo>>();
	
	
	public EjbInjectionMetadata(DeploymentUnitMetadata deploymentUnitMetadata, String name, Class<?> componentClass) {
		super(deploymentUnitMetadata, name, componentClass);
	}

	/**
	 * Returns the live list, so entries added through it are applied too.
	 */
	public List<Injection<EjbReferenceInfo>> getEjbInjections() {
		return ejbInjections;
	}

	public void addEjbInjection(Injection<EjbReferenceInfo> fi) {
		ejbInjections.add(fi);
	}

	@Override
	public void inject(Object instance) {
		// Superclass injection runs first; EJB references are applied afterwards, in the order
		// they were added.
		super.inject(instance);
		
		applyInjections(instance, ejbInjections);
	}
	
}
