/*
 * Keeps the same C2D_MESSAGE value as the other packages; the copies must match by hand.
 */
package com.fyber.mediation.inmobi;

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
