/*
 * Tests how BaseActivity answers order and notice broadcasts. Each action opens an alert dialog
 * with the pushed title and message, and the button pressed decides which screen starts. That
 * choice depends on the screen in front and on the isAgreed and login flags in the "em"
 * preferences. open keeps one screen in front by stopping the previous one, as on a device.
 * Broadcasts from another package, or sent while the screen is stopped, open no dialog.
 */
package com.taltanix.daijia.consumer.xmsudaclient.view;

import static com.taltanix.daijia.consumer.xmsudaclient.view.BaseActivityTest.idle;
import static com.taltanix.daijia.consumer.xmsudaclient.view.BaseActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.taltanix.daijia.consumer.xmsudaclient.R;
import com.taltanix.daijia.consumer.xmsudaclient.adapter.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushDialogTest {
    static Intent push(String action) {
        // Standard payload: orderId 42 and orderType 1 are checked by assertOrder, and serviceType
        // "zhuanche" by the cancel test.
        return new Intent(action).putExtra("title", "订单通知").putExtra("message", "司机已接单")
                .putExtra("orderId", 42L).putExtra("orderType", 1).putExtra("serviceType", "zhuanche");
    }

    /**
     * The screen now in front; each open replaces it after stopping the old one.
     */
    private ActivityController<? extends BaseActivity> shown;

    /** 打开一个界面, 前一个界面像在手机上一样停下 */
    <T extends BaseActivity> T open(Class<T> screen) {
        if (shown != null) {
            // Stopping the earlier screen matters: a stopped screen opens no dialog, so only the
            // newly opened screen reacts to the next broadcast.
            shown.pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        shown = controller;
        return controller.get();
    }

    /** 发广播, 核对弹窗的标题和内容, 点按钮, 返回随后打开的界面 */
    static Intent pushAndClick(BaseActivity screen, String action, int button) {
        // Sent from the screen's own package, which is the case the receiver acts on.
        screen.sendBroadcast(push(action));
        idle();
        // The most recent dialog is the one this broadcast opened; the support AlertDialog cast
        // gives access to its buttons.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("订单通知", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("司机已接单", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // button is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, as passed in by each test.
        dialog.getButton(button).performClick();
        idle();
        // Any button closes the dialog.
        assertFalse(dialog.isShowing());
        // Null when the click started no screen; several tests assert exactly that.
        return shadowOf(screen).getNextStartedActivity();
    }

    static void assertOrder(Class<? extends Activity> screen, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The defaults of 0 make a missing extra fail the check instead of passing by accident.
        assertEquals(42L, started.getLongExtra("orderId", 0));
        assertEquals(1, started.getIntExtra("orderType", 0));
    }

    @Test
    public void newNoticeRoutesByAgreementAndLogin() {
        BaseActivity screen = open(BaseActivity.class);
        // Without isAgreed the notice leads to AgreementActivity first, whatever the login state.
        Intent started = pushAndClick(screen, BaseActivity.NEW_NOTICE_ARRIVED, DialogInterface.BUTTON_POSITIVE);
        assertEquals(AgreementActivity.class.getName(), started.getComponent().getClassName());

        screen.getPreferencesEditor().putBoolean("isAgreed", true).commit();
        // Agreed but not logged in leads to LoginActivity.
        started = pushAndClick(screen, BaseActivity.NEW_NOTICE_ARRIVED, DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());

        screen.getPreferencesEditor().putBoolean("login", true).commit();
        started = pushAndClick(screen, BaseActivity.NEW_NOTICE_ARRIVED, DialogInterface.BUTTON_POSITIVE);
        // With both flags set, the notice screen opens and the message extra is true.
        assertEquals(MessageNotifiActionActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("message", false));
    }

    @Test
    public void activityPopupOpensNoticeScreenWithoutMessageFlag() {
        BaseActivity screen = open(BaseActivity.class);
        screen.getPreferencesEditor().putBoolean("isAgreed", true).putBoolean("login", true).commit();
        Intent started = pushAndClick(screen, BaseActivity.NEW_ACTIVITY_ARRIVED, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MessageNotifiActionActivity.class.getName(), started.getComponent().getClassName());
        // The default of true makes the check pass only when the extra is present and false,
        // marking a campaign push rather than a message.
        assertFalse(started.getBooleanExtra("message", true));
    }

    @Test
    public void orderAcceptOpensRunningOrderAnew() {
        BaseActivity screen = open(BaseActivity.class);
        assertOrder(OrderDetailRunning.class, pushAndClick(screen, BaseActivity.ORDER_ACCEPT, DialogInterface.BUTTON_POSITIVE));
        // From a screen that is not a running order, the running-order screen opens and the
        // current screen stays.
        assertFalse(screen.isFinishing());

        OrderDetailRunning running = open(OrderDetailRunning.class);
        assertOrder(OrderDetailRunning.class, pushAndClick(running, BaseActivity.ORDER_ACCEPT, DialogInterface.BUTTON_POSITIVE));
        // From a running-order screen, a fresh one opens and this one finishes, so two never
        // stack.
        assertTrue(running.isFinishing());
    }

    @Test
    public void orderArriveOpensRunningOrder() {
        BaseActivity screen = open(BaseActivity.class);
        assertOrder(OrderDetailRunning.class, pushAndClick(screen, BaseActivity.ORDER_ARRIVE, DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void orderConfirmOpensPostPaidAndClosesRunningOrder() {
        BaseActivity screen = open(BaseActivity.class);
        assertOrder(PostPaid.class, pushAndClick(screen, BaseActivity.ORDER_CONFIRM, DialogInterface.BUTTON_POSITIVE));
        // The confirm dialog cannot be dismissed by back or an outside touch; a button must be
        // chosen.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());

        OrderDetailRunning running = open(OrderDetailRunning.class);
        assertOrder(PostPaid.class, pushAndClick(running, BaseActivity.ORDER_CONFIRM, DialogInterface.BUTTON_POSITIVE));
        // Positive from a running-order screen opens PostPaid and closes the running order.
        assertTrue(running.isFinishing());
        running = open(OrderDetailRunning.class);
        // Negative starts nothing, yet the running-order screen still finishes.
        assertNull(pushAndClick(running, BaseActivity.ORDER_CONFIRM, DialogInterface.BUTTON_NEGATIVE));
        assertTrue(running.isFinishing());

        // Already on PostPaid, the confirm push starts nothing.
        assertNull(pushAndClick(open(PostPaid.class), BaseActivity.ORDER_CONFIRM, DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void orderCancelOpensOrRefreshesMyOrders() {
        BaseActivity screen = open(BaseActivity.class);
        Intent started = pushAndClick(screen, BaseActivity.ORDER_CANCEL, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MyOrderActivity.class.getName(), started.getComponent().getClassName());
        // serviceType travels from the push to the order list unchanged.
        assertEquals("zhuanche", started.getStringExtra("serviceType"));

        OrderDetailRunning running = open(OrderDetailRunning.class);
        pushAndClick(running, BaseActivity.ORDER_CANCEL, DialogInterface.BUTTON_POSITIVE);
        // A cancel shown on a running-order screen finishes that screen.
        assertTrue(running.isFinishing());

        MyOrderActivity orders = open(MyOrderActivity.class);
        // On the order list nothing starts; the screen refreshes itself instead.
        assertNull(pushAndClick(orders, BaseActivity.ORDER_CANCEL, DialogInterface.BUTTON_POSITIVE));
        idle();
        // After idle, recreate has built a new MyOrderActivity, now on top of AppManager's stack
        // in place of the old instance.
        Activity reloaded = AppManager.getAppManager().currentActivity();
        assertTrue(reloaded instanceof MyOrderActivity);
        assertNotSame(orders, reloaded);
    }

    @Test
    public void orderFinishedOpensReviewUnlessPayingOrReviewing() {
        BaseActivity screen = open(BaseActivity.class);
        assertOrder(OrderDetailReview.class, pushAndClick(screen, BaseActivity.ORDER_FINISHED, DialogInterface.BUTTON_POSITIVE));
        // While paying or reviewing, a finished-order push starts nothing.
        assertNull(pushAndClick(open(PostPaid.class), BaseActivity.ORDER_FINISHED, DialogInterface.BUTTON_POSITIVE));
        assertNull(pushAndClick(open(OrderDetailReview.class), BaseActivity.ORDER_FINISHED, DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void otherAppOrStoppedScreenOpensNoDialog() throws Exception {
        ActivityController<BaseActivity> controller = launch();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(controller.get().getPackageManager()).installPackage(other);
        // A context for another installed package; broadcasts sent through it come from that
        // package.
        Context otherApp = controller.get().createPackageContext(other.packageName, 0);
        String[] actions = {BaseActivity.NEW_NOTICE_ARRIVED, BaseActivity.NEW_ACTIVITY_ARRIVED, BaseActivity.ORDER_ACCEPT,
                BaseActivity.ORDER_ARRIVE, BaseActivity.ORDER_CONFIRM, BaseActivity.ORDER_CANCEL, BaseActivity.ORDER_FINISHED};
        for (String action : actions) {
            otherApp.sendBroadcast(push(action));
        }
        idle();
        // None of the seven actions from the other package opened a dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // Once the screen is stopped, even its own package's broadcasts must open no dialog.
        controller.pause().stop();
        for (String action : actions) {
            controller.get().sendBroadcast(push(action));
        }
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
