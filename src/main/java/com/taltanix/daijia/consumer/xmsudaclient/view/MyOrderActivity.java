/*
 * Screen that can reload itself: onRefresh calls recreate, which destroys this instance and builds
 * a new one.
 */
package com.taltanix.daijia.consumer.xmsudaclient.view;

public class MyOrderActivity extends BaseActivity {
    /** 重新加载本界面 */
    public void onRefresh() {
        recreate();
    }
}
