/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant for this package.
 */
package com.fyber.mediation.admob;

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
