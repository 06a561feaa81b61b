/*
 * Robolectric tests of BaseActivity, which the manifest declares as the launcher screen. launch
 * resolves that launcher entry and runs the screen through a full start, and most tests begin
 * there. The tests then check one feature each: the AppManager stack, crash logging, the snack
 * bar, status bar styling, the loading dialog, toasts, finishing, the "em" preferences and every
 * branch of the runtime permission flow.
 */
package com.taltanix.daijia.consumer.xmsudaclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taltanix.daijia.consumer.xmsudaclient.R;
import com.taltanix.daijia.consumer.xmsudaclient.adapter.AppManager;
import com.taltanix.daijia.consumer.xmsudaclient.app.App;
import com.taltanix.daijia.consumer.xmsudaclient.app.Application;
import com.taltanix.daijia.consumer.xmsudaclient.utils.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * The single dangerous permission used by permissionFlowTakesEachBranch.
     */
    static final String PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;

    /** 像桌面启动器那样打开 manifest 的启动界面 */
    static ActivityController<BaseActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        // The same intent a home launcher sends: MAIN plus LAUNCHER, limited to this package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        // Fails early if the manifest's launcher entry is not BaseActivity, since every test
        // relies on starting it.
        assertEquals(BaseActivity.class.getName(), name);
        // setup runs create, start, post-create, resume and visible, so the screen is fully in
        // front when returned.
        return Robolectric.buildActivity(BaseActivity.class, launcher).setup();
    }

    static void idle() {
        // Runs every task queued on the main looper now; in Robolectric's paused mode posted work
        // does not run on its own.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startOpensLauncherOnAppStackWithCrashHandler() {
        // The manifest's Application subclass is in use, so Application.getContext and App
        // preferences work in these tests.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        ActivityController<BaseActivity> controller = launch();
        BaseActivity activity = controller.get();
        // Starting the screen pushed it onto AppManager's stack as the current activity.
        assertSame(activity, AppManager.getAppManager().currentActivity());
        // Starting also installed a CrashHandler as the process default handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        controller.pause().stop().destroy();
        // After destroy the screen is gone from the top of the stack.
        assertNotSame(activity, AppManager.getAppManager().currentActivity());
    }

    @Test
    public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
        // Saved here and restored in finally so the recording handler does not leak into other
        // tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before any screen starts, so the first CrashHandler captures this lambda as
        // the handler to pass exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            BaseActivity activity = launch().get();
            // A second screen installs a second CrashHandler. If it wrapped the first one, the
            // trace would be written twice and the lambda would still see it once. The checks
            // below require a single write.
            Robolectric.buildActivity(PostPaid.class).setup();
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            thread.join();
            File log = new File(activity.getFilesDir(), CrashHandler.LOG_FILE);
            String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
            assertTrue(text.contains("IllegalStateException: boom"));
            // Equal first and last positions mean "boom" appears exactly once in the log, so only
            // one CrashHandler wrote it.
            assertEquals(text.indexOf("boom"), text.lastIndexOf("boom"));
            // The original handler received the exception exactly once, through the chain.
            assertEquals(1, handedOn.size());
            assertEquals("boom", handedOn.get(0).getMessage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void snackBarShowsMessageAndClickHidesIt() {
        BaseActivity activity = launch().get();
        activity.snackBarShow("新消息");
        // Runs posted view updates so the snack bar text and visibility can be read.
        idle();
        TextView message = activity.findViewById(R.id.snackMessage);
        assertEquals("新消息", message.getText().toString());
        View container = activity.findViewById(R.id.snackContainer);
        assertEquals(View.VISIBLE, container.getVisibility());
        // Called the way a click handler would be, with a null view.
        activity.onMessageClick(null);
        // Advances the main looper clock by one second so a delayed or animated hide can finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void stateBarIsTranslucentAndFirstChildFitsSystemWindows() {
        BaseActivity activity = launch().get();
        FrameLayout child = new FrameLayout(activity);
        // A bare FrameLayout becomes the first child of the content view that setStateBar adjusts.
        activity.setContentView(child);
        activity.setStateBar();
        // The window flag must include FLAG_TRANSLUCENT_STATUS, and the first content child must
        // fit system windows.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
        assertTrue(child.getFitsSystemWindows());
    }

    @Test
    public void loadingShowsOnceAndHides() {
        BaseActivity activity = launch().get();
        activity.showLoading(activity);
        // A second call while the dialog is up must not show another one; exactly one shown dialog
        // is expected.
        activity.showLoading(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(R.id.message);
        // Default text is the please_wait string resource.
        assertEquals(activity.getString(R.string.please_wait), text.getText().toString());
        activity.hideLoading(activity);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void showMessageToasts() {
        BaseActivity activity = launch().get();
        activity.showMessage(activity, "已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backActionFinishes() {
        BaseActivity activity = launch().get();
        // Called as a click handler with a null view; the screen must start finishing.
        activity.backAction(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void preferencesAreThePrivateEmFile() {
        BaseActivity activity = launch().get();
        // commit writes synchronously, so the value can be read straight afterwards.
        activity.getPreferencesEditor().putBoolean("login", true).commit();
        // The editor writes the private preferences file named "em", not the default preferences
        // that App exposes.
        assertTrue(activity.getSharedPreferences("em", Context.MODE_PRIVATE).getBoolean("login", false));
    }

    @Test
    public void permissionFlowTakesEachBranch() {
        BaseActivity activity = launch().get();
        ShadowActivity shadow = shadowOf(activity);
        View root = activity.findViewById(android.R.id.content);
        String[] permissions = {PERMISSION};
        // A one-element array so the lambda callback can record that it ran.
        boolean[] accepted = {false};
        BaseActivity.PermissionCallback callback = () -> accepted[0] = true;

        // 第一次: 直接申请, 并记下已申请过
        activity.myCheckPermission(permissions, "need", "refused", 7, root, callback);
        assertEquals(7, shadow.getLastRequestedPermission().requestCode);
        // The flag key is "notFirstLocPer" plus the request code, so code 7 gives
        // "notFirstLocPer7", kept in App's default preferences.
        assertTrue(App.me().getSharedPreferences().getBoolean("notFirstLocPer7", false));
        assertFalse(accepted[0]);

        // 以后: 提示条的按钮打开应用设置
        activity.myCheckPermission(permissions, "need", "refused", 7, root, callback);
        clickSnackbarAction(activity, "refused");
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The "package:" URI plus this package name selects this app's own settings page.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // 需要说明时: 提示条的按钮再申请
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, true);
        // Code 8 with a rationale wanted shows the "need" text first; the last request is still 7,
        // because nothing has been requested yet.
        activity.myCheckPermission(permissions, "need", "refused", 8, root, callback);
        assertEquals(7, shadow.getLastRequestedPermission().requestCode);
        clickSnackbarAction(activity, "need");
        // Clicking the action makes the request, now with code 8.
        assertEquals(8, shadow.getLastRequestedPermission().requestCode);
        // No path before the grant runs the callback.
        assertFalse(accepted[0]);

        // 已授权: 回调
        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
        // Once granted, the callback runs directly, with no request and no snack bar.
        activity.myCheckPermission(permissions, "need", "refused", 7, root, callback);
        assertTrue(accepted[0]);
    }

    private static void clickSnackbarAction(Activity activity, String text) {
        idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The snack bar is the last child added to the content view, so it is read from the end.
        View bar = content.getChildAt(content.getChildCount() - 1);
        assertEquals(text, ((TextView) bar.findViewById(R.id.snackbar_text)).getText().toString());
        // Clicks the action button whose text was checked just above.
        bar.findViewById(R.id.snackbar_action).performClick();
    }
}
