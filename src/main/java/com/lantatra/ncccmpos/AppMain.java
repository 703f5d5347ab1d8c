/*
 * Application that keeps process-wide static state: an activity stack with the newest at index 0,
 * the current dialog, session strings, and an inactivity logout timer on the main looper. onCreate
 * stores the context, initializes DeviceManager, then enters loopMainThread, which reruns
 * Looper.loop so that uncaught main-thread exceptions are caught, reported when a token is stored,
 * and followed by finishing the current activity. Uncaught exceptions from other threads are
 * reposted to the main thread in a MainThreadException, so the same loop catches them. Each
 * visibility change restarts the ten-minute logout timer.
 */
package com.lantatra.ncccmpos;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import app.worker.DeviceManager;

import com.lantatra.ncccmpos.model.ResultStatus;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public class AppMain extends Application {
    private static boolean activityVisible;
    private static Context appContext;
    private static CustomDialog currentDialog;
    /**
     * Kept apart from mainHandler so that getMainHandler clearing its own messages does not cancel
     * the pending logout.
     */
    private static Handler logoutHandler = new Handler(Looper.getMainLooper());
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    protected static byte[] payloadBuffer;
    /**
     * Capacity one, so at most one task can be queued at a time.
     */
    public static ArrayBlockingQueue<AsyncTask> asyncTaskQueue = new ArrayBlockingQueue<AsyncTask>(1);
    /**
     * Index 0 is the current activity: setActivity inserts at the front and finishActivity
     * removes.
     */
    private static List<Activity> activityStack = new ArrayList<>();
    public static Class currentFragmentClass = null;
    public static String pendingMessage = null;

    public static String sessionId = "";
    public static String sessionKey = "";
    public static String fcmToken = "";
    public static String qrSupCardType = "";
    public static String supCardType = "";

    class MainThreadException extends RuntimeException {
        MainThreadException(Throwable th, int processTid, String threadName) {
            super(th);
        }
    }

    class MainThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Handler handler;

        MainThreadExceptionHandler(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void uncaughtException(final Thread t, final Throwable e) {
            final int tid = Process.myTid();
            final String name = t.getName();

            // The handler is made on the main thread in loopMainThread, so the rethrow lands
            // inside Looper.loop, where its catch handles it.
            this.handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            throw new MainThreadException(e, tid, name);
                        }
                    }
            );
        }
    }


    public static void setInactive() {
        activityVisible = false;
        AppMain.scheduleLogout();
    }

    /**
     * Drops the activity from the stack before finishing it, so getCurrentActivity moves to the
     * next entry.
     */
    public static void finishActivity(Activity a) {
        activityStack.remove(a);
        a.finish();
    }

    public static synchronized void setActivity(Activity a, boolean finishOthers) {
        AppUtils.logDebug("setActivity.activity = " + a);
        // With finishOthers, existing activities are finished but stay in the list until their own
        // finishActivity call.
        if (activityStack.size() > 0 && finishOthers) {
            AppUtils.logDebug("setActivity.finish");
            for (Activity s : activityStack) {
                s.finish();
            }
        }
        activityStack.add(0, a);
    }

    /**
     * The previous dialog is dismissed first; if that throws, the field is cleared to null and the
     * new dialog is not kept.
     */
    public static void setCurrentDialog(CustomDialog customDialog) {
        try {
            if (currentDialog != null) {
                currentDialog.dismiss();
            }
            currentDialog = customDialog;
        } catch (Exception e) {
            AppUtils.logDebug(e);
            currentDialog = null;
        }
    }

    public static void setActivityVisible() {
        activityVisible = true;
        AppMain.scheduleLogout();
    }

    public static Activity getCurrentActivity() {
        // Throws IndexOutOfBoundsException when no activity is registered.
        return activityStack.get(0);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static CustomDialog getCurrentDialog() {
        return currentDialog;
    }

    public static Handler getMainHandler() {
        // Every caller gets a handler with all earlier posts and messages on it removed.
        mainHandler.removeCallbacksAndMessages(null);
        return mainHandler;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    // Keeps the main looper running after uncaught exceptions: each one is reported and the
    // current activity is finished.
    private void loopMainThread() {
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // new Handler() binds to the calling thread's looper, which is the main thread since
        // onCreate calls this.
        Thread.setDefaultUncaughtExceptionHandler(new MainThreadExceptionHandler(new Handler()));
        while (true) {
            try {
                Looper.loop();
                // Looper.loop returns only when the looper quits; the old handler is restored and
                // the throw routes through the same catch.
                Thread.setDefaultUncaughtExceptionHandler(oldHandler);
                throw new RuntimeException("Main thread loop unexpectedly exited");
            } catch (Throwable e) {
                String readerSn = PrefStore.getPref(PrefStore.PrefKey.ReaderSN, "");
                String tokenId = PrefStore.getPref(PrefStore.PrefKey.TokenID, "");
                // A crash report is sent only when a token is stored; the activity, if one is
                // registered yet, is finished either way and the loop runs again.
                if (!tokenId.isEmpty()) {
                    StringWriter stringWriter = new StringWriter();
                    e.printStackTrace(new PrintWriter(stringWriter));
                    AppUtils.sendCrashReport(readerSn, tokenId, System.currentTimeMillis(), stringWriter.toString());
                }
                if (!activityStack.isEmpty()) {
                    getCurrentActivity().finish();
                }
            }
        }
    }

    /**
     * Restarts the countdown: 600000 ms is ten minutes. When it fires, a dialog is shown only if
     * the current activity is not finishing, the app is visible, and the current fragment is none
     * of five excluded screens; its button opens LoginFragment in frag_main, and any exception,
     * such as an empty stack, is logged.
     */
    public static void scheduleLogout() {
        logoutHandler.removeCallbacksAndMessages(null);
        logoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isDestoryed = AppMain.getCurrentActivity().isFinishing();
                    AppUtils.logDebug("logout", "isDestoryed = " + isDestoryed,
                            "isActivityVisible = " + AppMain.isActivityVisible());
                    if (isDestoryed) {
                        return;
                    }
                    if (!AppMain.isActivityVisible()) {
                        return;
                    }

                    if (currentFragmentClass == LoginFragment.class ||
                            currentFragmentClass == EnableDeviceFragment.class ||
                            currentFragmentClass == SystemCheckFragment.class ||
                            currentFragmentClass == PrivacyInfoFragment.class ||
                            currentFragmentClass == LandingFragment.class) {
                        return;
                    }

                    AppUtils.showMessageDialog("登入逾期，請重新登入",
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            AppUtils.logDebug("go to login page");
                                            AppUtils.dismissDialog();
                                            ((FragmentHostActivity) getCurrentActivity()).openFragment(R.id.frag_main,
                                                    new LoginFragment(), new ResultStatus());
                                        }
                                    });
                } catch (Exception e) {
                    AppUtils.logDebug(e);
                }
            }
        }, 600000L);
    }

    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        super.onCreate();
        AppUtils.logDebug("onCreate");
        DeviceManager.getInstance(getApplicationContext());
        // Called last, so onCreate stays in this loop for the life of the process.
        loopMainThread();
    }
}
