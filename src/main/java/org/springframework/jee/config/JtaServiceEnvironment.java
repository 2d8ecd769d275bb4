/*
 * Supplies a default-configured JtaTransactionManager, built and initialized on construction.
 */
package org.springframework.jee.config;

import org.springframework.transaction.jta.JtaTransactionManager;

public class JtaServiceEnvironment extends AbstractServiceEnvironment {

    public JtaServiceEnvironment() {
        super();

        JtaTransactionManager jtaTM = new JtaTransactionManager();
        // Called directly because no container initializes this instance.
        jtaTM.afterPropertiesSet();

        transactionManager = jtaTM;
    }
}
