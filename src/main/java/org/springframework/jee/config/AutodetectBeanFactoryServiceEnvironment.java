/*
 * Builds a ServiceEnvironment from the PlatformTransactionManager bean defined in the given
 * factory or its ancestors, resolving it once in the constructor.
 */
package org.springframework.jee.config;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.transaction.PlatformTransactionManager;

public class AutodetectBeanFactoryServiceEnvironment extends AbstractServiceEnvironment {

    public AutodetectBeanFactoryServiceEnvironment(ListableBeanFactory beanFactory) {
        super();

        // Includes parent factories, so a manager defined only in a parent context is still found.
        String[] names = BeanFactoryUtils.beanNamesForTypeIncludingAncestors(beanFactory, PlatformTransactionManager.class);

        if (names == null || names.length == 0) {
            throw new IllegalArgumentException("no implementation of " + PlatformTransactionManager.class + " found");
        } else if (names.length > 1) {
           // With several managers, whichever name comes first in the returned array is the one
           // used.
           log.warn("more then one implementation of " + PlatformTransactionManager.class + " found. Using the first one.");
        }

        // getBean creates the manager now if it is not yet instantiated, so this constructor can
        // fail on that bean's own errors.
        transactionManager = (PlatformTransactionManager) beanFactory.getBean(names[0]);

        if (log.isDebugEnabled())
            log.debug("using  " + transactionManager.getClass() + " as transaction manager");
    }

    
}
