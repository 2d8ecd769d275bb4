/*
 * Tags a validation rule method with its location in this specification. Platform lists this
 * annotation for both JEE_5_0 and JEE_6_0.
 */
package org.springframework.jee.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CommonAnnotations_1_0 {

  /**
   * These members are read reflectively, by name, by AnnotatedMethodSpecificationRule.
   */
  int chapter();

  int heading();

  int subheading() default 0;
}
