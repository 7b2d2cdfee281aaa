/*
 * Builds bottom-anchored dialogs and hands files to the system share chooser. createBottomDialog
 * sizes a given view to the screen width minus a margin on each side, pins it to the bottom and
 * sets its window animation. The five-argument share forwards to the seven-argument one, which
 * sends the file URI through ACTION_SEND. The six-argument overload does nothing.
 */
package com.syronix.android.moji.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.syronix.android.common.R;

public class ShareDialogs {

    public static Dialog createBottomDialog(Activity activity, View dialogView) {
        Dialog bottomDialog = new Dialog(activity, R.style.dialog_style);
        bottomDialog.setContentView(dialogView);

        // The cast requires the view's params, after setContentView, to be margin params.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) dialogView.getLayoutParams();
        Resources resources = activity.getResources();
        int marginHorizontal = resources.getDimensionPixelOffset(R.dimen.share_dialog_margin);
        // For example, a 1080 px screen with a 16 px margin gives a dialog 1048 px wide.
        int dialogWidth = resources.getDisplayMetrics().widthPixels - marginHorizontal * 2;
        lp.width = dialogWidth;
        // The bottom gap equals the side margins, so the dialog sits evenly inset.
        lp.bottomMargin = marginHorizontal;
        dialogView.setLayoutParams(lp);

        bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
        bottomDialog.getWindow().setWindowAnimations(R.style.dialog_animation);
        return bottomDialog;
    }

    public static void share(Activity activity, String platform, Uri fileUri, String filePath, final ShareContent content) {
        // Passes null for the class and the dismiss listener.
        share(activity, platform, fileUri, filePath, null, content, null);
    }

    /**
     * This overload is empty, so calling it does nothing.
     */
    public static void share(Activity activity, String platform, Uri fileUri, String filePath,
                              Class clazz, final ShareContent content) {
    }

    /**
     * Offers the saved file to the phone's share targets; platform is the file's MIME type, as
     * the review pages pass it.
     */
    public static void share(Activity activity, String platform, Uri fileUri, String filePath,
                              Class clazz, final ShareContent content, final DialogInterface.OnDismissListener listener) {
        // platform is used directly as the MIME type. filePath, clazz, content and listener play
        // no part in the intent.
        Intent send = new Intent(Intent.ACTION_SEND).setType(platform).putExtra(Intent.EXTRA_STREAM, fileUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null title leaves the chooser with its default heading.
        activity.startActivity(Intent.createChooser(send, null));
    }
}
