package org.springframework.jee.config;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * Encapsulates the service provider that is associated with a DeploymentUnit, i.e. logically associated with a context.
 */
public interface ServiceEnvironment {
    /**
     * Return a transaction manager service.
     *
     * @return the PlatformTransactionManager service
     */
    PlatformTransactionManager getTransactionManager();

}
