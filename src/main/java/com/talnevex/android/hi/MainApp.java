package com.talnevex.android.hi;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.talnevex.android.hi.pricecloning.PriceCloningManager;
import com.talnevex.android.hi.protocol.model.UriEntry;
import com.talnevex.android.hi.report.ReportScheduler;
import com.talnevex.android.hi.util.AppPreferences;
import com.talnevex.android.hi.util.Logger;

import de.greenrobot.event.EventBus;

import java.util.Locale;

/**
 * The application: the report scheduler, the GPS fix that saved audits carry, and the queueing of
 * saved reports.
 */
public class MainApp extends Application implements LocationListener {
    private static MainApp instance;

    public ReportScheduler reportScheduler;
    private Location lastLocation;
    private boolean locationEnabled;

    public static MainApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        reportScheduler = new ReportScheduler(this);
        PriceCloningManager.create(this);
        EventBus.getDefault().register(this);
    }

    /**
     * A saved audit is queued for the report mail, a MaxiBox file too when the settings say so;
     * the mail goes out once the queue holds the audits per mail that the settings ask for.
     */
    public void onEvent(UriEntry entry) {
        if (entry.kind == -54 || (entry.kind == -53 && new AppPreferences(this).isReportIncludeMaxibox())) {
            reportScheduler.queueReport(entry.uri);
            reportScheduler.checkIfReportNeeded(false);
        }
    }

    public void enableLocation() {
        locationEnabled = true;
        updateLocationState();
    }

    /**
     * Follows the GPS setting: listens to the GPS while it is on, else forgets the fix.
     */
    public void updateLocationState() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(this);
        if (locationEnabled && new AppPreferences(this).isIncludeGps()
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 10f, this);
        } else {
            lastLocation = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.debug("GPS fix: " + location.getLatitude() + "," + location.getLongitude());
        lastLocation = location;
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

    /**
     * The GPS line appended to a saved audit, or "" without a fix.
     */
    public String getLocationSuffix() {
        if (lastLocation == null) {
            return "";
        }
        return String.format(Locale.US, "\r\nXZ2*%.6f*%.6f", lastLocation.getLatitude(), lastLocation.getLongitude());
    }
}
