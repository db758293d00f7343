/*
 * Mirrors the C2D_MESSAGE permission constant; the empty constructors add no state or behavior.
 */
package com.fyber.mediation.vungle;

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
