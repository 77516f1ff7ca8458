package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api$ApiOptions$Optional;

public final class PlacesOptions
  implements Api$ApiOptions$Optional
{
  public final String adz;
  public final String adA;
  public final int adB;
  
  /**
   * Copies the builder's three fields once, so later changes to that builder leave this options
   * object unchanged.
   */
  PlacesOptions(PlacesOptions$Builder builder)
  {
    adz = builder.adz;
    adA = builder.adA;
    adB = builder.adB;
  }
}
