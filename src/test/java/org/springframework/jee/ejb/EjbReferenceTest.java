/*
 * Loads references.xml and checks how @EJB references on Client and its superclass are resolved:
 * by the name attribute, by beanInterface, and by type for an unnamed field or setter. Setter
 * calls must finish before @PostConstruct. A second test adds a reference no bean fits and expects
 * refresh to fail.
 */
package org.springframework.jee.ejb;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.EJB;

import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericXmlApplicationContext;

public class EjbReferenceTest {

	public interface Orders {
	}

	public interface Audit {
	}

	public static class OrdersBean implements Orders {
	}

	public static class AuditBean implements Audit, Runnable {
		public void run() {
		}
	}

	public static class ClientBase {
		@EJB
		Audit inheritedAudit;
	}

	public static class Client extends ClientBase {
		final List<String> events = new ArrayList<String>();
		@EJB(name = "archive")
		Orders named;
		/**
		 * The test expects the Runnable-implementing audit bean here despite the name "nothing",
		 * so the beanInterface type decides this lookup.
		 */
		@EJB(name = "nothing", beanInterface = Runnable.class)
		Object byInterface;
		Audit audit;

		@EJB
		public void setAudit(Audit audit) {
			this.audit = audit;
			events.add("@EJB");
		}

		@Resource(name = "orders")
		public void setOrders(Orders orders) {
			events.add("@Resource");
		}

		@PostConstruct
		void init() {
			events.add("init");
		}
	}

	public static class Broken {
		@EJB
		Orders ambiguous;
	}

	@Test
	public void injectsEjbReferencesInAnApplicationContext() {
		GenericXmlApplicationContext context = new GenericXmlApplicationContext(getClass(), "references.xml");
		Client client = context.getBean(Client.class);
		Object audit = context.getBean("audit");
		assertSame(context.getBean("archive"), client.named);
		assertSame(audit, client.byInterface);
		assertSame(audit, client.audit);
		assertSame(audit, client.inheritedAudit);
		// Setter injection finishes before @PostConstruct runs, and @Resource methods are handled
		// ahead of @EJB methods.
		assertEquals(Arrays.asList("@Resource", "@EJB", "init"), client.events);
		context.close();
	}

	@Test
	public void failsTheRefreshOnAReferenceNoBeanFits() {
		GenericXmlApplicationContext context = new GenericXmlApplicationContext();
		// Loading without refreshing lets the extra Broken definition be registered first; the
		// failure message must name the unresolved field type.
		context.load(getClass(), "references.xml");
		context.registerBeanDefinition("broken", new RootBeanDefinition(Broken.class));
		try {
			context.refresh();
			fail();
		}
		catch (BeanCreationException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("@EJB injection point field " + Orders.class.getName()));
		}
	}
}
