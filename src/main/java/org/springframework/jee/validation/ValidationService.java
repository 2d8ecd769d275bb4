package org.springframework.jee.validation;

import org.springframework.jee.inject.DeploymentUnitMetadata;

/**
 * Service that validates whether a deployment unit can be deployed. This may differ from simple
 * metadata type-checking, depending on the configuration.
 * 
 * We don't specify how the beans are to be updated with metadata, as there are many possible
 * implementations.
 * 
 */
public interface ValidationService {

  /**
   * Throw exception if this deployment unit can't be deployed successfully. Return number of
   * components validated.
   * @param dum deployment unit to validate
   * @return number of components validated
   * @throws InvalidDeploymentUnitException if any specification violations were found
   */
  int validate(DeploymentUnitMetadata dum) throws InvalidDeploymentUnitException;
}
