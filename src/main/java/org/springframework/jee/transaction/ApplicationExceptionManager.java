package org.springframework.jee.transaction;

/**
 * Implemented by classes that can determine whether a particular exception will cause
 * rollback, according to the semantics of EJB application exceptions.
 * 
 * ApplicationExceptionManagers can do their own arbitrary analysis to introspect the exception and
 * its hierarchy. The exception should be referred to by reference only - no attempt must be made to
 * invoke methods on the exception or base conclusions as to whether it should or should not cause
 * rollback.
 * 
 */
public interface ApplicationExceptionManager {

  /**
   * Return whether this Exception causes transaction rollback, according to the semantics of EJB
   * application exceptions
   * @param ex exception to check
   * @return whether the exception causes rollback
   */
  boolean causesRollback(Throwable ex);

}
