package org.springframework.jee.transaction;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.ApplicationException;

import org.springframework.jee.inject.ApplicationExceptionInfo;

/**
 * Uses metadata on JEE 5 application exception annotations and/or XML. It does not introspect
 * specific exceptions except the @ApplicationException annotation on an unchecked exception class,
 * or an application exception declaration in XML.
 * 
 */
public class DefaultApplicationExceptionManager extends AbstractApplicationExceptionManager {

  /**
   * Synchronized because shouldCauseRollback adds entries while answering. Lookups use the exact
   * class, so a subclass of a registered exception gets its own entry.
   */
  private Map<Class<? extends Exception>, ApplicationExceptionInfo> checkedApplicationExceptions =
      Collections
          .synchronizedMap(new HashMap<Class<? extends Exception>, ApplicationExceptionInfo>());

  private Map<Class<? extends RuntimeException>, ApplicationExceptionInfo> uncheckedApplicationExceptions =
      Collections.synchronizedMap(new HashMap<Class<? extends RuntimeException>, ApplicationExceptionInfo>());

  /**
   * Caches system exceptions
   */
  private Set<Class<? extends Exception>> checkedSystemExceptions =
      Collections.synchronizedSet(new HashSet<Class<? extends Exception>>());

  /**
   * Unannotated runtime exception classes are stored here so their annotation is read only once
   * per class.
   */
  private Set<Class<? extends RuntimeException>> uncheckedSystemExceptions =
      Collections.synchronizedSet(new HashSet<Class<? extends RuntimeException>>());

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.springframework.jee.transaction.AbstractApplicationExceptionManager#shouldCauseRollback(java
   * .lang.Exception)
   */
  @Override
  protected boolean shouldCauseRollback(Exception ex) {
    // Logic:
    // If there is known application exception metadata, use its rollback setting.
    // If it's a known system exception, return true.
    // Otherwise it is an unknown exception. If it's a runtime exception with the
    // @ApplicationException annotation, note its metadata; without annotation
    // metadata it's system. If it's a checked exception, it's application.
    Class<? extends Exception> exClass = ex.getClass();
    // The runtime/checked split picks the cache pair; a class is only ever looked up in the caches
    // for its own kind.
    boolean runtimeException = (ex instanceof RuntimeException);
    ApplicationExceptionInfo exData =
        runtimeException ? uncheckedApplicationExceptions.get(exClass)
            : checkedApplicationExceptions.get(exClass);
    if (exData != null) {
      return exData.isRollback();
    }
    // We don't know. If it's a system exception, it causes rollback - end of story.
    boolean isSystemException =
        runtimeException ? uncheckedSystemExceptions.contains(exClass)
            : checkedSystemExceptions.contains(exClass);
    if (isSystemException) {
      // Standard system exception. Must force rollback
      return true;
    }
    // Check and store are not atomic. Two threads may both inspect the same class, and with the
    // default inspection both store the same result.
    if (runtimeException) {
      // We have no metadata. It could be either a system or application exception.
      @SuppressWarnings("unchecked")
      Class<? extends RuntimeException> clazz = (Class<? extends RuntimeException>) exClass;
      ApplicationExceptionInfo exceptionInfo = inspectRuntimeException(clazz);
      if (exceptionInfo == null) {
        // System exception: unknown runtime exception.
        uncheckedSystemExceptions.add(clazz);
        return true;
      }
      else {
        // App exception that's also runtime exception
        uncheckedApplicationExceptions.put(clazz, exceptionInfo);
        return exceptionInfo.isRollback();
      }// end of block for inspected app exceptions
    }// end of block for runtime exceptions
    else {
      // It's checked and it's neither a known system nor application exception. It's
      // application: create some info.
      ApplicationExceptionInfo exInfo = createApplicationExceptionInfo(exClass);
      // An unknown checked exception is stored as COMMIT, so later calls return from the first
      // lookup.
      this.checkedApplicationExceptions.put(exClass, exInfo);
      return exInfo.isRollback();
    }
  }

  public void addCheckedApplicationExceptions(List<Class<? extends Exception>> applicationExceptions) {
    for (Class<? extends Exception> e : applicationExceptions)
      this.checkedApplicationExceptions.put(e, createApplicationExceptionInfo(e));
  }

  /**
   * The class is ignored: every checked application exception created here commits.
   */
  private ApplicationExceptionInfo createApplicationExceptionInfo(Class<?> exClass) {
    return ApplicationExceptionInfo.COMMIT;
  }

  /**
   * A subclass may override this. Returning null makes the class a system exception, and that
   * result is stored, so it is not asked again.
   */
  protected ApplicationExceptionInfo inspectRuntimeException(
      Class<? extends RuntimeException> unknownClass) {
    // It could be either a system or application exception.
    ApplicationException ae = unknownClass.getAnnotation(ApplicationException.class);
    if (ae == null) {
      // System exception: unknown runtime exception.
      return null;
    }
    else {
      // App exception that's also runtime exception
      return ae.rollback() ? ApplicationExceptionInfo.ROLLBACK
          : ApplicationExceptionInfo.COMMIT;
    }// end of block for inspected app exceptions
  }

  /**
   * Routes each entry by type: RuntimeException subclasses go to the unchecked map and all others
   * to the checked map. This is the only way a checked exception can be set to ROLLBACK. An entry
   * replaces any earlier one for the same class.
   */
  public void addApplicationException(
      Map<Class<? extends Exception>, ApplicationExceptionInfo> applicationExceptions) {
    for (Map.Entry<Class<? extends Exception>, ApplicationExceptionInfo> appException : applicationExceptions
        .entrySet()) {
      if (RuntimeException.class.isAssignableFrom(appException.getKey())) {
        uncheckedApplicationExceptions.put(appException.getKey().asSubclass(RuntimeException.class), appException.getValue());
      }
      else {
        checkedApplicationExceptions.put(appException.getKey(), appException.getValue());
      }
    }
  }

}
