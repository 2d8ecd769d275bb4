package org.springframework.jee.inject;

/**
 * A simple metadata bean to tell if an application exception should be rollbacked
 * or not.
 */
public class ApplicationExceptionInfo {
	/**
	 * These are shared instances. The rollback flag is final, so they never change and can be
	 * reused anywhere.
	 */
	public static final ApplicationExceptionInfo ROLLBACK = new ApplicationExceptionInfo(true);
	public static final ApplicationExceptionInfo COMMIT = new ApplicationExceptionInfo(false);
	
	private final boolean rollback;
	
	public ApplicationExceptionInfo(boolean rollback) {
		this.rollback = rollback;
	}

	public boolean isRollback() {
		return rollback;
	}
}
