package net.welnebex.android.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.supersonicads.sdk.android.R;

import java.io.File;

import net.welnebex.android.Constants;

/**
 * Opens an email chooser with the crash report stored on external storage
 * attached.
 */
public class SendCrashLog extends AsyncTask<String, String, String> {

    Context mContext;

    public SendCrashLog (Context con){
        mContext = con;
    }
    @SuppressLint("SdCardPath")
	@Override
    protected String doInBackground(String... params) {
        PackageInfo pinfo = null;
        try {
            pinfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // Recipient address
        String to[] = { "crash-reports@mail.example" };
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        // The subject of the email
        emailIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                mContext.getResources().getString(R.string.app_name) + " Android "
                        + pinfo.versionName + " Crash Log");
        // The content of the email
        emailIntent.putExtra(
                Intent.EXTRA_TEXT,
                mContext.getResources().getString(R.string.app_name) + " Android crash report.");
        Uri r = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                "welnebex-stacktrace.txt"));
        emailIntent.putExtra(Intent.EXTRA_STREAM, r);
        // Send it off to the Activity-Chooser
        mContext.startActivity(Intent.createChooser(emailIntent, ""));
        Constants.isSendreport = true;
        return null;
    }
}
