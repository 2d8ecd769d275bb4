/*
 * Wires a shop whose prices come from an injected price list, logs each business call through an
 * interceptor, and prints the result of one purchase before closing the context.
 */
package example;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptors;
import javax.interceptor.InvocationContext;

import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Starts an application context from shop.xml, where JeeEjbBeanFactoryPostProcessor reads the
 * annotations of the beans, and calls a business method.
 */
public class ShopExample {

	public interface PriceList {
		int priceOf(String item);
	}

	public interface Shop {
		int buy(String item, int quantity);
	}

	public static class PriceListBean implements PriceList {
		public int priceOf(String item) {
			return item.length();
		}
	}

	public static class Logging {
		@AroundInvoke
		Object log(InvocationContext ic) throws Exception {
			// For the call in main this prints buy[tea, 2].
			System.out.println("interceptor: before " + ic.getMethod().getName() + java.util.Arrays.toString(ic.getParameters()));
			Object result = ic.proceed();
			System.out.println("interceptor: " + ic.getMethod().getName() + " returned " + result);
			return result;
		}
	}

	@Interceptors(Logging.class)
	public static class ShopBean implements Shop {
		@EJB
		PriceList prices;

		@PostConstruct
		void open() {
			// Prints whether prices was set by the time the callback ran.
			System.out.println("@PostConstruct: shop open, @EJB price list injected: " + (prices != null));
		}

		public int buy(String item, int quantity) {
			// priceOf("tea") is 3, the item's length, so buy("tea", 2) returns 6.
			return prices.priceOf(item) * quantity;
		}
	}

	public static void main(String[] args) {
		GenericXmlApplicationContext context = new GenericXmlApplicationContext(ShopExample.class, "shop.xml");
		// Looked up by interface, so a proxy standing in for ShopBean still matches.
		Shop shop = context.getBean(Shop.class);
		System.out.println("shop.buy(\"tea\", 2) = " + shop.buy("tea", 2));
		// Closing runs the destruction callbacks; ShopBean has no @PreDestroy method.
		context.close();
	}
}
