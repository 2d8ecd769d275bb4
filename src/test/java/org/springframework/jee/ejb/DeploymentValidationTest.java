/*
 * Drives ReflectiveRuleBasedValidationService with four annotated rule methods and validates the
 * unit built from two stateless beans. Each rule names its specification and chapter, takes the
 * metadata type it checks, and reports by throwing SpecificationViolation. validate gathers the
 * violations of every component into one InvalidDeploymentUnitException, and the target platform
 * decides which specifications' rules run.
 */
package org.springframework.jee.ejb;

import static org.junit.Assert.*;

import java.lang.reflect.Modifier;
import java.util.Set;
import java.util.TreeSet;

import javax.ejb.Stateless;

import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jee.inject.DeploymentUnitMetadata;
import org.springframework.jee.inject.Enricher;
import org.springframework.jee.inject.Jsr250Metadata;
import org.springframework.jee.intercept.InterceptorMetadata;
import org.springframework.jee.validation.CommonAnnotations_1_0;
import org.springframework.jee.validation.EJB_3_0;
import org.springframework.jee.validation.EJB_3_1;
import org.springframework.jee.validation.InvalidDeploymentUnitException;
import org.springframework.jee.validation.Platform;
import org.springframework.jee.validation.ReflectiveRuleBasedValidationService;
import org.springframework.jee.validation.SpecificationRules;
import org.springframework.jee.validation.SpecificationViolation;

/**
 * The rules object is the caller's own, outside the validation package.
 */
public class DeploymentValidationTest {

	@Stateless
	public static final class FinalBean {
	}

	@Stateless
	public static class GoodBean {
	}

	@SpecificationRules
	static class Rules {
		@EJB_3_0(chapter = 4, heading = 6)
		void sessionBeanNotFinal(EjbInjectionMetadata c) throws SpecificationViolation {
			if (Modifier.isFinal(c.getComponentClass().getModifiers()))
				throw new SpecificationViolation("final", c);
		}

		/**
		 * Always fails, so its violations show exactly when EJB 3.1 rules are active: never under
		 * the default platform, and for both beans under JEE_6_0.
		 */
		@EJB_3_1(chapter = 4, heading = 9)
		void newerRule(Jsr250Metadata c) throws SpecificationViolation {
			throw new SpecificationViolation("3.1", c);
		}

		@CommonAnnotations_1_0(chapter = 2, heading = 5)
		void commonRule(EjbInjectionMetadata c) throws SpecificationViolation {
			if (c.getName().equals("FinalBean"))
				throw new SpecificationViolation("common", c);
		}

		/**
		 * Takes InterceptorMetadata, and the unit holds no interceptors, so this rule never
		 * reports despite always throwing.
		 */
		@CommonAnnotations_1_0(chapter = 2, heading = 1)
		void interceptorRule(InterceptorMetadata c) throws SpecificationViolation {
			throw new SpecificationViolation("interceptor", c);
		}
	}

	private ReflectiveRuleBasedValidationService service;
	private DeploymentUnitMetadata dum;

	@Before
	public void contribute() {
		service = new ReflectiveRuleBasedValidationService();
		assertEquals(4, service.addPotentialValidator(new Rules()));
		GenericApplicationContext context = new GenericApplicationContext();
		Enricher enricher = new Enricher(context, context);
		new EjbAnnotationComponentContributor(FinalBean.class, GoodBean.class).contribute(enricher);
		dum = enricher.getDeploymentUnitMetadata();
	}

	/**
	 * Collects "message component" strings into a TreeSet so the assertions compare a sorted,
	 * duplicate-free list; fail() marks a validate call that did not throw.
	 */
	private Set<String> violations() {
		Set<String> messages = new TreeSet<String>();
		try {
			service.validate(dum);
			fail();
		}
		catch (InvalidDeploymentUnitException ex) {
			for (SpecificationViolation violation : ex.getViolations())
				messages.add(violation.getMessage() + " " + violation.getComponentMetadata().getName());
		}
		return messages;
	}

	@Test
	public void validatesEveryComponentOfTheUnit() throws Exception {
		assertEquals("[common FinalBean, final FinalBean]", violations().toString());
		// FinalBean was contributed first, so removing index 0 leaves only GoodBean, which passes
		// every rule, and validate returns 1 instead of throwing.
		dum.getDeployedComponentMetadata().remove(0);
		assertEquals(1, service.validate(dum));
	}

	@Test
	public void rulesFollowTheTargetPlatform() {
		dum.setTargetPlatform(Platform.JEE_6_0);
		// Under JEE_6_0 the EJB 3.0 rule stops firing, so "final FinalBean" is gone, while the
		// Common Annotations 1.0 rule still applies.
		assertEquals("[3.1 FinalBean, 3.1 GoodBean, common FinalBean]", violations().toString());
	}
}
