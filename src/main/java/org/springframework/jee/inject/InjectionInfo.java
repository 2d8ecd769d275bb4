/*
 * Describes an injection target by name, type and injection name.
 */
package org.springframework.jee.inject;

public interface InjectionInfo {
	public String getName();
	public Class getType();
	public String getInjectionName();
}
