/*
 * Provides the shared C2D_MESSAGE permission string so code here can reference it without string
 * literals.
 */
package com.fyber.mediation.facebook;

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
