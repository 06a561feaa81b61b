/*
 * Base activity that app screens extend. It registers itself with AppManager and sets up a
 * CrashHandler on creation. While visible, from onStart to onStop, it listens for seven
 * permission-guarded push broadcasts. Each broadcast becomes a dialog whose confirm button routes
 * the user to the agreement, login, message, running-order, payment, review or order-list screen.
 * The four order-progress receivers share one alertDialog field, so a newer order dialog replaces
 * the older one. It also provides a reusable progress HUD, toast and snackbar helpers, a private
 * preferences file, and a runtime-permission helper that runs a callback, shows a rationale,
 * requests permissions or sends the user to app settings.
 */
package com.taltanix.daijia.consumer.xmsudaclient.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.taltanix.daijia.consumer.xmsudaclient.R;
import com.taltanix.daijia.consumer.xmsudaclient.adapter.AppManager;
import com.taltanix.daijia.consumer.xmsudaclient.app.Api;
import com.taltanix.daijia.consumer.xmsudaclient.app.App;
import com.taltanix.daijia.consumer.xmsudaclient.app.Application;
import com.taltanix.daijia.consumer.xmsudaclient.data.ShenBuOrder;
import com.github.mrengineer13.snackbar.SnackBar;
import com.taltanix.daijia.consumer.xmsudaclient.utils.CrashHandler;
import com.taltanix.daijia.consumer.xmsudaclient.utils.ToastUtil;
import com.taltanix.daijia.consumer.xmsudaclient.utils.Utils;
import com.taltanix.daijia.consumer.xmsudaclient.viewInterface.BaseViewInterface;
import com.taltanix.daijia.consumer.xmsudaclient.widget.ProgressHUD;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * Implements BaseViewInterface so callers can drive the loading HUD, toasts and finishing through
 * this activity. Implements SnackBar.OnMessageClickListener so a tap on a snackbar built by
 * snackBarShow dismisses it.
 */
public class BaseActivity extends FragmentActivity implements BaseViewInterface, SnackBar.OnMessageClickListener{
    String message = "";
    /**
     * Holds only the most recent snackbar, which each snackBarShow call replaces, so
     * onMessageClick can clear the one on screen.
     */
    SnackBar snackBar;
    //新通知广播
    public final static String NEW_NOTICE_ARRIVED = "com.taltanix.daijia.consumer.xmsudaclient.view.activity.NEW_NOTICE_ARRIVED";
    /**
     * Each receiver field keeps the exact instance registered in onStart, because onStop must pass
     * the same object to unregisterReceiver.
     */
    protected NewNoticeBroadcastReceiver newNoticeReceiver;
    //新活动弹窗广播
    public static final String NEW_ACTIVITY_ARRIVED = "com.taltanix.daijia.consumer.xmsudaclient.view.activity.NEW_ACTIVITY_ARRIVED";
    protected NewActivityBroadcastReceiver newActivityReceiver;
    //抢单成功广播
    public static final String ORDER_ACCEPT = "com.taltanix.daijia.consumer.xmsudaclient.view.activity.ORDER_ACCEPT";
    protected OrderAcceptBroadcastReceiver orderAcceptReceiver;
    //订单到达目标点广播
    public static final String ORDER_ARRIVE = "com.taltanix.daijia.consumer.xmsudaclient.view.activity.ORDER_ARRIVE";
    protected OrderArriveBroadcastReceiver orderArriveReceiver;
    //订单确认结束广播
    public static final String ORDER_CONFIRM = "com.taltanix.daijia.consumer.xmsudaclient.view.activity.ORDER_CONFIRM";
    protected OrderConfirmBroadcastReceiver orderConfirmBroadcastReceiver;
    //订单取消广播
    public static final String ORDER_CANCEL = "com.taltanix.daijia.consumer.xmsudaclient.view.activity.ORDER_CANCEL";
    protected OrderCancelBroadcastReceiver orderCancelBroadcastReceiver;
    //订单支付完成广播
    public static final String ORDER_FINISHED = "com.taltanix.daijia.consumer.xmsudaclient.view.activity.ORDER_FINISHED";
    protected OrderPayCompleteReceiver orderPayCompleteReceiver;
    //以上广播只收持有此权限(同签名应用)者发来的
    public static final String PUSH_PERMISSION = "com.taltanix.daijia.consumer.xmsudaclient.permission.PUSH";
    /**
     * Shared by the accept, arrive, confirm and pay-complete receivers. Each dismisses the
     * previous dialog before storing its own, so at most one of those order dialogs stays open.
     * The cancel dialog is never stored here, so later order dialogs do not close it.
     */
    AlertDialog alertDialog;

    /**
     * Filled only by findOne's success callback, with the parsed order and the type it was
     * requested as.
     */
    private ShenBuOrder mOrder;
    /**
     * Stays null until onCreate, which stores the application context cast to Application.
     */
    protected Application mApp;

    /**
     * Builds and shows a 2000 ms snackbar with the default style and this activity as click
     * listener, then keeps it in snackBar for onMessageClick.
     */
    public void snackBarShow(String message){
        snackBar  = new SnackBar.Builder(this)
                .withOnClickListener(this)
                .withMessage(message)
                .withStyle(SnackBar.Style.DEFAULT)
                .withBackgroundColorId(R.color.sb__snack_bkgnd)
                .withDuration((short) 2000)
                .show();
    }


    @TargetApi(21)
    protected  void setStateBar(){
        // On API 21 and above the status bar becomes translucent, and the first child of the
        // content frame is set to fit system windows so its content is padded below the bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            //设置状态栏半透明
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup mContentView = findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            // The first child exists only after setContentView. If this runs earlier, only the
            // translucent flag is applied and no padding is set.
            if (mChildView != null) {
                //注意不是设置 ContentView 的 FitsSystemWindows, 而是设置 ContentView 的第一个子 View . 使其不为系统 View 预留空间
                ViewCompat.setFitsSystemWindows(mChildView, true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeActivity in onDestroy, so AppManager's list holds this activity for
        // its whole lifetime.
        AppManager.getAppManager().addActivity(this);
        mApp = (Application) Application.getContext();
        // mApp must be assigned on the line before, because it is handed to the CrashHandler here.
        new CrashHandler(mApp);
    }

    @Override
    protected void onStart() {
        // A fresh receiver for each action is registered on every onStart. Only senders holding
        // PUSH_PERMISSION reach it. The null scheduler delivers onReceive on the main thread,
        // which is why the receivers can build dialogs directly.
        super.onStart();
        //新通知
        newNoticeReceiver = new NewNoticeBroadcastReceiver();
        IntentFilter newNoticeFilter = new IntentFilter(BaseActivity.NEW_NOTICE_ARRIVED);
        registerReceiver(newNoticeReceiver, newNoticeFilter, PUSH_PERMISSION, null);

        //弹窗
        newActivityReceiver = new NewActivityBroadcastReceiver();
        IntentFilter newActivityFilter = new IntentFilter(BaseActivity.NEW_ACTIVITY_ARRIVED);
        registerReceiver(newActivityReceiver, newActivityFilter, PUSH_PERMISSION, null);

        //抢单成功
        orderAcceptReceiver = new OrderAcceptBroadcastReceiver();
        IntentFilter orderAcceptFilter = new IntentFilter(BaseActivity.ORDER_ACCEPT);
        registerReceiver(orderAcceptReceiver, orderAcceptFilter, PUSH_PERMISSION, null);

        //司机到达
        orderArriveReceiver = new OrderArriveBroadcastReceiver();
        IntentFilter orderArriveFilter = new IntentFilter(BaseActivity.ORDER_ARRIVE);
        registerReceiver(orderArriveReceiver, orderArriveFilter, PUSH_PERMISSION, null);

        //订单确认结束
        orderConfirmBroadcastReceiver = new OrderConfirmBroadcastReceiver();
        IntentFilter orderConfirmFilter = new IntentFilter(BaseActivity.ORDER_CONFIRM);
        registerReceiver(orderConfirmBroadcastReceiver, orderConfirmFilter, PUSH_PERMISSION, null);

        //订单取消
        orderCancelBroadcastReceiver = new OrderCancelBroadcastReceiver();
        IntentFilter orderCancelFilter = new IntentFilter(BaseActivity.ORDER_CANCEL);
        registerReceiver(orderCancelBroadcastReceiver, orderCancelFilter, PUSH_PERMISSION, null);

        //支付完成
        orderPayCompleteReceiver = new OrderPayCompleteReceiver();
        IntentFilter orderPayFilter = new IntentFilter(BaseActivity.ORDER_FINISHED);
        registerReceiver(orderPayCompleteReceiver, orderPayFilter, PUSH_PERMISSION, null);
    }



    /**
     * Maps the order category to a lookup endpoint: 0 chauffeur, 1 private car, 2 freight, 3
     * errand. Type 2 uses a by-order-id path unlike the findOne path of the others. Any other type
     * sends no request and leaves mOrder unchanged.
     */
    private void findOnOrder(long orderID, int type) {
        // 0:代驾1:专车2：货运3:跑腿
        if (type == 0) {
            String url = "http://api.service.example/api/daijia/findOne?";
            findOne(url, orderID, type);
        } else if (type == 1) {
            String url = "http://api.service.example/api/zhuanche/findOne?";
            findOne(url, orderID, type);
        } else if (type == 2) {
            String url = "http://api.service.example/api/freight/findByOrderId?";
            findOne(url, orderID, type);
        }else if (type == 3){
            String url = "http://api.service.example/api/errand/v2/orders/findOne?";
            findOne(url,orderID, type);
        }
    }

    private void findOne(String urlHost, long orderId, final int type) {
        // The HUD goes up before the request starts. The callbacks below never call hideLoading.
        showLoading(this);
        Api.getInstance().findOne(urlHost, orderId, new Api.ApiCallbackJson1() {
            @Override
            public void doSuccess(JsonElement data) {
                Gson gson = new Gson();
                mOrder = gson.fromJson(data, ShenBuOrder.class);
                // The type comes from the caller rather than the response, so mOrder records the
                // category it was fetched as. For example, findOnOrder(42, 1) leaves mOrder with
                // type 1.
                mOrder.setType(type);
            }
            @Override
            public void doError(String message) {
                // Builds a message with what 15 that carries the server's error text as obj.
                Message msg = new Message();
                msg.what = 15;
                msg.obj = message;
            }

            @Override
            public void connErr() {
                Message msg = new Message();
                msg.what = 15;
                // Unlike doError, this uses the conn_error string resource instead of text from
                // the server.
                msg.obj = getResources().getString(R.string.conn_error);
            }
        });
    }


    public SharedPreferences getMyPreferences()
    {
        // All preference helpers use the same private "em" file. The receivers read its "login"
        // and "isAgreed" flags to decide where to route the user.
        return getSharedPreferences("em", MODE_PRIVATE);
    }

    /**
     * A new editor is returned on every call, and nothing here commits it, hence the lint
     * suppression. Callers must call apply or commit themselves.
     */
    @SuppressLint("CommitPrefEdits")
    public SharedPreferences.Editor getPreferencesEditor()
    {
        return getMyPreferences().edit();
    }

    /**
     * Created lazily on the first showLoading and then reused, so repeated calls never stack HUDs.
     */
    ProgressHUD dialog;
    @Override
    public void showLoading(Context context) {
        // Skipped while finishing, so no HUD is shown on a window that is going away. The context
        // argument matters only on the first call, when the HUD is created with the please_wait
        // text; later calls just reshow the hidden HUD.
        if (!this.isFinishing()) {
            if (dialog == null) {
                dialog = ProgressHUD.show(context, getResources().getString(R.string.please_wait), false, true, null);
            } else if (!dialog.isShowing()) {
                dialog.show();
            }
        }

    }

    @Override
    public void hideLoading(Context context) {
        // Does nothing before the first showLoading. It also skips the dismiss once the activity
        // is finishing.
        if (dialog != null) {
            if (dialog.isShowing() && !this.isFinishing()) {
                dialog.dismiss();
            }
        }

    }

    @Override
    public void showMessage(Context context, String msg) {
        ToastUtil.showMessage(context, msg);
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void onMessageClick(Parcelable token) {
        // The token is ignored; any click clears and hides the last snackbar shown.
        if(snackBar != null){
            snackBar.clear();
            snackBar.hide();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters exactly the seven instances onStart registered. Unregistering an instance
        // that was never registered throws IllegalArgumentException, so these calls depend on the
        // onStart/onStop pairing.
        unregisterReceiver(newNoticeReceiver);
        unregisterReceiver(newActivityReceiver);
        unregisterReceiver(orderAcceptReceiver);
        unregisterReceiver(orderArriveReceiver);
        unregisterReceiver(orderConfirmBroadcastReceiver);
        unregisterReceiver(orderCancelBroadcastReceiver);
        unregisterReceiver(orderPayCompleteReceiver);
    }

    @Override
    protected void onDestroy() {
        // Removed from AppManager before super.onDestroy runs, which mirrors the add in onCreate.
        AppManager.getAppManager().removeActivity(this);
        super.onDestroy();
    }

    /**
     * 新通知广播接收器
     *
     */
    class NewNoticeBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {//服务器广播通知
            // Title and message extras may be missing. The dialog then shows no title or no
            // message instead of failing.
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SharedPreferences sp = getMyPreferences();
                    boolean isLogin = sp.getBoolean("login",false);
                    boolean isAgreed = sp.getBoolean("isAgreed",false);
                    // Agreement is checked before login. Without agreement the user always goes to
                    // AgreementActivity. With agreement but no login they go to LoginActivity.
                    // With both, MessageNotifiActionActivity opens with message=true.
                    if (isAgreed) {
                        if (isLogin) {
                            Intent intent = new Intent();
                            intent.setClass(BaseActivity.this, MessageNotifiActionActivity.class);
                            intent.putExtra("message", true);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent();
                            intent.setClass(BaseActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }else {
                        Intent intent = new Intent(BaseActivity.this, AgreementActivity.class);
                        startActivity(intent);
                    }
                }
            }).show();
        }
    }

    /**
     * 广播通知开弹窗接收器
     *
     */
    class NewActivityBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {//服务器广播通知
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SharedPreferences sp = getMyPreferences();
                    boolean isLogin = sp.getBoolean("login",false);
                    boolean isAgreed = sp.getBoolean("isAgreed",false);
                    // Same routing as the new-notice receiver, except MessageNotifiActionActivity
                    // receives message=false, which is the only thing that tells the two
                    // broadcasts apart there.
                    if(isAgreed){
                        if(isLogin){
                            Intent intent = new Intent();
                            intent.setClass(BaseActivity.this, MessageNotifiActionActivity.class);
                            intent.putExtra("message", false);
                            startActivity(intent);
                        }else{
                            Intent intent = new Intent();
                            intent.setClass(BaseActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }else {
                        Intent intent = new Intent(BaseActivity.this, AgreementActivity.class);
                        startActivity(intent);
                    }

                }
            }).show();
        }
    }

    /**
     * 订单抢单成功广播接收器
     *
     */
    class OrderAcceptBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {//服务器广播通知
            // Closes any earlier order dialog first, so the shared alertDialog field never leaves
            // a stale dialog on screen.
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            // Missing extras default to orderId 0 and orderType 0. Both are passed on unchecked to
            // OrderDetailRunning.
            Long orderID = intent.getLongExtra("orderId", 0);
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            int type = intent.getIntExtra("orderType", 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String currentName = Utils.getCurrentActivityName(context);
                    // When OrderDetailRunning is the current screen, this activity finishes before
                    // a new OrderDetailRunning starts. For example, an accept broadcast received
                    // on the running-order screen replaces it with a fresh instance for the new
                    // order instead of stacking one on top.
                    if(!currentName.equals("com.taltanix.daijia.consumer.xmsudaclient.view.OrderDetailRunning")){
                        Intent intent = new Intent();
                        intent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        intent.putExtra("orderId", orderID);
                        intent.putExtra("orderType", type);
                        startActivity(intent);
                    }else{
                        Intent intent = new Intent();
                        intent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        intent.putExtra("orderId", orderID);
                        intent.putExtra("orderType", type);
                        finish();
                        startActivity(intent);
                    }
                }
            });
            // show() returns the dialog, which is kept so the next order broadcast can dismiss it.
            alertDialog = builder.show();
        }
    }

    /**
     * 订单司机到达广播接收器
     *
     */
    class OrderArriveBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {//服务器广播通知
            // Arrival follows the same dismiss, extract and route steps as the accept receiver,
            // opening OrderDetailRunning for the reported order.
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            Long orderID = intent.getLongExtra("orderId", 0);
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            int type = intent.getIntExtra("orderType", 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String currentName = Utils.getCurrentActivityName(context);
                    if(!currentName.equals("com.taltanix.daijia.consumer.xmsudaclient.view.OrderDetailRunning")){
                        Intent intent = new Intent();
                        intent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        intent.putExtra("orderId", orderID);
                        intent.putExtra("orderType", type);
                        startActivity(intent);
                    }else{
                        Intent intent = new Intent();
                        intent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        intent.putExtra("orderId", orderID);
                        intent.putExtra("orderType", type);
                        finish();
                        startActivity(intent);
                    }
                }
            });
            alertDialog = builder.show();
        }
    }

    /**
     * 订单确认结束广播接收器
     *
     */
    class OrderConfirmBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {//服务器广播通知
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            long orderId = intent.getLongExtra("orderId", 0);
            int orderType = intent.getIntExtra("orderType", 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            // Not cancelable, so the user must choose a button. Both buttons close a running-order
            // screen that is on top.
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String currentName = Utils.getCurrentActivityName(context);
                    // PostPaid opens unless it is already the current screen. If the current
                    // screen was OrderDetailRunning, this activity is also finished. On the
                    // running screen that means PostPaid opens and this screen closes; on PostPaid
                    // nothing new opens.
                    if(!currentName.equals("com.taltanix.daijia.consumer.xmsudaclient.view.PostPaid")){
                        Intent intent = new Intent(context, PostPaid.class);
                        intent.putExtra("orderId", orderId);
                        intent.putExtra("orderType", orderType);
                        startActivity(intent);
                    }
                    if(currentName.equals("com.taltanix.daijia.consumer.xmsudaclient.view.OrderDetailRunning")){
                        finish();
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    String currentName = Utils.getCurrentActivityName(context);
                    // Declining skips payment but still finishes this activity when the
                    // running-order screen is current.
                    if(currentName.equals("com.taltanix.daijia.consumer.xmsudaclient.view.OrderDetailRunning")){
                        finish();
                    }
                }
            });
            alertDialog = builder.show();
        }
    }

    /**
     * 订单取消广播接收器
     *
     */
    class OrderCancelBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {//服务器广播通知
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            final String serviceType = intent.getStringExtra("serviceType");
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            // Not cancelable. This dialog is not stored in alertDialog, so it survives later order
            // broadcasts.
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String currentName = Utils.getCurrentActivityName(context);
                    // Tests the type of this activity itself rather than the name lookup. A
                    // MyOrderActivity refreshes its list in place; any other screen opens
                    // MyOrderActivity with the serviceType extra.
                    if (!(BaseActivity.this instanceof MyOrderActivity)) {
                        Intent intent = new Intent(context, MyOrderActivity.class);
                        intent.putExtra("serviceType", serviceType);
                        startActivity(intent);
                    } else {
                        MyOrderActivity myOrderActivity = (MyOrderActivity) BaseActivity.this;
                        myOrderActivity.onRefresh();
                    }
                    // After routing, a current running-order screen is finished, because the order
                    // it shows has been cancelled.
                    if (currentName.equals("com.taltanix.daijia.consumer.xmsudaclient.view.OrderDetailRunning")) {
                        finish();
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    class OrderPayCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replaces any open order dialog before showing the payment result.
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            Long orderID = intent.getLongExtra("orderId", 0);
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            int type = intent.getIntExtra("orderType", 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String currentName = Utils.getCurrentActivityName(context);
                    // Opens OrderDetailReview unless the current screen is the review or the
                    // payment screen, so finishing payment on PostPaid does not push a second
                    // screen on top.
                    if (!currentName.equals("com.taltanix.daijia.consumer.xmsudaclient.view.OrderDetailReview") &&
                            !currentName.equals("com.taltanix.daijia.consumer.xmsudaclient.view.PostPaid")) {
                        Intent intent = new Intent();
                        intent.setClass(BaseActivity.this, OrderDetailReview.class);
                        intent.putExtra("orderId", orderID);
                        intent.putExtra("orderType", type);
                        startActivity(intent);
                    }
                }
            });
            alertDialog = builder.show();
        }
    }

    /**
     * Has the public void method(View) shape, so layouts can bind a back button to it through an
     * onClick attribute.
     */
    public void backAction(View view){
        finish();
    }


    /**
     * perAccept runs synchronously only when every permission is already granted. A permission
     * granted later through the request dialog does not trigger it from here.
     */
    public interface PermissionCallback{
        void perAccept();
    }

    /**
     * 6.0以上的动态获取权利
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void myCheckPermission(final String[] permissions, String shouldShowStr, String refuseStr, final int requestCode, View rootView, PermissionCallback callback) {
        // Every permission is checked and the results are ANDed. With three permissions and one
        // denied, canNext ends false. An empty array leaves canNext true and runs the callback, so
        // permissions[0] below is only reached with at least one entry.
        int[] permissionInt = new int[permissions.length];
        boolean canNext = true;
        for (int i = 0; i < permissions.length; i++) {
            permissionInt[i] = ContextCompat.checkSelfPermission(this, permissions[i]);
            canNext &= (permissionInt[i] == PackageManager.PERMISSION_GRANTED);
        }
        if (canNext) {
            callback.perAccept();
        } else {
            // Only the first permission decides whether a rationale is shown. When it is true, a
            // snackbar with shouldShowStr asks again once the user taps confirm.
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
            Log.e("shouldShow", shouldShow+"");
            if (shouldShow) {
                Snackbar.make(rootView, shouldShowStr, Snackbar.LENGTH_LONG).setAction(R.string.ensure, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(BaseActivity.this, permissions, requestCode);
                    }
                }).show();
            } else {
                // The first-request flag is stored per request code. For example, requestCode 3
                // uses "notFirstLocPer3", so different permission groups are tracked separately in
                // the app-wide preferences.
                final SharedPreferences preferences = App.me().getSharedPreferences();
                final SharedPreferences.Editor editor = preferences.edit();
                boolean notFirstShow = preferences.getBoolean("notFirstLocPer" + requestCode, false);
                // No rationale on a later call means the system will no longer show its dialog, so
                // refuseStr offers a jump to this app's settings page instead.
                if (notFirstShow) {
                    Snackbar.make(rootView, refuseStr, Snackbar.LENGTH_LONG).setAction(R.string.ensure, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PackageManager packageManager = getPackageManager();
                            // Falls back to an empty name if the lookup throws, which still builds
                            // a "package:" URI for the settings intent.
                            String packageName = "";
                            try {
                                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                                packageName = packageInfo.packageName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            Uri packageURI = Uri.parse("package:" + packageName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(intent);
                        }
                    }).show();
                } else {
                    // On the first attempt the request goes straight to the framework Activity
                    // method available from API 23, then the flag is saved whatever the user
                    // answers.
                    requestPermissions(permissions, requestCode);
                    editor.putBoolean("notFirstLocPer" + requestCode, true);
                    editor.apply();
                }
            }
        }
    }
}
