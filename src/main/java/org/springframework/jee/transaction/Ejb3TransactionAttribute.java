package org.springframework.jee.transaction;

import org.springframework.transaction.interceptor.DefaultTransactionAttribute;

/**
 * Rollback rule that applies EJB system rules for rollback, recognizing @ApplicationException
 * metadata through an {@link ApplicationExceptionManager}.
 * 
 */
public class Ejb3TransactionAttribute extends DefaultTransactionAttribute {

  private static final long serialVersionUID = 8114253442804090392L;

  private ApplicationExceptionManager applicationExceptionManager;

  /**
   * TransactionalMetadata gives one manager instance to every attribute of a component.
   */
  public Ejb3TransactionAttribute(ApplicationExceptionManager appExManager) {
    this.applicationExceptionManager = appExManager;
  }

  /**
   * Replaces the inherited rule completely, so checked exceptions are decided by the manager too.
   */
  @Override
  public boolean rollbackOn(Throwable ex) {
    return applicationExceptionManager.causesRollback(ex);
  }

}
