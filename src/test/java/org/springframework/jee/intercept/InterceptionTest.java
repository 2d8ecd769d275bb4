/*
 * Registers a shop bean whose class and methods declare interceptors, refreshes a context holding
 * JeeBeanFactoryPostProcessor, and reads the static log to check callback order. A business call
 * runs class interceptors A then B, then method interceptor C, then the bean's own @AroundInvoke,
 * and finally the method; inside A, its superclass's around method runs before its own.
 * Interceptor lifecycle callbacks take an InvocationContext whose target is the bean. The log is
 * cleared and a new context started before each test.
 */
package org.springframework.jee.intercept;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.interceptor.AroundInvoke;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;
import javax.interceptor.InvocationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jee.config.JeeBeanFactoryPostProcessor;

public class InterceptionTest {

	static final List<String> log = new ArrayList<String>();

	public interface Shop {
		String buy(String item) throws IOException;

		String browse(String item);
	}

	public static class Stock {
	}

	public static class Tracing {
		@AroundInvoke
		Object traceBase(InvocationContext ic) throws Exception {
			log.add("A-base");
			ic.getContextData().put("seen", "A");
			return ic.proceed();
		}
	}

	public static class A extends Tracing {
		@Resource
		Stock stock;
		int calls;

		@AroundInvoke
		Object trace(InvocationContext ic) throws Exception {
			// calls lives on the A instance, so "A true 2" in a later test shows one A instance
			// serves successive calls; "true" shows @Resource injection into the interceptor.
			log.add("A " + (stock != null) + " " + ++calls);
			return ic.proceed();
		}

		@PostConstruct
		void created(InvocationContext ic) throws Exception {
			log.add("A created " + ic.getTarget().getClass().getSimpleName());
			ic.proceed();
		}

		@PreDestroy
		void destroyed(InvocationContext ic) throws Exception {
			log.add("A destroyed " + ic.getTarget().getClass().getSimpleName());
			ic.proceed();
		}
	}

	public static class B {
		@AroundInvoke
		Object guard(InvocationContext ic) throws Exception {
			log.add("B");
			// B sees the argument before C upper-cases it, so "forbidden" matches here. Returning
			// without proceed() ends the chain, so C and the bean method never run.
			return "forbidden".equals(ic.getParameters()[0]) ? "refused" : ic.proceed();
		}
	}

	public static class C {
		@AroundInvoke
		Object upper(InvocationContext ic) throws Exception {
			log.add("C " + ic.getMethod().getName());
			ic.setParameters(new Object[] { ((String) ic.getParameters()[0]).toUpperCase() });
			return ic.proceed();
		}
	}

	@Interceptors({ A.class, B.class })
	public static class ShopBean implements Shop {
		@Interceptors(C.class)
		public String buy(String item) throws IOException {
			log.add("buy " + item);
			if (item.equals("BROKEN"))
				throw new IOException("broken");
			return "bought " + item;
		}

		@ExcludeClassInterceptors
		public String browse(String item) {
			log.add("browse " + item);
			return "saw " + item;
		}

		@AroundInvoke
		Object self(InvocationContext ic) throws Exception {
			// Reads the "seen" entry that A put into the context data, showing the map is shared
			// along the chain; it is null when A was excluded.
			log.add("self " + ic.getContextData().get("seen") + " " + (ic.getTarget() == this));
			return ic.proceed();
		}

		@PostConstruct
		void created() {
			log.add("bean created");
		}

		@PreDestroy
		void destroyed() {
			log.add("bean destroyed");
		}
	}

	public static class PlainBean implements Runnable {
		public void run() {
		}
	}

	private GenericApplicationContext context;

	@Before
	public void startContext() {
		log.clear();
		context = new GenericApplicationContext();
		context.registerBeanDefinition("jee", new RootBeanDefinition(JeeBeanFactoryPostProcessor.class));
		context.registerBeanDefinition("stock", new RootBeanDefinition(Stock.class));
		context.registerBeanDefinition("shop", new RootBeanDefinition(ShopBean.class));
		context.registerBeanDefinition("plain", new RootBeanDefinition(PlainBean.class));
		context.refresh();
	}

	@After
	public void closeContext() {
		context.close();
	}

	@Test
	public void interceptsBusinessMethodsOfAContextBean() throws Exception {
		Shop shop = context.getBean("shop", Shop.class);
		assertEquals("bought TEA", shop.buy("tea"));
		// The two lifecycle entries come first, then the business chain; C upper-cased "tea"
		// before it reached buy.
		assertEquals(Arrays.asList("A created ShopBean", "bean created", "A-base", "A true 1", "B", "C buy", "self A true",
				"buy TEA"), log);

		context.close();
		// Eight entries were logged before close, so the destroy callbacks sit at 8 and 9, A's
		// before the bean's.
		assertEquals(Arrays.asList("A destroyed ShopBean", "bean destroyed"), log.subList(8, 10));
	}

	@Test
	public void excludedMethodSkipsClassInterceptors() {
		assertEquals("saw tea", context.getBean("shop", Shop.class).browse("tea"));
		// Entries 0 and 1 are the creation callbacks; class-level A and B are skipped, but the
		// bean's own around method still runs.
		assertEquals(Arrays.asList("self null true", "browse tea"), log.subList(2, 4));
	}

	@Test
	public void interceptorDecidesWithoutProceedAndExceptionsPassAsThrown() throws Exception {
		Shop shop = context.getBean("shop", Shop.class);
		assertEquals("refused", shop.buy("forbidden"));
		assertFalse(log.contains("C buy"));
		try {
			// C turns "broken" into "BROKEN", which makes buy throw, and the checked IOException
			// reaches the caller unwrapped.
			shop.buy("broken");
			fail();
		}
		catch (IOException ex) {
			assertEquals("broken", ex.getMessage());
		}
		assertTrue(log.contains("A true 2"));
	}

	@Test
	public void beanWithNothingToAddIsNotProxied() {
		assertEquals(PlainBean.class, context.getBean("plain").getClass());
	}
}
