/*
 * Reads the device's cached position as a "longitude,latitude" string, preferring the GPS provider
 * over the network provider. On Android M and later it first asks the given activity for fine and
 * coarse location permission if either is missing. That request does not block, so the lookup goes
 * on in the same call. A one-shot update request is registered on the chosen provider before the
 * cached fix is read, so the value returned comes from whatever fix the system already holds. The
 * method returns null when no enabled provider or no cached fix exists.
 */
package in.britedex.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.List;

public class GPSUtils {

    /**
     * Request code sent with the permission request; the activity's permission-result callback
     * receives it and can use it to tell this request apart from others.
     */
    private static final int LOCATION_CODE = 1;

    /**
     * context supplies the system service and permission checks, and activity hosts the permission
     * dialog. For example, longitude 77.5 and latitude 12.9 give "77.5,12.9".
     */
    public static String getLngAndLat(Context context, Activity activity){
        double latitude = 0.0;
        double longitude = 0.0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If either permission is missing, both are requested together.
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},LOCATION_CODE);
            }
        }
        //LocationManager
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        // With true, only providers that are currently enabled are listed, so a disabled GPS falls
        // through to the network provider.
        List<String> providers = locationManager.getProviders(true);
        String locationProvider = null;
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            //GPS location provider
            locationProvider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            //Network location provider
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else {
            // Neither GPS nor network is enabled, so no update request is registered at all.
            return null;
        }

        // Asks the chosen provider for a fix, so that a later call finds one cached. The listener
        // removes itself after the first fix.
        locationManager.requestLocationUpdates(locationProvider,1000,0, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                locationManager.removeUpdates(this);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        });
        //get location
        location = locationManager.getLastKnownLocation(locationProvider);
        if(location == null){
            return null;
        }else{
            // Longitude comes first, so callers splitting on the comma find longitude at index 0
            // and latitude at index 1.
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            return String.valueOf(longitude)+","+String.valueOf(latitude);
        }
    }

}
