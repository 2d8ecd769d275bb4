/*
 * Gathers specification rules from rule objects and runs them against every component of a
 * deployment unit. addPotentialValidator scans an object's methods for those that take one
 * Jsr250Metadata subtype and declare exactly SpecificationViolation, then wraps each platform
 * annotation found on them into an AnnotatedMethodSpecificationRule. validate runs each rule whose
 * platforms include the component's target platform and whose parameter accepts the component. All
 * violations are pooled into one exception, which is thrown after every component has been
 * checked. Rules accumulate across calls and are never removed.
 */
package org.springframework.jee.validation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jee.JeeAnnotationUtils;
import org.springframework.jee.inject.DeploymentUnitMetadata;
import org.springframework.jee.inject.Jsr250Metadata;
import org.springframework.util.ReflectionUtils;

/**
 * 
 * Uses Java reflection to discover validation rule methods on any object.
 * 
 */
public class ReflectiveRuleBasedValidationService implements ValidationService {

  private Log log = LogFactory.getLog(getClass());

  private List<SpecificationRule> rules = new LinkedList<SpecificationRule>();

  /**
   * This holds every distinct rule annotation type across all platforms and is computed once, in
   * the constructor.
   */
  private Class[] allAnnotations;

  public ReflectiveRuleBasedValidationService() {
    allAnnotations = findAllPlatformValidationRuleAnnotations();
  }

  private static Class[] findAllPlatformValidationRuleAnnotations() {
    Set<Class> annotations = new HashSet<Class>();

    // Annotations shared by several platforms are added only once
    for (Platform p : Platform.values()) {
      for (Class annotationClass : p.getAnnotations()) {
        annotations.add(annotationClass);
      }
    }

    // The array follows HashSet iteration order, so the order in which rules are created for one
    // method is unspecified.
    Class[] allAnnotations = new Class[annotations.size()];
    int i = 0;
    for (Class annotationClass : annotations) {
      allAnnotations[i] = annotationClass;
      ++i;
    }
    return allAnnotations;
  }

  public int addPotentialValidator(final Object instance) {
    int oldCount = rules.size();
    // This only logs: a class without @SpecificationRules is still scanned for rule methods.
    if (!instance.getClass().isAnnotationPresent(SpecificationRules.class))
      log.info("No specification rules in " + instance.getClass());

    ReflectionUtils.doWithMethods(instance.getClass(), new ReflectionUtils.MethodCallback() {

      @Override
      public void doWith(Method candidateValidationMethod) throws IllegalArgumentException,
          IllegalAccessException {
        // A method carrying both EJB_3_0 and EJB_3_1 yields two rules, one per annotation, each
        // with its own platform set.
        List<SpecificationRule> ruleAnnotations = findRuleAnnotations(allAnnotations, instance, candidateValidationMethod);
        for (SpecificationRule specRule : ruleAnnotations)
          rules.add(specRule);
      }
    }, new ReflectionUtils.MethodFilter() {

      public boolean matches(Method candidateValidationMethod) {
        // For example, void check(Jsr250Metadata m) throws SpecificationViolation matches, but
        // adding a second declared exception type would exclude it.
        return candidateValidationMethod.getParameterTypes().length == 1
            && Jsr250Metadata.class.isAssignableFrom(candidateValidationMethod.getParameterTypes()[0])
            && candidateValidationMethod.getExceptionTypes().length == 1
            && candidateValidationMethod.getExceptionTypes()[0].equals(SpecificationViolation.class);
      }
    });
    if (log.isInfoEnabled()) {
      int rulesFound = rules.size() - oldCount;
      log.info(rulesFound + " specification rules found in " + instance.getClass());
    }
    // This counts only the rules added by this call: 3 rules before and 5 after gives 2.
    return rules.size() - oldCount;
  }

  public int validate(DeploymentUnitMetadata dum) throws InvalidDeploymentUnitException {
    // One exception collects violations from all components instead of stopping at the first
    // failure.
    InvalidDeploymentUnitException idum = new InvalidDeploymentUnitException();
    int componentsValidated = 0;
    for (Jsr250Metadata component : dum.getDeployedComponentMetadata()) {
      invokeValidationMethods(component, idum);
      ++componentsValidated;
    }
    // Components that had no applicable rules are still counted in the returned number.
    if (idum.hasErrors())
      throw idum;
    return componentsValidated;
  }

  /**
   * Invoke all registered validation methods whose annotations match the current platform and whose
   * argument is a superclass of the component's class.
   * @param component Component to be validated
   * @param idum Collects the violations found
   */
  protected void invokeValidationMethods(Jsr250Metadata component,
      InvalidDeploymentUnitException idum) {
    for (SpecificationRule location : rules) {
      // The platform comes from the component's own deployment unit. appliesTo compares the rule
      // method's parameter type with the metadata object's class.
      if (location.getPlatforms().contains(
          component.getDeploymentUnitMetadata().getTargetPlatform())
          && location.appliesTo(component.getClass())) {

        // Violations are added to idum. Any other exception thrown by the rule propagates and
        // aborts validation.
        location.execute(component, idum);
      }
    }
  }

  private List<SpecificationRule> findRuleAnnotations(
      Class<? extends Annotation>[] annotations, Object instance, Method candidateValidationMethod) {
    List<SpecificationRule> locations = new LinkedList<SpecificationRule>();
    for (Class<? extends Annotation> annotationClass : annotations) {
      // Every rule annotation type is tried on the same method, so a single method can produce
      // several rules.
      Object annotation = JeeAnnotationUtils.findMethodAnnotation(annotationClass,
          candidateValidationMethod, instance.getClass());
      if (annotation != null)
        locations.add(new AnnotatedMethodSpecificationRule(annotationClass, annotation,
            candidateValidationMethod, instance)

        );
    }
    // The list is empty when the method carries none of the platform annotations, and then no rule
    // is added.
    return locations;
  }
}
