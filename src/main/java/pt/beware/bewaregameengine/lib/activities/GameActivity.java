package pt.beware.bewaregameengine.lib.activities;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

import de.greenrobot.event.EventBus;

import pt.beware.bewaregameengine.lib.data.ARData;
import pt.beware.bewaregameengine.lib.game.CoordinatesMessage;
import pt.beware.bewaregameengine.lib.game.GameManager;

/**
 * The game's AR screen, full screen and upright. Once the AugmentedReality fragment listens, it
 * brings the game up to date, which starts the chain: GPS, the game's points, the status. It feeds
 * the player's location to ARData.
 */
public class GameActivity extends FragmentActivity implements LocationListener {

    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA};

    private LocationManager locationManager;
    private boolean chainStarted;
    private boolean resumed;
    /** startGPSTracking was called: locations are wanted while the screen is resumed. */
    private boolean tracking;
    private boolean listening;
    /** The next fix is posted as a CoordinatesMessage. */
    private boolean postNextFix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // the markers of an earlier game screen
        ARData.clearMarkers();
        if (savedInstanceState == null) {
            if (granted(PERMISSIONS[0]) && granted(PERMISSIONS[1]))
                showGame();
            else
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void showGame() {
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new AugmentedReality()).commit();
    }

    /**
     * The game needs the location; without the camera it plays on a blank picture.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        if (granted(PERMISSIONS[0]))
            showGame();
        else
            finish();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        resumed = true;
        Fragment game = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (!chainStarted && game != null && game.isResumed()) {
            chainStarted = true;
            GameManager.updatePublishedGame();
        }
        listen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (listening) {
            locationManager.removeUpdates(this);
            listening = false;
        }
    }

    /**
     * Starts (or goes on) listening to the location; the next fix is posted as a
     * CoordinatesMessage, once. Callable from any thread.
     */
    public void startGPSTracking() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tracking = true;
                postNextFix = true;
                listen();
            }
        });
    }

    private void listen() {
        if (!tracking || listening || !resumed || !granted(PERMISSIONS[0]))
            return;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider))
                locationManager.requestLocationUpdates(provider, 1000, 1, this);
        }
        listening = true;
    }

    @Override
    public void onLocationChanged(Location location) {
        ARData.setCurrentLocation(location);
        if (postNextFix) {
            postNextFix = false;
            EventBus.getDefault().post(new CoordinatesMessage(location.getLatitude(),
                    location.getLongitude()));
        }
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
}
