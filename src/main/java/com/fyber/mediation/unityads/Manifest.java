/*
 * Exposes C2D_MESSAGE as a static final String, letting callers use it in annotations or switch
 * labels.
 */
package com.fyber.mediation.unityads;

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
