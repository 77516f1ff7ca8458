// Stand-in for Google Play services' Api (com.google.android.gms.common.api), not available here: the token of an API added to a client.
package com.google.android.gms.common.api;

public final class Api {

    /** The options an API takes; Optional marks options that may be left out (PlacesOptions). */
    public interface ApiOptions {
        interface Optional extends ApiOptions {
        }
    }
}
