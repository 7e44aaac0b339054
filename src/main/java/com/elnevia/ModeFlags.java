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

  public final static int modeStrict;

  public final static int modeNormalize;

  static
  {
    modeStrict = 1;
    modeNormalize = 2;
  }

}
