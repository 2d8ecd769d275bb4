/*
 * Checks that EjbAnnotationComponentContributor, given bean classes directly, registers them
 * through an Enricher so that refresh wires @EJB and @Resource fields, runs @PostConstruct and
 * applies class-level @Interceptors. It also reads back the deployment-unit metadata the Enricher
 * collected, whose order follows the order of the classes passed in.
 */
package org.springframework.jee.ejb;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateful;
import javax.ejb.Stateless;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptors;
import javax.interceptor.InvocationContext;

import org.junit.Test;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jee.inject.Enricher;
import org.springframework.jee.inject.Jsr250Metadata;
import org.springframework.jee.intercept.InterceptionMetadataBeanPostProcessor;

public class ComponentContributorTest {

	public interface Shop {
		String checkout();
	}

	public interface Cart {
		int size();
	}

	public static class Counter {
		/**
		 * Static, so the count does not depend on which Counter instance the container creates;
		 * one checkout must yield exactly 1.
		 */
		static int calls;

		@AroundInvoke
		Object count(InvocationContext ic) throws Exception {
			calls++;
			return ic.proceed();
		}
	}

	@Stateless(name = "shop")
	@Interceptors(Counter.class)
	public static class ShopBean implements Shop {
		@EJB
		Cart cart;
		@Resource
		List<String> items;
		boolean ready;

		@PostConstruct
		void init() {
			// ready is true only if both injections happened before this callback, which is what
			// the "true" in the checkout result proves.
			ready = cart != null && items != null;
		}

		public String checkout() {
			return ready + " " + cart.size();
		}
	}

	@Stateful
	public static class CartBean implements Cart {
		public int size() {
			return 2;
		}
	}

	@Test
	public void contributesComponentsGivenAsClasses() {
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBeanDefinition("post", new RootBeanDefinition(InterceptionMetadataBeanPostProcessor.class));
		context.registerBeanDefinition("items", new RootBeanDefinition(ArrayList.class));
		// CartBean is registered as a prototype under the name the contributor gives it, and the
		// isPrototype assertion below expects contribution to leave that scope in place.
		RootBeanDefinition prototype = new RootBeanDefinition(CartBean.class);
		prototype.setScope(RootBeanDefinition.SCOPE_PROTOTYPE);
		context.registerBeanDefinition("CartBean", prototype);
		Enricher enricher = new Enricher(context, context);
		new EjbAnnotationComponentContributor(ShopBean.class, CartBean.class).contribute(enricher);
		context.refresh();

		assertEquals("true 2", context.getBean("shop", Shop.class).checkout());
		assertEquals(1, Counter.calls);
		assertTrue(context.isPrototype("CartBean"));
		List<Jsr250Metadata> components = enricher.getDeploymentUnitMetadata().getDeployedComponentMetadata();
		// The first component takes its name from @Stateless(name = "shop"); CartBean's @Stateful
		// gives no name, so the simple class name is used.
		assertEquals("shop", components.get(0).getName());
		assertEquals("CartBean", components.get(1).getName());
		context.close();
	}
}
