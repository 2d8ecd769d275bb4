/*
 * Loads transactions.xml, which supplies a JdbcTemplate, a PlatformTransactionManager and the
 * orders and plain beans, and checks container-managed transactions on the @Stateless OrdersBean.
 * Each test creates the orders table and drops it afterwards, and placed() tells whether an insert
 * was committed. One test covers which exceptions roll back, another covers propagation attributes
 * inside an outer Spring transaction. The rest test AutodetectBeanFactoryServiceEnvironment and
 * DefaultApplicationExceptionManager directly.
 */
package org.springframework.jee.transaction;

import static org.junit.Assert.*;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.annotation.Resource;
import javax.ejb.ApplicationException;
import javax.ejb.CreateException;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jee.config.AutodetectBeanFactoryServiceEnvironment;
import org.springframework.jee.inject.ApplicationExceptionInfo;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

public class TransactionTest {

	public static class OrderException extends Exception {
	}

	@ApplicationException(rollback = true)
	public static class RollbackOrderException extends Exception {
	}

	@ApplicationException
	public static class KeptOrderException extends RuntimeException {
	}

	public interface Orders {
		void place(String item, Exception failure) throws OrderException, RollbackOrderException;

		void placeApart(String item);

		boolean inTransaction();

		boolean inTransaction(String overload);
	}

	@Stateless
	public static class OrdersBean implements Orders {
		@Resource
		JdbcTemplate jdbc;

		public void place(String item, Exception failure) throws OrderException, RollbackOrderException {
			jdbc.update("insert into orders values (?)", item);
			if (failure instanceof OrderException)
				throw (OrderException) failure;
			if (failure instanceof RollbackOrderException)
				throw (RollbackOrderException) failure;
			if (failure != null)
				throw (RuntimeException) failure;
		}

		@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
		public void placeApart(String item) {
			jdbc.update("insert into orders values (?)", item);
		}

		@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
		public boolean inTransaction() {
			return TransactionSynchronizationManager.isActualTransactionActive();
		}

		public boolean inTransaction(String overload) {
			return TransactionSynchronizationManager.isActualTransactionActive();
		}
	}

	public static class PlainBean implements Callable<Boolean> {
		public Boolean call() {
			return TransactionSynchronizationManager.isActualTransactionActive();
		}
	}

	private GenericXmlApplicationContext context;
	private JdbcTemplate jdbc;
	private Orders orders;

	@Before
	public void startContext() {
		context = new GenericXmlApplicationContext(getClass(), "transactions.xml");
		jdbc = context.getBean(JdbcTemplate.class);
		jdbc.execute("create table orders (item varchar(20))");
		orders = context.getBean("orders", Orders.class);
	}

	@After
	public void closeContext() {
		jdbc.execute("drop table orders");
		context.close();
	}

	private boolean placed(String item) {
		return jdbc.queryForObject("select count(*) from orders where item = ?", Integer.class, item) == 1;
	}

	/**
	 * Swallows the expected failure but asserts it is the very instance passed in, so exceptions
	 * must reach the caller unwrapped; a call that does not throw passes silently.
	 */
	private void place(String item, Exception failure) throws Exception {
		try {
			orders.place(item, failure);
		}
		catch (Exception ex) {
			assertSame(failure, ex);
		}
	}

	@Test
	public void businessMethodsRunInContainerManagedTransactions() throws Exception {
		place("tea", null);
		// The unchecked IllegalStateException rolls cake back, and the plain checked
		// OrderException keeps jam. RollbackOrderException (rollback = true) rolls milk back,
		// while KeptOrderException, unchecked but annotated, keeps salt.
		place("cake", new IllegalStateException());
		place("jam", new OrderException());
		place("milk", new RollbackOrderException());
		place("salt", new KeptOrderException());
		assertTrue(placed("tea"));
		assertFalse(placed("cake"));
		assertTrue(placed("jam"));
		assertFalse(placed("milk"));
		assertTrue(placed("salt"));
	}

	@Test
	public void propagationFollowsTheAttributes() {
		new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).execute(new TransactionCallbackWithoutResult() {
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// NOT_SUPPORTED suspends the outer transaction, while the overload without an
				// attribute joins it, so attributes apply per method signature, not per name.
				assertFalse(orders.inTransaction());
				assertTrue(orders.inTransaction("overload"));
				// REQUIRES_NEW commits bread in its own transaction, which is why it survives the
				// outer rollback set on the next line.
				orders.placeApart("bread");
				status.setRollbackOnly();
			}
		});
		assertTrue(placed("bread"));
		// Called outside any transaction; false shows the plain bean is not given a container
		// transaction.
		assertFalse(context.getBean("plain", PlainBean.class).call());
	}

	@Test(expected = IllegalArgumentException.class)
	public void autodetectNeedsATransactionManager() {
		// An empty bean factory offers no transaction manager, so construction is rejected.
		new AutodetectBeanFactoryServiceEnvironment(new DefaultListableBeanFactory());
	}

	@Test
	public void applicationExceptionRules() {
		DefaultApplicationExceptionManager manager = new DefaultApplicationExceptionManager();
		manager.addApplicationException(Collections.<Class<? extends Exception>, ApplicationExceptionInfo> singletonMap(
				OrderException.class, ApplicationExceptionInfo.ROLLBACK));
		// Errors, RemoteException and unchecked exceptions roll back, and CreateException does
		// not. The registered ROLLBACK entry makes the checked OrderException roll back.
		assertTrue(manager.causesRollback(new OutOfMemoryError()));
		assertTrue(manager.causesRollback(new RemoteException()));
		assertFalse(manager.causesRollback(new CreateException()));
		assertTrue(manager.causesRollback(new OrderException()));
		assertFalse(manager.causesRollback(new RollbackOrderException()));
		assertTrue(manager.causesRollback(new IllegalStateException()));
		assertFalse(manager.causesRollback(new KeptOrderException()));
	}
}
