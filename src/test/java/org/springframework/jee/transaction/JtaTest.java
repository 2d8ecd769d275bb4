/*
 * Binds a Geronimo transaction manager in a mock JNDI context at java:comp/UserTransaction and
 * checks that JtaServiceEnvironment, handed to JeeBeanFactoryPostProcessor, runs
 * @TransactionAttribute methods in JTA transactions. The bean registers a Synchronization on the
 * current transaction, so each call's completion status is appended to outcomes. The second test
 * shows the environment looks up the UserTransaction when constructed and fails without it.
 */
package org.springframework.jee.transaction;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ejb.TransactionAttribute;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.apache.geronimo.transaction.manager.TransactionManagerImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jee.config.JeeBeanFactoryPostProcessor;
import org.springframework.jee.config.JtaServiceEnvironment;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

public class JtaTest {

	/**
	 * Static because PaymentsBean reads it directly; it is replaced before each test.
	 */
	static TransactionManagerImpl serverTransactionManager;
	static final List<Integer> outcomes = new ArrayList<Integer>();

	public interface Payments {
		int pay(boolean fail) throws Exception;
	}

	public static class PaymentsBean implements Payments {
		@TransactionAttribute
		public int pay(boolean fail) throws Exception {
			serverTransactionManager.getTransaction().registerSynchronization(new Synchronization() {
				public void beforeCompletion() {
				}

				public void afterCompletion(int status) {
					outcomes.add(status);
				}
			});
			if (fail)
				throw new IllegalStateException();
			// Called while the method is still inside the transaction, so a normal return reports
			// STATUS_ACTIVE.
			return serverTransactionManager.getStatus();
		}
	}

	private SimpleNamingContextBuilder jndi;

	@Before
	public void bindServerTransactionManager() throws Exception {
		serverTransactionManager = new TransactionManagerImpl();
		jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		jndi.bind("java:comp/UserTransaction", serverTransactionManager);
	}

	@After
	public void unbind() {
		jndi.clear();
	}

	@Test
	public void businessMethodsRunInJtaTransactions() throws Exception {
		GenericApplicationContext context = new GenericApplicationContext();
		// The JtaServiceEnvironment is built here, while the JNDI binding from @Before is present,
		// because its constructor performs the lookup.
		context.registerBeanDefinition("jee", new RootBeanDefinition(JeeBeanFactoryPostProcessor.class, null,
				new MutablePropertyValues().add("serviceEnvironment", new JtaServiceEnvironment())));
		context.registerBeanDefinition("payments", new RootBeanDefinition(PaymentsBean.class));
		context.refresh();
		Payments payments = context.getBean(Payments.class);

		assertEquals(Status.STATUS_ACTIVE, payments.pay(false));
		try {
			payments.pay(true);
			fail();
		}
		catch (IllegalStateException expected) {
		}
		// The normal call commits and the call ending in IllegalStateException rolls back,
		// recorded in that order.
		assertEquals(Arrays.asList(Status.STATUS_COMMITTED, Status.STATUS_ROLLEDBACK), outcomes);
		context.close();
	}

	@Test
	public void needsATransactionManagerInJndi() {
		jndi.clear();
		try {
			new JtaServiceEnvironment();
			fail();
		}
		catch (IllegalStateException ex) {
			assertTrue(ex.getMessage().startsWith("No JTA UserTransaction available"));
		}
	}
}
