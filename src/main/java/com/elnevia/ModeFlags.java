package com.elnevia;

/**
 * <p>
 * Integer options for selecting the mode.
 * </p>
 */
public enum ModeFlags
{
  /**
   * An enum with no constants cannot be instantiated and only holds the static flags.
   */
  ;

  public final static int modeOne;

  public final static int modeTwo;

  static
  {
    modeOne = 1;
    modeTwo = 2;
    int[] modes = { modeOne, modeTwo };
  }

}
