/*
 * Returns the current date as yyyy-MM-dd text in the default time zone.
 */
package com.norlazo.animeme.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateHelper {
    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
