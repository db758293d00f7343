/*
 * Carries the identical C2D_MESSAGE permission string for this package; only the constant carries
 * meaning.
 */
package com.heyzap.sdk;

public final class Manifest
{

  public static final class permission
  {

    public static final String C2D_MESSAGE = "com.obvilor.bitcoin.permission.C2D_MESSAGE";

    public permission()
    {
    }
  }


  public Manifest()
  {
  }
}
