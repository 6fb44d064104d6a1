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
    System.out.println(JPOS_IMPL_VERSION_STRING);
  }

  /**
   * Returns the same constant that main prints.
   */
  public static String getVersionString()
  {
    return JPOS_IMPL_VERSION_STRING;
  }

  /**
   * Returns the version number at the end of the version string, e.g. "1.7.318_02".
   */
  public static String getImplVersionNumberString()
  {
    return JPOS_IMPL_VERSION_STRING.substring(JPOS_IMPL_VERSION_STRING.lastIndexOf(' ') + 1);
  }

  /**
   * Returns the version number as a JavaPOS service version, major * 1000000 + minor * 1000 +
   * release; the build suffix after '_' is dropped, so 1.7.318_02 gives 1007318.
   */
  public static int getServiceVersionMajorMinorRelease()
  {
    String[] parts = getImplVersionNumberString().split("[._]");
    return Integer.parseInt(parts[0]) * 1000000 + Integer.parseInt(parts[1]) * 1000 + Integer.parseInt(parts[2]);
  }
}
