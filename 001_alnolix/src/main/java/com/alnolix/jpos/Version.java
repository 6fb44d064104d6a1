package com.alnolix.jpos;

/**
 * Holds the implementation version string that is printed from the command line or read by
 * callers.
 */
public final class Version
{
  private static final String JPOS_IMPL_VERSION_STRING = "Ingenico JavaPOS implementation version: 1.7.318_02";

  public static void main(String[] args)
  {
    System.out.println("Ingenico JavaPOS implementation version: " + JPOS_IMPL_VERSION_STRING);
  }

  /**
   * Returns the same constant that main prints.
   */
  public static String getVersionString()
  {
    return JPOS_IMPL_VERSION_STRING;
  }
}
