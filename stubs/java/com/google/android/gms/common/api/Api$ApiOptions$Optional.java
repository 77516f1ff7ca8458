// Stand-in for Google Play services' Api.ApiOptions.Optional, under the flattened name PlacesOptions imports: a marker interface.
package com.google.android.gms.common.api;

public interface Api$ApiOptions$Optional {
}
