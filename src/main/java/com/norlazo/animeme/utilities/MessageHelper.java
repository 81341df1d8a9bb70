/*
 * Shows short and long toasts and a plain one-button dialog, rewriting some raw error texts into
 * friendlier ones first.
 */
package com.norlazo.animeme.utilities;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

public class MessageHelper {
    public static void showToast(Context context,String message) {
        try {
            // Matching is case-insensitive and by substring. A host-resolution failure becomes a
            // connection hint, and a message containing either marker in the next branch becomes a
            // busy-server notice. Any other text is shown unchanged.
            if (message.toLowerCase().contains("unable to resolve host"))
                message = "Please check your internet connection";
            else if (message.toLowerCase().contains("backendless")||message.toLowerCase().contains("203.0.113.10"))
                message = "Server is currently busy, Please try again later";
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            Log.v("Unexpected Error","Unexpected Error");
        }
    }
    /**
     * Same rewriting as showToast, shown for the long duration.
     */
    public static void showLongToast(Context context,String message) {
        try {
            if (message.toLowerCase().contains("unable to resolve host"))
                message = "Please check your internet connection";
            else if (message.toLowerCase().contains("backendless")||message.toLowerCase().contains("203.0.113.10"))
                message = "Server is currently busy, Please try again later";
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }catch (Exception e){
            Log.v("Unexpected Error","Unexpected Error");
        }
    }

    public static void showNormalDialog(Activity activity,String title,String message) {
        new MaterialDialog.Builder(activity)
                .title(title)
                .content(message)
                .positiveText("Ok")
                .show();
    }
}
