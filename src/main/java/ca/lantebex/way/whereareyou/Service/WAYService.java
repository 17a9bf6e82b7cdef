package ca.lantebex.way.whereareyou.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import ca.lantebex.way.whereareyou.Application.WAYApplication;
import ca.lantebex.way.whereareyou.notification.ForegroundNotifier;

import javax.inject.Inject;

/**
 * Bound service that keeps the app in the foreground while GPS listeners (position requests, "keep
 * GPS active") or download listeners (offline map downloads) are bound, and keeps GPS listening
 * while GPS listeners are bound. Callers bind through the static methods, from any context.
 */
public class WAYService extends Service {

    public static final String ACTION_MAIN = "ca.lantebex.way.whereareyou.action.MAIN";

    @Inject
    public GPSListener gpsListener;

    @Inject
    public ForegroundNotifier foregroundNotifier;

    /**
     * Bindings are counted here because the system calls onBind only for the first client.
     */
    private static int gpsListenerCount = 0;
    private static int downloadListenerCount = 0;

    /**
     * The running service, or null; bind and unbind calls refresh its state.
     */
    private static WAYService runningService = null;

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public WAYService getService() {
            return WAYService.this;
        }
    }

    public static void bindGPSListener(ServiceConnection connection) {
        gpsListenerCount++;
        bind(connection);
    }

    public static void unbindGPSListener(ServiceConnection connection) {
        gpsListenerCount--;
        unbind(connection);
    }

    public static void bindDownloadListener(ServiceConnection connection) {
        downloadListenerCount++;
        bind(connection);
    }

    public static void unbindDownloadListener(ServiceConnection connection) {
        downloadListenerCount--;
        unbind(connection);
    }

    private static void bind(ServiceConnection connection) {
        Context context = WAYApplication.getInstance();
        context.bindService(new Intent(context, WAYService.class), connection, Context.BIND_AUTO_CREATE);
        if (runningService != null) {
            runningService.refreshState();
        }
    }

    private static void unbind(ServiceConnection connection) {
        WAYApplication.getInstance().unbindService(connection);
        if (runningService != null) {
            runningService.refreshState();
        }
    }

    public static boolean hasGpsListeners() {
        return gpsListenerCount > 0;
    }

    public boolean hasDownloadListeners() {
        return downloadListenerCount > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WAYApplication.getComponent().inject(this);
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("WhereAreYou", "WAYService.onBind");
        refreshState();
        return binder;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Listens to GPS while GPS listeners are bound, and stays in the foreground while anything is.
     */
    private void refreshState() {
        if (hasGpsListeners()) {
            gpsListener.startListening();
        } else {
            gpsListener.stopListening();
        }
        if (hasGpsListeners() || hasDownloadListeners()) {
            foregroundNotifier.showForegroundNotification(this);
        } else {
            stopForeground(true);
        }
    }
}
