package org.springframework.jee.transaction;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Abstract application exception manager that recognizes Errors and system exceptions that should
 * cause rollback.
 * 
 */
public abstract class AbstractApplicationExceptionManager implements ApplicationExceptionManager {
  protected final Log log = LogFactory.getLog(getClass());

  public AbstractApplicationExceptionManager() {
    super();
  }

  /**
   * Errors and RemoteExceptions are checked first and the EJB lifecycle exceptions next, so
   * subclass metadata can never change the outcome for any of them.
   */
  public boolean causesRollback(Throwable ex) {
    // Errors and remote exceptions always cause rollback
    if (ex instanceof Error || ex instanceof RemoteException)
      return true;
    else if (ex instanceof CreateException || ex instanceof FinderException
        || ex instanceof RemoveException)
      // Standard EJB lifecycle exceptions don't cause rollback
      return false;

    // Only Throwables outside both groups above reach the subclass.
    return shouldCauseRollback((Exception) ex);
  }

  /**
   * Subclass method to consult its stored metadata to determine whether this exception should cause
   * rollback.
   * @param ex exception to check
   * @return whether the exception causes rollback
   */
  protected abstract boolean shouldCauseRollback(Exception ex);

}
