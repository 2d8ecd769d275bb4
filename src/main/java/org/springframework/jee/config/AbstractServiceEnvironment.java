/*
 * Base for ServiceEnvironment implementations: subclasses assign the protected transactionManager
 * field, and the final getter returns it, null until assigned.
 */
package org.springframework.jee.config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.PlatformTransactionManager;

public abstract class AbstractServiceEnvironment implements ServiceEnvironment {

    protected PlatformTransactionManager transactionManager;
    /**
     * Uses the runtime class, so subclasses log under their own names.
     */
    protected final Log log = LogFactory.getLog(getClass());
    
    
    @Override
    public final PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }
    
}
