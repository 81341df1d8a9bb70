/*
 * Hands a URL string to whichever installed app handles a view intent for it, started from the
 * given activity.
 */
package com.norlazo.animeme.utilities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UrlOpener {
    public static void openUrl(Activity activity,String url){
        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(openUrlIntent);
    }
}
