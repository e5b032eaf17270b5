/*
 * Searches the local network over DNS-SD for a workstation service whose name contains a location
 * string, and reports the service's resolved IP address through a callback interface. The
 * constructor starts discovery at once and schedules a stop after 15 seconds. Each matching
 * service found is handed to a resolve listener, which stores the address in the public Ip field
 * and passes it to the registered listener. Stopping runs at most once, guarded by a shared flag,
 * and reports "IP Not Found" only if no matching service was seen.
 */
package com.example.android.softkeyboard;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.util.Log;

public class BonjourZeroconf {

    private MyCustomObjectListener listener;
    /**
     * Set as soon as a matching service is seen, before it resolves; this stops the not-found
     * report when discovery stops.
     */
    private boolean mFound;
    /**
     * Makes stopping run at most once, even when both the timeout and a failure callback call
     * StopBonjourZeroconf.
     */
    private boolean mStopped;

    private NsdManager mNsdManager;
    private NsdManager.ResolveListener mResolveListener;
    private NsdManager.DiscoveryListener mDiscoveryListener;
    private Context context;
    private String mLocation;

    /**
     * Host address from the last successful resolve; it is an empty string until then.
     */
    public String Ip;

    private NsdServiceInfo mServiceInfo;

    static String TAG = "NSD";
    private static final String SERVICE_TYPE = "_workstation._tcp.";

    public interface MyCustomObjectListener {
        public void onIpFound(String ip, String serviceName);
        /**
         * Called both for a failed resolve and for a stop with no match.
         */
        public void onIpNotFound(String message);
    }

    /**
     * Discovery begins before any listener can be set, so results that arrive before
     * setCustomObjectListener is called are only logged. new Handler() binds to the calling
     * thread's Looper, so construct this on a thread that has one.
     */
    public BonjourZeroconf(Context ctx, String Location) {
        context = ctx;
        mFound = false;
        listener = null;
        this.StartBonjourZeroconf(Location);
        new Handler().postDelayed(new Runnable() {
            // Stops discovery after the timeout
            @Override
            public void run() {
                StopBonjourZeroconf();
            }
        }, 15000);
    }

    /**
     * Only the first call stores Location and clears Ip; later calls keep the saved location but
     * register fresh listeners.
     */
    public void StartBonjourZeroconf(String Location) {
        if (mNsdManager == null) {
            mLocation = Location;
            Ip = "";
            mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        }
        initializeResolveListener();
        initializeDiscoveryListener();
        // Register Service Discovery listener
        mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

    public void StopBonjourZeroconf() {
        if (mStopped) return;
        mStopped = true;
        if (mDiscoveryListener != null)
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
        // mFound stays true once a match was seen, even if that match's resolve later fails.
        if(!mFound)
            if(listener != null)
                listener.onIpNotFound("IP Not Found");
    }

    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.listener = listener;
    }

    private void initializeDiscoveryListener() {

        // Instantiate a new DiscoveryListener
        mDiscoveryListener = new NsdManager.DiscoveryListener() {

            // Called as soon as service discovery begins.
            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d(TAG, "!!! LOOKING FOR " + mLocation + " !!!");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                String name = service.getServiceName();

                String type = service.getServiceType();

                // An empty location is replaced by the default from resources, and later matches
                // then use that value too.
                if(mLocation.equals(""))
                {
                    mLocation = context.getResources().getString(R.string.pref_comunit_Locatie_defaultvalue);
                }

                // Matching is by substring, so the location "Lab" matches a service named
                // "Lab-PC2".
                if(type.equals(SERVICE_TYPE) && name.contains(mLocation))
                {
                    mFound = true;
                    // A new resolve listener object is built for each match.
                    initializeResolveListener();
                    mNsdManager.resolveService(service, mResolveListener);

                }
                else
                {
                    Log.d(TAG," !!!!!!!!!! --------- " + "mLocation=" +  mLocation);
                    Log.d(TAG," !!!!!!!!!! --------- " + "Service Name=" +  name);
                    Log.d(TAG," !!!!!!!!!! --------- " + "Service Type=" + type);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                Log.d(TAG, "Service NetBios Discovery Lost... ");
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.d(TAG, "Service NetBios Discovery Stopped... ");
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // Android has already dropped a discovery that failed to start
                mDiscoveryListener = null;
                // Because the listener is now null, stopping skips stopServiceDiscovery and only
                // reports not-found.
                StopBonjourZeroconf();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                StopBonjourZeroconf();
            }
        };

    }

    public void initializeResolveListener() {
        mResolveListener = new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "!!! RESOLVE FAILED !!!" + errorCode);
                if(listener != null)
                    listener.onIpNotFound("RESOLVE FAILED");
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                try {
                    // If the host is missing or the lookup throws, the exception is logged and no
                    // callback fires.
                    Ip = serviceInfo.getHost().getHostAddress();
                    String SrvName = serviceInfo.getServiceName();
                    if(listener != null)
                        listener.onIpFound(Ip, SrvName);

                } catch (Exception e) {
                    Log.d(TAG, "OOOPS..." + e.getMessage());
                }

            }
        };
    }

}
