package org.springframework.jee.validation;

import org.springframework.jee.inject.Jsr250Metadata;

/**
 * Thrown when a specification violation is detected. A coded identifier for the violation can and should be
 * included.
 * 
 */
public class SpecificationViolation extends Exception {

  private static final long serialVersionUID = 1L;
  /**
   * Optional; it stays null unless setCode is called.
   */
  private String code;
  private final Jsr250Metadata componentMetadata;

  public SpecificationViolation(String message, Jsr250Metadata componentMetadata) {
    super(message);
    this.componentMetadata = componentMetadata;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getCode() {
    return code;
  }

  public Jsr250Metadata getComponentMetadata() {
    return componentMetadata;
  }
}
