// Stand-in for the Baidu location SDK (com.baidu.location.LocationClient). No Baidu service: start()
// gives one fix from Android's own LocationManager (the newest last known location of any provider),
// delivered to the listeners on the main thread, with no coordinates when there is none. Coordinates
// are passed on as Android gives them (no conversion); the LocationClientOption changes nothing.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        started = true;
        final BDLocation location = lastKnown();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                for (BDLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }

    private BDLocation lastKnown() {
        BDLocation result = new BDLocation();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return result;
        }
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            try {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission for this provider: try the others
            }
        }
        // Without any last known location the fix keeps latitude and longitude at 0.0 and nothing
        // marks the failure, whereas the Baidu SDK reports a failed fix through the location's
        // type code.
        if (best != null) {
            result.setLatitude(best.getLatitude());
            result.setLongitude(best.getLongitude());
        }
        return result;
    }
}
