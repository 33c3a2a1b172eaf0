package jp.zenvanex.omotenashi.push;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Parsing helpers shared by the notification data models.
 */
class UtilDataModelHelper {

    /**
     * The SDK's own date format, the same as the API's Event-date header.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * @return the parsed time in the default time zone, or null when the string is null or empty.
     * @throws ParseException when the string does not match the format exactly.
     */
    @Nullable
    static Calendar getCreatedAtFromString(@Nullable String createdAt) throws ParseException {
        if (TextUtils.isEmpty(createdAt)) {
            return null;
        }
        // A new formatter per call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setLenient(false);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(format.parse(createdAt));
        return calendar;
    }
}
