/*
 * Exercises the annotation lookups of JeeAnnotationUtils on small fixture hierarchies: fallback
 * from a member to its class, field and method lookups by name, lookup through overridden methods,
 * and collection of annotated methods and of the around-invoke method. Each test reads Mark values
 * back through value() and compares strings.
 */
package org.springframework.jee;

import static org.junit.Assert.*;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.junit.Test;

public class JeeAnnotationUtilsTest {

	@Retention(RetentionPolicy.RUNTIME)
	@interface Mark {
		String value();
	}

	@Mark("class")
	static class Marked {
		String name;

		void run() {
		}
	}

	static class MarkedChild extends Marked {
	}

	@Mark("class")
	static class Overridden {
		@Mark("member")
		String name;
		String other;

		@Mark("op")
		void op(String s) {
		}

		@Mark("private")
		private void hidden(String s) {
		}

		@Mark("inherited")
		void inherit(String s) {
		}

		@AroundInvoke
		Object around(InvocationContext ic) {
			return null;
		}
	}

	static class Child extends Overridden {
		Integer name;

		@Mark("child op")
		void op(String s) {
		}

		@Mark("child private")
		private void hidden(String s) {
		}

		void inherit(String s) {
		}

		@AroundInvoke
		Object childAround(InvocationContext ic) {
			return null;
		}
	}

	private static String value(Mark mark) {
		return mark == null ? null : mark.value();
	}

	@Test
	public void memberAnnotationThenClassAnnotationUnlessAnotherMemberCarriesIt() throws Exception {
		assertEquals("member", value(JeeAnnotationUtils.findInheritedMemberAnnotation(Mark.class, Overridden.class,
				Overridden.class.getDeclaredField("name"))));
		assertEquals("class", value(JeeAnnotationUtils.findInheritedMemberAnnotation(Mark.class, Marked.class,
				Marked.class.getDeclaredField("name"))));
		// Overridden carries Mark("class"), yet other gets null: the class annotation stands in
		// only when no member of the class carries Mark itself.
		assertNull(JeeAnnotationUtils.findInheritedMemberAnnotation(Mark.class, Overridden.class,
				Overridden.class.getDeclaredField("other")));
	}

	@Test
	public void lookupsByNameTakeTheNearestDeclaration() {
		// Child.name is an Integer, so the String lookup passes on to Overridden.name, while the
		// Integer lookup on the next line stops at the unannotated Child.name and returns null.
		assertEquals("member", value(JeeAnnotationUtils.findFieldAnnotation(Mark.class, Child.class, "name", String.class)));
		assertNull(JeeAnnotationUtils.findFieldAnnotation(Mark.class, Child.class, "name", Integer.class));
		assertEquals("class", value(JeeAnnotationUtils.findFieldAnnotation(Mark.class, MarkedChild.class, "name", String.class)));
		assertEquals("class", value(JeeAnnotationUtils.findMethodAnnotation(Mark.class, MarkedChild.class, "run")));
		// The nearest declaration wins here: Child.inherit has no Mark, so the name lookup returns
		// null even though the method it overrides carries "inherited".
		assertNull(JeeAnnotationUtils.findMethodAnnotation(Mark.class, Child.class, "inherit", String.class));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void methodAnnotationIsInheritedFromOverriddenMethods() throws Exception {
		Method inherit = Child.class.getDeclaredMethod("inherit", String.class);
		// Given the Method object, the lookup climbs to the overridden Overridden.inherit instead.
		// A class that is not an annotation type, forced through the raw cast, is rejected with
		// IllegalArgumentException.
		assertEquals("inherited", value(JeeAnnotationUtils.findMethodAnnotation(Mark.class, inherit, Child.class)));
		try {
			JeeAnnotationUtils.findMethodAnnotation((Class) String.class, inherit, Child.class);
			fail();
		}
		catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void annotatedMethodsKeepOneMethodPerOverriddenSignature() throws Exception {
		List<String> found = new ArrayList<String>();
		for (Method m : JeeAnnotationUtils.findAnnotatedMethods(Child.class, Mark.class, String.class))
			found.add(m.getAnnotation(Mark.class).value());
		Collections.sort(found);
		// Child.op hides Overridden.op, and both private hidden methods stay, since private
		// methods do not override. Overridden.inherit is returned because Child's override lacks
		// Mark. The around-invoke lookup picks Child's own childAround.
		assertEquals("[child op, child private, inherited, private]", found.toString());
		assertEquals(Child.class.getDeclaredMethod("childAround", InvocationContext.class),
				JeeAnnotationUtils.findAroundInvokeMethod(Child.class));
	}
}
