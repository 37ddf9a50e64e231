// Stand-in for the Google Maps API's GoogleMapOptions: the (empty) options a MapView is built with.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}
