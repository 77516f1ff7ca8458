package com.google.android.gms.location.places;

public class PlacesOptions$Builder
{
  String adz;
  String adA;
  /**
   * Starts at zero and stays zero unless set before build.
   */
  int adB = 0;
  
  public PlacesOptions build()
  {
    return new PlacesOptions(this);
  }
}
