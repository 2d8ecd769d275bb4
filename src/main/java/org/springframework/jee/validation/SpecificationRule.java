package org.springframework.jee.validation;

import java.util.Set;

/**
 * Classes that implement this interface represent a particular specification location. Subclasses
 * could be used for annotated methods in a {@link SpecificationRules} class, or for beans
 * implementing this interface. Generally the order in which specification locations are looked up
 * is unspecified. All references are to chapter/heading numbers in the EJB 3.0 or 3.1 spec,
 * unless otherwise specified. It is assumed that rule bean implementations are thread safe: a
 * single instance will handle concurrent requests.
 * 
 */
public interface SpecificationRule {

  /* Required bean properties */

  int getChapter();

  /**
   * The service selects rules by platform and appliesTo only. Chapter, heading and subheading just
   * identify the cited section.
   */
  int getHeading();

  /**
   * Annotated rules default this to 0 when the annotation gives no subheading.
   */
  int getSubheading();

  /** Platforms that this validation rule is relevant for */
  Set<Platform> getPlatforms();

  /* Required bean method */
  void execute(Object target, InvalidDeploymentUnitException idum);

  /**
   * Returns whether this rule applies to this particular class. For example, one rule might apply
   * only to session beans.
   * @param clazz Class that must be compatible with the parameter of the validation method
   * @return whether this rule applies to a class of the given type
   */
  boolean appliesTo(Class<?> clazz);
}
