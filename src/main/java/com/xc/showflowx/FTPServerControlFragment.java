/*
 * Lets the user start and stop the FTP server service from a screen that shows the server address,
 * and opens the configuration screen. The start/stop button's label stands for the server state:
 * updateUi sets it from FTPServerService.isRunning(), and startOrStopFtp reads it back to choose
 * between starting and stopping the service. updateUi runs again from the lifecycle callbacks,
 * from handler (registered as a UiUpdater client) and from Wi-Fi state broadcasts. The handler and
 * the receiver are registered in onResume and removed in onPause. Shared state lives in Globals
 * (context, last error, proxy connector) and in shared preferences.
 */
package com.xc.showflowx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.xc.showflowx.ftp.Defaults;
import com.xc.showflowx.ftp.FTPServerService;
import com.xc.showflowx.ftp.Globals;
import com.xc.showflowx.ftp.ProxyConnector;
import com.xc.showflowx.ftp.UiUpdater;

import java.net.InetAddress;

public class FTPServerControlFragment extends BaseFragment{
    private static final String TAG = FTPServerControlFragment.class.getSimpleName();
    private TextView ipText;
    private Button startStopButton;
    /**
     * Message 0 asks for a UI refresh. Removing any other queued 0 messages first turns a burst of
     * requests into one updateUi call. Message 1 only clears pending 1 messages and does nothing
     * else.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    removeMessages(0);
                    updateUi();
                    break;
                case 1:
                    removeMessages(1);
                    break;
            }
        }
    };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mView = inflater.inflate(R.layout.link, container, false);
            return mView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Log.d(TAG, "onActivityCreated...");

            if (!isInit) {
                isInit = true;
            }

            {
                // Make sure a global context is available
                Context myContext = Globals.getContext();
                // Globals is filled only when nothing has set it yet. The application context is
                // stored because it outlives this fragment's activity. Having no context at all is
                // treated as fatal and throws.
                if (myContext == null) {
                    myContext = mView.getContext().getApplicationContext();
                    if (myContext != null) {
                        Globals.setContext(myContext);
                    } else {
                        throw new NullPointerException("Null context!?!?!?");
                    }
                }
            }

            Button setupButton = (Button) mView.findViewById(R.id.button_link_set);

            setupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = new FTPConfigureFragment();
                    startFragment(fragment, false);
                }
            });

            // The label on this button also records the server state that startOrStopFtp checks,
            // and updateUi keeps it in step with the service.
            startStopButton = (Button) mView.findViewById(R.id.button_link_connect);
            startStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startOrStopFtp();
                }
            });

            ipText = (TextView) mView.findViewById(R.id.link_ip_address);
            // Fills the label and the address at once instead of waiting for a refresh message.
            updateUi();
        }

        @SuppressWarnings("deprecation")
        public void updateUi() {

            Context context = mView.getContext();
            WifiManager wifiMgr = (WifiManager)mView.getContext()
                    .getSystemService(Context.WIFI_SERVICE);

            int wifiState = wifiMgr.getWifiState();

            Log.e(TAG, "Updating UI:true");
            if (FTPServerService.isRunning()) {
                Log.e(TAG, "updateUi: server is running:true");
                startStopButton.setText(R.string.stop_server);
                InetAddress address = FTPServerService.getWifiIp();
                if (address != null) {
                    ipText.setText("ftp://" + address.getHostAddress() + ":" + FTPServerService.getPort() + "/");
                } else {
                    Log.e(TAG, "Null address from getServerAddress():true");
                    ipText.setText(R.string.cant_get_url);
                }
            } else {
                Log.e(TAG, "updateUi: server is not running:true");
                startStopButton.setText(R.string.start_server);
                ipText.setText(R.string.no_url_yet);
                startStopButton.setText(R.string.start_server);
            }

            ProxyConnector proxyConnector = Globals.getProxyConnector();
            // Proxy state is read only when the allowNet preference is true and Globals holds a
            // connector. The preference counts as false when it is absent.
            boolean allowNet = getSettings().getBoolean("allowNet", false);
            if (allowNet && proxyConnector != null) {
                proxyConnector.getProxyState();
                @SuppressWarnings("unused")
                float remainingData = Math.abs(proxyConnector.getProxyUsage() / (1024.0f * 1024.0f * 1024.0f));
            }

            if (proxyConnector != null) {
                @SuppressWarnings("unused")
                String message = proxyConnector.getProxyMessage();
            }

            switch (wifiState) {
                case WifiManager.WIFI_STATE_ENABLED:
                    break;

                case WifiManager.WIFI_STATE_DISABLING:
                case WifiManager.WIFI_STATE_ENABLING:
                default:
            }

            // Reading the last error also clears it, so each error is shown once.
            String errString = Globals.getLastError();
            if (errString != null) {
                Toast.makeText(context, errString, Toast.LENGTH_LONG).show();
                Globals.setLastError(null);
            }
        }

        /**
         * Chooses the action from the button's current label, which updateUi set from the service
         * state. The start label starts FTPServerService, the stop label stops it, and any other
         * text is only logged. Starting needs Wi-Fi; without it, a toast says the feature is Wi-Fi
         * only and nothing starts.
         */
        protected void startOrStopFtp() {

            Context context = mView.getContext().getApplicationContext();

            Intent intent = new Intent(context, FTPServerService.class);
            String startString = getString(R.string.start_server);
            String stopString = getString(R.string.stop_server);

            String string = startStopButton.getText().toString();

            if (string.equals(startString)) {
                boolean isWifi =isWifi();
                if( !isWifi ) {
                    Toast t = Toast.makeText(context, "亲！功能仅限于wifi网络中使用呢！！", 1000);
                    t.show();
                } else {
                    // Avoids a second start if the service came up after the label was last
                    // refreshed. The storage warning is shown here but does not block the start.
                    if (!FTPServerService.isRunning()) {
                        Toast t = Toast.makeText(context, "在我的电脑的地址栏输入上述地址即可访问手机存储", 1000);
                        t.show();
                        warnIfNoExternalStorage();
                        context.startService(intent);
                    }
                }
            } else if (string.equals(stopString)) {
                // stopService needs only the component named in the Intent, so one Intent serves
                // both branches.
                context.stopService(intent);
            } else {
                Log.e(TAG, "Unrecognized start/stop text");
            }
        }

        /**
         * Only warns. When external storage is not in the mounted state (for example, removed or
         * mounted read-only), a centred long toast appears and the caller still starts the server.
         */
        private void warnIfNoExternalStorage() {
            String storageState = Environment.getExternalStorageState();
            if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
                Log.e(TAG, "Warning due to storage state " + storageState);
                Toast toast = Toast.makeText(mView.getContext(), R.string.storage_warning, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

        /**
         * A device with no Wi-Fi network type gets null info here and returns false. Otherwise the
         * result is whatever isAvailable reports.
         */
        private boolean isWifi() {
            ConnectivityManager connectMgr = (ConnectivityManager)mView.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWiFiNetworkInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if( mWiFiNetworkInfo != null ) {
                return mWiFiNetworkInfo.isAvailable();
            }
            return false;
        }

        /**
         * Uses the preferences held by FTPServerService first. When the service returns null, it
         * opens the same named preferences file from Defaults, so the settings can still be read.
         */
        SharedPreferences getSettings() {
            SharedPreferences settings = FTPServerService.getSettings();
            if (settings == null)
                settings = mView.getContext().getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode());
            return settings;
        }

        /**
         * Refreshes the screen on each Wi-Fi state change broadcast while it is registered, which
         * is from onResume until onPause.
         */
        BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context ctx, Intent intent) {
                Log.e(TAG, "Wifi status broadcast received");
                updateUi();
            }
        };

        @Override
        public void onStart() {
            super.onStart();
            // Registers with UiUpdater so that it can reach handler while the fragment is started.
            UiUpdater.registerClient(handler);
            updateUi();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onResume() {
            super.onResume();

            // If the username or password is missing, the configuration screen is opened. The
            // registrations and the refresh below still run.
            if (!requiredSettingsDefined()) {
                launchConfigureActivity();
            }
            UiUpdater.registerClient(handler);
            updateUi();
            Log.e(TAG, "Registered for wifi updates");
            // Must stay paired with unregisterReceiver in onPause, because unregistering a
            // receiver that was never registered throws IllegalArgumentException.
            mView.getContext().registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        }

        @Override
        public void onPause() {
            super.onPause();
            UiUpdater.unregisterClient(handler);
            Log.e(TAG, "Unregistered for wifi updates");
            mView.getContext().unregisterReceiver(wifiReceiver);
        }

        /**
         * Reads the settings file directly, not through getSettings. Returns true only when both
         * the username and password keys exist, so an empty string still counts as defined.
         */
        boolean requiredSettingsDefined() {
            SharedPreferences settings =
                    mView.getContext().getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode());

            String username = settings.getString("username", null);
            String password = settings.getString("password", null);

            return !(username == null || password == null);
        }

        /**
         * Always opens FTPConfigureFragment. The must_config toast appears only when credentials
         * are still missing, which is always true when onResume makes the call.
         */
        void launchConfigureActivity() {

            if (!requiredSettingsDefined()) {
                Toast toast = Toast.makeText(mView.getContext(), R.string.must_config, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            Fragment fragment = new FTPConfigureFragment();
            startFragment(fragment, false);

        }
    }
