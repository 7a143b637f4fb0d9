/*
 * An IntentService that uploads a crash report, read from its intent extras, through
 * ReportUploader on the IntentService worker thread. It drops the report when no active network is
 * connected; otherwise it calls upload up to three times and stops at the first success.
 */
package com.zalletia.remotedebug;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import report.ReportUploader;

public class RemoteServer extends IntentService {
    public RemoteServer() {
        super("ECloud RemoteDebugServer");
    }

    /**
     * A null NetworkInfo, as when there is no active network, counts as unavailable.
     */
    private boolean isNetWorkAvailable(){
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(!isNetWorkAvailable()){
            return;
        }
        String apkName = intent.getStringExtra("apk_name");
        String versionCode = intent.getStringExtra("version_code");
        String packageName = intent.getStringExtra("main_package");
        String deviceMsg = intent.getStringExtra("device_msg");
        String stackTrace = intent.getStringExtra("stack_trace");
        // After three failed attempts uploadTime is 3 and the loop ends; the outcome is not
        // reported anywhere.
        int uploadTime = 0;
        boolean uploaded;
        // try the upload up to three times until it succeeds
        do {
            uploaded = ReportUploader.upload(apkName, versionCode, packageName, deviceMsg, stackTrace);
            uploadTime++;
        }while (!uploaded && uploadTime < 3);
    }
}
