/*
 * Stores the specification chapter, heading and subheading that a rule cites, plus a logger named
 * after the concrete class. Subclasses must call init before the getters are used, otherwise all
 * three values read 0.
 */
package org.springframework.jee.validation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Convenient abstract specification location. Provides chapter/heading/subheading info.
 * 
 */
public abstract class AbstractSpecificationRule implements SpecificationRule {

  protected final Log log = LogFactory.getLog(getClass());

  /** These fields must be initialized by subclasses! */
  private int subheading;
  private int heading;
  private int chapter;

  /**
   * The final getters return whatever values were last passed in here.
   */
  protected void init(int chapter, int heading, int subheading) {
    this.chapter = chapter;
    this.heading = heading;
    this.subheading = subheading;
  }

  public final int getChapter() {
    return chapter;
  }

  public final int getHeading() {
    return heading;
  }

  public final int getSubheading() {
    return subheading;
  }

}
