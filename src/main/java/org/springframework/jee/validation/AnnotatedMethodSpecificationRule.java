package org.springframework.jee.validation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.springframework.util.ReflectionUtils;

/**
 * Specification rule represented by an annotated method in a {@link SpecificationRules} class.
 * 
 */
public class AnnotatedMethodSpecificationRule extends AbstractSpecificationRule {

  private final Method method;

  private final Object instance;

  private Set<Platform> platforms = new HashSet<Platform>();

  /**
   * 
   * @param specAnnotation Type of the specification annotation
   * @param anno Annotation instance holding chapter, heading and subheading
   * @param method Must be of type void:method(MetadataType code) throws SpecificationViolation
   * @param beanInstance Instance on which the method will be called
   */
  public AnnotatedMethodSpecificationRule(Class specAnnotation, Object anno, Method method,
      Object beanInstance) {
    this.method = method;
    this.instance = beanInstance;
    // A rule belongs to every platform that lists its annotation type. CommonAnnotations_1_0 rules
    // therefore apply to both JEE_5_0 and JEE_6_0.
    for (Platform p : Platform.values())
      if (p.getAnnotations().contains(specAnnotation))
        platforms.add(p);
    try {
      init(anno);
    }
    catch (Exception ex) {
      // Relies on matching API
      throw new IllegalArgumentException("Invalid annotation", ex);
    }
  }

  /**
   * The attributes are read by name because the rule annotation types share no common type. A
   * missing attribute or a non-int value fails here, and the constructor rethrows it as
   * IllegalArgumentException.
   */
  private void init(Object anno) throws IllegalArgumentException, SecurityException,
      IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    int sh =
        (Integer) anno.getClass().getMethod("subheading", (Class[]) null).invoke(anno,
            (Object[]) null);
    int h =
        (Integer) anno.getClass().getMethod("heading", (Class[]) null).invoke(anno,
            (Object[]) null);
    int c =
        (Integer) anno.getClass().getMethod("chapter", (Class[]) null).invoke(anno, (Object[]) null);
    super.init(c, h, sh);
  }

  @Override
  public Set<Platform> getPlatforms() {
    return platforms;
  }

  @Override
  public void execute(Object target, InvalidDeploymentUnitException idum) {
    try {
      ReflectionUtils.makeAccessible(method);
      method.invoke(instance, target);
    }
    catch (IllegalArgumentException ex) {
      // Should never happen
      throw new UnsupportedOperationException();
    }
    catch (IllegalAccessException ex) {
      // Should never happen
      throw new UnsupportedOperationException();
    }
    catch (InvocationTargetException ex) {
      // A SpecificationViolation is collected so that the remaining rules still run. Any other
      // exception stops validation.
      if (!(ex.getTargetException() instanceof SpecificationViolation))
        throw new UnsupportedOperationException(ex);
      idum.addViolation((SpecificationViolation) ex.getTargetException());
    }
  }

  @Override
  public boolean appliesTo(Class<?> clazz) {
    // Only the first parameter is used; the method filter in the service admits exactly one.
    return this.method.getParameterTypes()[0].isAssignableFrom(clazz);
  }

}
