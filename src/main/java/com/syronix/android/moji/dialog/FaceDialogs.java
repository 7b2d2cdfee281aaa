/*
 * Shows the app update dialog and runs the update the user picks. The flags decide the button
 * texts, whether the dialog can be cancelled, and whether leaving or finishing ends the process.
 * Pressing update either installs an already downloaded apk or, if the network is available,
 * switches the dialog to a progress view and starts a download through ApkUpdater. Download
 * progress and results arrive on a listener that updates the bar and closes the dialog, and
 * dismissing the dialog detaches that listener. Preferences record the auto-update choice and the
 * time an update was put off.
 */
package com.syronix.android.moji.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.R;
import com.syronix.android.moji.cache.AppUpdateUtils;
import com.syronix.android.moji.image.NetworkUtils;
import com.bralefen.camera.model.FaceItemBean;

/**
 * App update dialog. Flag bits: 2 forces the update, 4 installs an already downloaded apk,
 * 8 marks a function update.
 */
public class FaceDialogs {

    public static void showUpdateDialog(final Activity activity, final int flags,
                             FaceItemBean faceData) {
        // Does nothing when the activity is finishing or there is no update data.
        if (activity.isFinishing() || faceData == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        final View contentView = inflater.inflate(
                R.layout.update_dialog, null);

        setupViews(activity, contentView, flags);

        final Dialog dialog = new Dialog(activity, R.style.dialog_style);
        dialog.setContentView(contentView);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
        Resources resources = activity.getResources();
        int margin = resources.getDimensionPixelOffset(R.dimen.share_dialog_margin);
        // The width is the screen width minus the margin on both sides; for example, a 1080 px
        // screen with a 48 px margin gives 984 px.
        layoutParams.width = resources.getDisplayMetrics().widthPixels - margin * 2;
        layoutParams.bottomMargin = margin;
        contentView.setLayoutParams(layoutParams);

        TextView mExitBtn = contentView.findViewById(R.id.update_cancle);
        mExitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On a forced update (bit 2), cancelling ends the process instead of closing the
                // dialog.
                if ((flags & 2) == 2) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else {
                    // Otherwise the time the update was put off is saved in the cache preferences
                    // before closing.
                    PrefsManager.getInstance(activity).putLong("last_abort_update_time",
                            System.currentTimeMillis(), PrefsManager.PrefsType.CACHE);
                    dialog.dismiss();
                }
            }
        });

        TextView update = contentView.findViewById(R.id.update_sure);
        update.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Bit 4 means the apk is already downloaded, so it is installed directly and the
                // network check is skipped. With flags 6 the install is started and then the
                // process ends.
                if ((flags & 4) == 4) {

                    AppUpdateUtils.installDownloadedApk(activity);
                    dialog.dismiss();
                    if ((flags & 2) == 2) {
                        android.os.Process.killProcess(android.os.Process.myPid());// KILL现在程序
                    }
                    return;
                }


                // A download needs network; without it a toast is shown and the dialog closes.
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    String string = activity.getString(R.string.network_error);
                    Toast.makeText(activity, string, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    return;
                }

                startDownload(dialog, activity, contentView, faceData, flags);
            }
        });

        // A forced update cannot be dismissed with back or an outside touch, so the only exits are
        // the two buttons.
        if ((flags & 2) == 2) {
            dialog.setCancelable(false);
        }

        dialog.show();
    }

    /**
     * Binds the auto-update checkbox to the setting preference, defaulting to unchecked, and
     * writes each change straight back.
     */
    private static void setupViews(final Activity activity, View parent, int flags) {

        boolean defValue = false;
        boolean isAuto = PrefsManager.getInstance(activity).getBooleanOrDefault("auto_update",
                defValue, PrefsManager.PrefsType.SETTING);

        CheckBox auto_update = parent.findViewById(R.id.auto_update);
        auto_update.setChecked(isAuto);

        auto_update.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsManager.getInstance(activity).putBoolean("auto_update", isChecked, PrefsManager.PrefsType.SETTING);
            }
        });


        TextView mExitBtn = parent.findViewById(R.id.update_cancle);
        // Matches flags exactly, not bit by bit, so combined values such as 6 leave the layout's
        // default texts. Only 8 also replaces the titles with the function-update ones.
        switch (flags) {
            case 2:
                mExitBtn.setText(activity.getResources().getString(R.string.exit_app));
                break;
            case 1:
                mExitBtn.setText(activity.getResources().getString(R.string.update_later));
                break;
            case 8:
                mExitBtn.setText(activity.getResources().getString(R.string.update_later));
                TextView top_title = parent.findViewById(R.id.update_top_title);
                TextView update_title = parent.findViewById(R.id.update_title);
                top_title.setText(R.string.version_func_update_title);
                update_title.setText(R.string.version_func_update);
                break;
            default:
                break;
        }
    }


    private static void startDownload(final Dialog dialog, final Activity activity,
                                      final View parent, FaceItemBean faceData, final int flags) {
        // Replaces the update text with the progress panel and starts it at 0%.
        parent.findViewById(R.id.update_content).setVisibility(View.GONE);
        parent.findViewById(R.id.progress_content).setVisibility(View.VISIBLE);

        ImageView icon = parent.findViewById(R.id.update_icon);
        Drawable drawable = activity.getDrawable(R.drawable.dialog_download);
        icon.setImageDrawable(drawable);


        final ProgressBar progressBar = parent.findViewById(R.id.progress);
        progressBar.setProgress(0);
        final TextView progressText = parent.findViewById(R.id.progress_text);
        progressText.setText("0%");

        final ApkUpdater updater = ApkUpdater.getInstance(activity);
        // The listener is set before startUpdate so progress from the start reaches this dialog's
        // views.
        updater.setListener(new ApkUpdater.DownloadListener() {

            @Override
            public void onNoNetwork() {

            }

            @Override
            public void onFailed() {
                // On failure the dialog just closes; a forced update does not end the process
                // here.
                dialog.dismiss();
            }

            @Override
            public void onComplete() {
                // After completion a forced update ends the process, as in the install path.
                dialog.dismiss();
                if ((flags & 2) == 2) {
                    android.os.Process.killProcess(android.os.Process.myPid());// KILL现在程序
                }
            }

            @Override
            public void onTotalSize(long size) {
            }

            @Override
            public void onProgress(int progress) {
                // Each value is written both to the bar and to a percent label.
                progressBar.setProgress(progress);
                progressText.setText(progress + "%");
            }
        });

        updater.startUpdate(faceData);

        // Clearing the listener on any dismissal stops later callbacks from touching this dialog's
        // views.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                updater.setListener(null);
            }
        });
    }
}
