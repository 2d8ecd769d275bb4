package org.springframework.jee.validation;

import java.util.LinkedList;
import java.util.List;

/**
 * Enumerated platform versions, each with the specification rule annotations that apply to it.
 * 
 */
public enum Platform {

  JEE_5_0(CommonAnnotations_1_0.class, EJB_3_0.class),

  JEE_6_0(CommonAnnotations_1_0.class, EJB_3_1.class);

  /**
   * An annotation type listed by several platforms makes its rules apply to each of them.
   */
  private List<Class> annotations = new LinkedList<Class>();

  private Platform(Class... annotations) {
    for (Class ann : annotations)
      this.annotations.add(ann);
  }

  public List<Class> getAnnotations() {
    return annotations;
  }
}
