/*
 * Turns per-method EJB transaction attributes and checked application exception classes,
 * registered on this component, into Spring transaction advice when the component's proxy is
 * assembled. Every registered method gets its own Ejb3TransactionAttribute that carries only the
 * EJB propagation, and all of them share one DefaultApplicationExceptionManager for rollback
 * decisions. Nothing is added unless setTransactional(true) was called and the deployment unit's
 * environment supplies a transaction manager, so registrations must be complete before
 * addComponentContractInterceptors runs.
 */
package org.springframework.jee.transaction;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.TransactionAttribute;

import org.springframework.aop.framework.ProxyFactory;
import org.springframework.jee.config.ServiceEnvironment;
import org.springframework.jee.inject.DeploymentUnitMetadata;
import org.springframework.jee.intercept.InterceptionMetadata;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.interceptor.DefaultTransactionAttribute;
import org.springframework.transaction.interceptor.MethodMapTransactionAttributeSource;
import org.springframework.transaction.interceptor.TransactionAttributeSourceAdvisor;
import org.springframework.transaction.interceptor.TransactionInterceptor;
import org.springframework.util.ClassUtils;

/**
 * JEE CMT metadata. Transaction attributes are registered explicitly per method.
 * 
 */
public class TransactionalMetadata extends InterceptionMetadata {

  /** Key is the business method */
  private Map<Method, TransactionAttribute> transactionalMethodAttributes;

  /**
   * Each class listed here is registered with the exception manager as a checked application
   * exception that commits when thrown.
   */
  private List<Class<? extends Exception>> applicationCheckedExceptions;

  /**
   * Defaults to false, so a component gets no transaction advice unless a caller opts in.
   */
  private boolean transactional = false;

  public TransactionalMetadata(DeploymentUnitMetadata dum, String componentName,
      Class<?> componentClass) {
    super(dum, componentName, componentClass);

    transactionalMethodAttributes = new HashMap<Method, TransactionAttribute>();
    applicationCheckedExceptions = new ArrayList<Class<? extends Exception>>();
  }

  @Override
  protected void addComponentContractInterceptors(ProxyFactory pf, Object bean,
      Map<Class, Object> interceptorInstancesForClass) {

    // Both guards return quietly, leaving the proxy without any transaction advice rather than
    // failing.
    if (!isTransactional())
      return;
    if (getTransactionManager() == null)
      return;

    // A fresh manager is built on each call, so its exception caches belong to this one proxy.
    DefaultApplicationExceptionManager appExceptionManager = new DefaultApplicationExceptionManager();
    appExceptionManager.addCheckedApplicationExceptions(this.applicationCheckedExceptions);
    // This runs after the checked list, so a checked class that appears in both ends up with the
    // deployment unit's info, because put replaces the earlier entry.
    appExceptionManager.addApplicationException(getDeploymentUnitMetadata().getApplicationExceptions());
    // Keys are the class methods, so each overload keeps its own attribute. The proxy calls the
    // interface method, which is first resolved to the class method.
    MethodMapTransactionAttributeSource txAtt = new MethodMapTransactionAttributeSource() {
      @Override
      public org.springframework.transaction.interceptor.TransactionAttribute getTransactionAttribute(
          Method method, Class<?> targetClass) {
        // If no registered method matches, the superclass returns null, and that method is given
        // no transaction attribute.
        return super.getTransactionAttribute(ClassUtils.getMostSpecificMethod(method, targetClass),
            targetClass);
      }
    };
    for (Map.Entry<Method, TransactionAttribute> methodAttribute : transactionalMethodAttributes.entrySet()) {
      // A null EJB attribute leaves Spring's default propagation, PROPAGATION_REQUIRED, in place.
      txAtt.addTransactionalMethod(methodAttribute.getKey(), copyEjbTxAttribute(
          methodAttribute.getValue(), new Ejb3TransactionAttribute(appExceptionManager)));
    }

    TransactionInterceptor ti = new TransactionInterceptor(getTransactionManager(), txAtt);
    pf.addAdvisor(new TransactionAttributeSourceAdvisor(ti));
  }

  private PlatformTransactionManager getTransactionManager() {
    ServiceEnvironment env = getDeploymentUnitMetadata().getEnvironment();
    // A missing environment is handled the same way as a missing transaction manager: both give
    // null.
    return (env == null ? null : env.getTransactionManager());
  }

  /**
   * Copy a JEE transaction attribute into a Spring transaction attribute.
   */
  protected DefaultTransactionAttribute copyEjbTxAttribute(TransactionAttribute ejbTxAttribute,
      DefaultTransactionAttribute springTxAttribute) {
    // Only the propagation behaviour is copied
    if (ejbTxAttribute != null)
      springTxAttribute.setPropagationBehaviorName("PROPAGATION_" + ejbTxAttribute.value().name());
    // The name is built from the EJB enum constant, so REQUIRES_NEW becomes
    // "PROPAGATION_REQUIRES_NEW". Spring rejects any name it does not know with an
    // IllegalArgumentException.
    return springTxAttribute;
  }

  public void addTransactionalMethod(Method methodOnClass, TransactionAttribute txAttribute) {
    // A later registration for the same method replaces the earlier one. Keys should be class
    // methods so the lookup done through getMostSpecificMethod finds them.
    this.transactionalMethodAttributes.put(methodOnClass, txAttribute);
  }

  public void addApplicationCheckedException(Class<? extends Exception> exception) {
    // Duplicates are kept in the list, but they collapse into a single map entry in the manager.
    this.applicationCheckedExceptions.add(exception);
  }

  protected List<Class<? extends Exception>> getApplicationCheckedExceptions() {
    // This returns the live list, so a subclass that changes it affects the next proxy that is
    // built.
    return applicationCheckedExceptions;
  }

  protected Map<Method, TransactionAttribute> getTransactionalMethodAttributes() {
    // This returns the live map, so changes made here are picked up by the next call to
    // addComponentContractInterceptors.
    return transactionalMethodAttributes;
  }

  public boolean isTransactional() {
    return transactional;
  }

  public void setTransactional(boolean transactional) {
    this.transactional = transactional;
  }

}
