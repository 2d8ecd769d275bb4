/*
 * Holds the name and type a @Resource gives for an injection point; a null type or a blank name
 * lets Injection fall back to the point's own.
 */
package org.springframework.jee.inject;

/**
 * Information about a &#064;Resource injection.
 */
public class BasicInjectionInfo implements InjectionInfo {

	private static final String INJECTION_NAME = "@Resource";

	protected String name;
	protected Class type;

	/**
	 * Leaves name and type null, so resolution uses only the point's defaults.
	 */
	public BasicInjectionInfo() {
	}

	public BasicInjectionInfo(String name, Class type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Class getType() {
		return type;
	}

	public String getInjectionName() {
		return INJECTION_NAME;
	}
}
