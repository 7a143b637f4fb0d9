/*
 * Joins a Wi-Fi network described by a BSSID, a key and a name, and reports the outcome through
 * toasts, a progress dialog and an optional listener. connect builds a WifiConfiguration for an
 * open, WEP or WPA-PSK network, adds and enables it through WifiManager, then registers a receiver
 * and sets connecting, unless a WPA key is too short. The receiver ends the attempt either on a
 * supplicant error, by removing the added network, or once Wi-Fi is connected to the requested
 * BSSID, after which the listener is called. Both outcomes unregister the receiver and dismiss the
 * dialog.
 */
package com.zalletia.belnenex;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.belnenex.client.pdp.R;

import java.util.ArrayList;

/**
 * 连接wifi
 */
public class WifiConnector
{
    private Context context;

    private WifiManager wifiManager;

    private IntentFilter intentFilter;

    /**
     * The configuration of the latest connect call; the receiver re-enables it and compares its
     * BSSID with the connected one.
     */
    WifiConfiguration config;

    /**
     * Id of the most recently added configuration; it is what a supplicant error removes.
     */
    private int networkId;

    private String connectedMessage;

    private String key = "";

    /**
     * Network name as passed in, unquoted, used in the failure toast.
     */
    private String ssid;

    /**
     * True from registering the receiver until success, a supplicant error or a cancelled wait.
     * While it is false, broadcasts are ignored and the receiver is not unregistered a second time.
     */
    private boolean connecting;

    private ProgressDialog progressDialog;

    private ConnectListener listener;

    public interface ConnectListener
    {
        public boolean onConnected();
    }
    
    public void setListener(ConnectListener listener)
    {
        this.listener = listener;
    }
    
    void showProgress()
    {
        // The dialog is optional; with none given, showing and dismissing do nothing.
        if (progressDialog != null && !progressDialog.isShowing())
        {
            progressDialog.show();
        }
    }

    void dismissProgress()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();

            Log.e("devuser", "dissmiss the progress");
        }
    }

    /**
     * Scans from the last character and stops at the first non-hex digit; an empty string passes,
     * "0a1B" is hex and "0g" is not.
     */
    private static boolean isHexString(String value)
    {
        int i = -1 + value.length();
        while (i >= 0)
        {
            char c = value.charAt(i);
            if (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'F'))
                    || ((c >= 'a') && (c <= 'f')))
            {
                i--;
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidWepKey(String value)
    {
        int length = value.length();
        // Only 10, 26 or 58 hex digits count as a raw WEP key; any other text is quoted by connect
        // and used as an ASCII key.
        if ((length != 10) && (length != 26) && (length != 58))
        {
            return false;
        }
        else
        {
            return isHexString(value);
        }
    }

    public WifiConnector(Context context,
            ProgressDialog progressDialog)
    {
        this.context = context;
        this.progressDialog = progressDialog;
        this.connectedMessage = context.getResources().getString(
                R.string.wificonnected);
        this.connecting = false;
        if (progressDialog != null)
        {
            // Cancelling the wait ends the attempt.
            progressDialog.setOnCancelListener(dialog -> {
                if (connecting)
                {
                    context.unregisterReceiver(connectionReceiver);
                    connecting = false;
                }
            });
        }
        // The filter covers supplicant state and connection changes, Wi-Fi state changes and
        // connectivity changes; only the supplicant state action has its own branch in the
        // receiver.
        this.wifiManager = ((WifiManager) context
                .getSystemService(Context.WIFI_SERVICE));
        this.intentFilter = new IntentFilter();
        this.intentFilter
                .addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        this.intentFilter
                .addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        this.intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        this.intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    // 连接到指定的wifi
    public void connectToNetwork(WifiConfiguration config)
    {
        // A null config is ignored. The id from addNetwork is written back into config and kept in
        // networkId, which a failure removes. Passing true to enableNetwork asks to connect to this
        // network in preference to the other configured ones.
        if (config != null)
        {
            config.networkId = wifiManager.addNetwork(config);
            networkId = config.networkId;
            wifiManager.enableNetwork(config.networkId, true);
        }
    }

    /**
     * One receiver instance, registered by connect and unregistered on a supplicant error, on
     * success or on cancelling the dialog while an attempt is active.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context receiverContext, Intent intent)
        {
            String action = intent.getAction();
            if (intent.getAction()
                    .equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
            {
                // Supplicant state changes without an error, or arriving when no attempt is
                // active, are ignored and leave the dialog as it is.
                if ((!intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR))
                        || !connecting)
                {
                    return;
                }
                String message = context.getString(R.string.wifidisconnected3) + " " + ssid;
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                // Removes the configuration added for this attempt.
                wifiManager.removeNetwork(networkId);
                context.unregisterReceiver(connectionReceiver);
                connecting = false;
            }
            else
            {
                intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                ConnectivityManager cm = (ConnectivityManager) receiverContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                NetworkInfo.State wifiState = networkInfo.getState();

                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                // If the supplicant connection changes while Wi-Fi is not connected, the
                // configuration is added and enabled again; each such call gets a new id that
                // replaces networkId.
                if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
                        && (wifiState != NetworkInfo.State.CONNECTED))
                {
                    connectToNetwork(config);
                }

                // Success needs all of: Wi-Fi connected, an attempt active, and the connected
                // BSSID equal to the requested one; any other event returns and keeps waiting.
                if ((wifiState != NetworkInfo.State.CONNECTED)
                        || (!connecting)
                        || (wifiInfo.getBSSID() == null)
                        || (!wifiInfo.getBSSID().equals(config.BSSID)))
                {
                    return;
                }

                // The connected message is shown only when an SSID is reported.
                if (wifiInfo.getSSID() != null)
                {
                    String message = connectedMessage
                            + wifiInfo.getSSID();

                    Toast.makeText(context, message, Toast.LENGTH_SHORT)
                            .show();
                }

                context.unregisterReceiver(connectionReceiver);

                connecting = false;

                // The listener's boolean result is not used.
                if(listener != null)
                    listener.onConnected();

            }

            // Reached only after a supplicant error or a successful match; the early returns skip
            // it.
            dismissProgress();

        }

    };

    /**
     * params must hold at least three entries: index 0 the BSSID, 1 the key and 2 the network
     * name. open takes precedence over useWep; with neither set, the key is used as a WPA
     * pre-shared passphrase.
     */
    public void connect(ArrayList<String> params, boolean open, boolean useWep)
    {
        String bssid = params.get(0);
        this.key = params.get(1);
        String networkName = params.get(2);
        this.ssid = networkName;
        if (open)
        {
            
            this.config = new WifiConfiguration();
            
            // The SSID is wrapped in double quotes, the form WifiConfiguration uses for a
            // plain-text name.
            this.config.SSID = "\"" + networkName + "\"";
            
            this.config.BSSID = bssid;
            
            this.config.status = WifiConfiguration.Status.ENABLED;
            
            this.config.priority = 1;
            
            this.config.allowedKeyManagement
                    .set(WifiConfiguration.KeyMgmt.NONE);
            
            this.config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            
            this.config.allowedAuthAlgorithms
                    .set(WifiConfiguration.AuthAlgorithm.OPEN);
            
            this.config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            
            // For open networks the dialog is shown before the network is added; the secured path
            // shows it after registering.
            showProgress();
            
            this.networkId = this.wifiManager.addNetwork(this.config);
            
            this.wifiManager.enableNetwork(this.networkId, true);
            
            this.context.registerReceiver(this.connectionReceiver, this.intentFilter);
            
            this.connecting = true;
            
        }
        else
        {
            
            config = new WifiConfiguration();
            
            config.SSID = "\"" + networkName + "\"";
            
            config.BSSID = bssid;
            
            if (useWep)
            {
                
                if (WifiConnector.isValidWepKey(this.key))
                {
                    
                    // Example: a 10-digit hex key such as 0123456789 is stored as is, while a key
                    // like abcde is quoted and stored as ASCII text.
                    Log.d("xxx", "HEX = True!");
                    
                    this.config.wepKeys[0] = this.key;
                    
                }
                else
                {
                    
                    Log.d("xxx", "HEX = False!");
                    
                    this.config.wepKeys[0] = "\"" + this.key + "\"";
                    
                }
                
                // Key slot 0 is the one filled above.
                this.config.wepTxKeyIndex = 0;
                
                this.config.allowedKeyManagement
                        .set(WifiConfiguration.KeyMgmt.NONE);
                
                this.config.allowedKeyManagement
                        .set(WifiConfiguration.KeyMgmt.NONE);
                
                this.config.allowedGroupCiphers
                        .set(WifiConfiguration.GroupCipher.WEP40);
                
                this.config.allowedGroupCiphers
                        .set(WifiConfiguration.GroupCipher.WEP104);
                
                this.config.allowedAuthAlgorithms
                        .set(WifiConfiguration.AuthAlgorithm.OPEN);
                
                this.config.allowedAuthAlgorithms
                        .set(WifiConfiguration.AuthAlgorithm.SHARED);
                
                this.config.priority = 1;
                
            }
            else
            {
                
                // The test reduces to a non-null key of at least 8 characters; a 7-character key
                // shows the failure toast and returns before any network is added or receiver
                // registered.
                if (((this.key == null) || (this.key.length() >= 8))
                        && (this.key != null))
                {
                    
                    // The quotes mark the key as a passphrase rather than a raw hex key.
                    this.config.preSharedKey = ("\"" + this.key + "\"");
                    
                }
                else
                {
                    
                    Toast.makeText(
                            this.context,
                            this.context.getResources().getString(
                                    R.string.wifidisconnected3),
                            Toast.LENGTH_SHORT).show();
                    
                    return;
                    
                }
                
            }
            
            // connectToNetwork writes the new id into config and networkId before the receiver is
            // registered.
            connectToNetwork(this.config);
            this.context.registerReceiver(this.connectionReceiver,
                    this.intentFilter);
            this.connecting = true;
            showProgress();
            
        }
        
    }
}
