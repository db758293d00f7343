/*
 * Repeats the C2D_MESSAGE permission string found in the sibling Manifest classes, scoped to this
 * package.
 */
package com.fyber.mediation.applovin;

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
