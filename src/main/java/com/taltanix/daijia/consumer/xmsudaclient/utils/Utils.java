/*
 * Reports the class name of the activity on top of the AppManager stack, for comparing against
 * known screen classes.
 */
package com.taltanix.daijia.consumer.xmsudaclient.utils;

import android.app.Activity;
import android.content.Context;

import com.taltanix.daijia.consumer.xmsudaclient.adapter.AppManager;

public class Utils {
    /** 栈顶界面的类名, 没有时为空串 */
    public static String getCurrentActivityName(Context context) {
        Activity activity = AppManager.getAppManager().currentActivity();
        // Gives the full class name, for example one ending in ".view.PostPaid", and the empty
        // string, never null, when no activity is registered.
        return activity == null ? "" : activity.getClass().getName();
    }
}
