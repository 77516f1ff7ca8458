/*
 * Holds optional API settings in three final fields, which Builder.build copies from the builder's
 * current values.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class PlacesOptions
  implements Api.ApiOptions.Optional
{
  public final String adz;
  public final String adA;
  public final int adB;
  
  PlacesOptions(Builder builder)
  {
    adz = builder.adz;
    adA = builder.adA;
    adB = builder.adB;
  }
  
  public static class Builder
  {
    String adz;
    String adA;
    int adB = 0;
    
    public PlacesOptions build()
    {
      // Builder values left unset reach the options as their defaults: null for the strings and 0
      // for adB.
      return new PlacesOptions(this);
    }
  }
}
