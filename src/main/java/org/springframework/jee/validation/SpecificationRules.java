package org.springframework.jee.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class-level annotation that marks a class as a source of specification location annotations. Such
 * classes will be recognized by the JEE framework and invoked to validate conformance to the JEE
 * specifications.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SpecificationRules {

}
