/*
 * Declares the C2D_MESSAGE permission name; callers inline the constant, so edits need their
 * recompilation.
 */
package com.fyber.mediation.chartboost;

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
