// Stand-in for Google Play services' Api (com.google.android.gms.common.api), not available here: the token of an API added to a client.
package com.google.android.gms.common.api;

public final class Api {
}
