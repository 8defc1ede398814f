package com.tortarix.mobile.util;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Notifications that ask the user to come back to the app (posted under CONFIRM_TAG) are
 * withdrawn once an activity of the app resumes.
 */
public class ConfirmNotificationManager {
    public static final String CONFIRM_TAG = "tortarix_confirm";
    public static final int CONFIRM_ID = 1;
    static ConfirmNotificationManager _manager;

    public static synchronized ConfirmNotificationManager manager() {
        if (_manager == null) {
            _manager = new ConfirmNotificationManager();
        }
        return _manager;
    }

    public void onActivityResume(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(CONFIRM_TAG, CONFIRM_ID);
        }
    }
}
