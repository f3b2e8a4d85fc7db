/*
 * Shows a confirmation dialog on a translucent, title-less screen, asking whether to cancel the
 * download whose name and id arrive as intent extras. Choosing yes sends a cancel command with
 * that id to DownloadService. Any way the dialog closes finishes the activity, so the screen lasts
 * only as long as the dialog.
 */
package com.talmerio.rmdownload.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.talmerio.darkmode.DarkModeActivity;
import com.talmerio.rmdownload.R;
import com.talmerio.rmdownload.download.DownloadService;

public class CancelDownloadActivity extends DarkModeActivity {

    public static final String CD_DOWNLOAD_ID = "cd_download_key";
    public static final String CD_FILENAME = "cd_filename";

    private String filename;
    private int downloadId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_layout);

        filename = this.getIntent().getStringExtra(CD_FILENAME);
        // A missing id extra becomes 0, and that value is what the cancel command carries.
        downloadId = this.getIntent().getIntExtra(CD_DOWNLOAD_ID, 0);

        new AlertDialog.Builder(CancelDownloadActivity.this)
                .setTitle(getString(R.string.cancel_download_q))
                .setMessage(filename)
                .setCancelable(true)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                        intent.putExtra(DownloadService.DS_ACTION, DownloadService.ACTION_CANCEL_DOWNLOAD);
                        intent.putExtra(DownloadService.DS_DOWNLOAD_ID, downloadId);
                        // The command is started as a foreground service, and Android then
                        // requires the service to enter the foreground soon after, or it is
                        // stopped with an error.
                        ContextCompat.startForegroundService(getApplicationContext(), intent);
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    @Override
    protected boolean isTranslucent() {
        return true;
    }

}
