/*
 * Loads jsr250.xml and checks @Resource injection into fields and setters, by explicit name and by
 * default, across a class and its superclass, together with the order of @PostConstruct and
 * @PreDestroy callbacks. The static events list records that order and is cleared at the start of
 * the first test. Other tests show that the Service held inside Holder gets no injection and that
 * an unresolvable @Resource fails refresh.
 */
package org.springframework.jee.inject;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.support.GenericXmlApplicationContext;

public class Jsr250Test {

	static final List<String> events = new ArrayList<String>();

	public static class Repo {
	}

	public static class Clock {
	}

	public static class Base {
		@Resource
		Repo repo;

		@PostConstruct
		void baseInit() {
			events.add("base init " + (repo != null));
		}

		@PreDestroy
		void baseDestroy() {
			events.add("base destroy");
		}
	}

	public static class Service extends Base {
		@Resource(name = "otherRepo")
		Repo named;
		/**
		 * The test expects the bean "theClock" here, although the field is called clock.
		 */
		@Resource
		Clock clock;
		Repo otherRepo;

		@Resource
		public void setOtherRepo(Repo otherRepo) {
			this.otherRepo = otherRepo;
		}

		@PostConstruct
		void init() {
			events.add("init " + (clock != null && otherRepo != null));
		}

		@PreDestroy
		void destroy() {
			events.add("destroy " + this.getClass().getSimpleName());
		}
	}

	public static class Broken {
		@Resource
		Runnable task;
	}

	public static class Holder {
		Service inner;

		public void setInner(Service inner) {
			this.inner = inner;
		}
	}

	@Test
	public void injectsResourcesAndRunsCallbacksInAnApplicationContext() {
		events.clear();
		GenericXmlApplicationContext context = new GenericXmlApplicationContext(getClass(), "jsr250.xml");
		Service service = context.getBean("service", Service.class);
		assertSame(context.getBean("repo"), service.repo);
		assertSame(context.getBean("otherRepo"), service.named);
		assertSame(context.getBean("otherRepo"), service.otherRepo);
		assertSame(context.getBean("theClock"), service.clock);
		// Superclass callbacks run first, and "true" in each entry shows that injection finished
		// before the callback ran.
		assertEquals(Arrays.asList("base init true", "init true"), events);

		context.close();
		// On close the superclass @PreDestroy also runs before the subclass one, and the runtime
		// class name shows the callbacks run on the Service instance itself.
		assertEquals(Arrays.asList("base init true", "init true", "base destroy", "destroy Service"), events);
	}

	@Test
	public void leavesInnerBeansUntouched() {
		GenericXmlApplicationContext context = new GenericXmlApplicationContext(getClass(), "jsr250.xml");
		assertNull(context.getBean(Holder.class).inner.repo);
		context.close();
	}

	@Test
	public void failsTheRefreshOnAPointNoBeanFits() {
		GenericXmlApplicationContext context = new GenericXmlApplicationContext();
		context.load(getClass(), "jsr250.xml");
		context.registerBeanDefinition("broken", new org.springframework.beans.factory.support.RootBeanDefinition(Broken.class));
		try {
			context.refresh();
			fail();
		}
		catch (BeanCreationException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("@Resource injection point field java.lang.Runnable"));
		}
	}
}
