package org.springframework.jee.validation;

import java.util.LinkedList;
import java.util.List;

/**
 * Exception thrown when a container detects that a deployment unit is invalid and cannot be
 * deployed.
 * 
 */
public class InvalidDeploymentUnitException extends Exception {

  private static final long serialVersionUID = 1L;

  private List<SpecificationViolation> violations = new LinkedList<SpecificationViolation>();

  public InvalidDeploymentUnitException() {
    super("Invalid deployment unit");
  }

  public void addViolation(SpecificationViolation violation) {
    this.violations.add(violation);
  }

  public List<SpecificationViolation> getViolations() {
    return violations;
  }

  /**
   * validate throws only when this is true; an instance with no violations means success.
   */
  public boolean hasErrors() {
    return !violations.isEmpty();
  }

}
