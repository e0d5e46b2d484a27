/*
 * Initialises the SDK from the Application: it marks the SDK initialised, reads channel and author
 * from the manifest, and registers activity lifecycle callbacks. Those callbacks track created
 * activities and manage the floating ball. On resume the ball is made visible, refreshed, given a
 * click handler and attached to the resumed activity, but only after a user id is set. It is
 * hidden on pause, and on stop only if the stopping activity still holds it. init must run before
 * any activity it should track is created, because callbacks only see events after registration.
 */
package com.tellerel.sdk2.init;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.tellerel.sdk2.BallController;
import com.tellerel.sdk2.FloatBall;
import com.tellerel.sdk2.KyzhConfig;
import com.tellerel.sdk2.floatview.FloatView;
import com.tellerel.sdk2.ui.usercenter.ball.KyzhBallActivity;
import com.tellerel.sdk2.utils.LogUtil;
import com.tellerel.sdk2.utils.ManifestUtil;

import java.util.ArrayList;

public class KyzhSdk {
    private static final String TAG = "KyzhSdk";
    public static Application Kyzhcontext = null;
    /**
     * Works as an exclusion list: resume, pause and stop skip the ball handling for any activity
     * in it. Entries are dropped on destroy.
     */
    public static ArrayList<Activity> activitys = new ArrayList<Activity>();
    /**
     * Gets every activity created after init, without duplicates; the static list keeps each one
     * until onActivityDestroyed removes it.
     */
    public static ArrayList<Activity> finishActivitys = new ArrayList<Activity>();


    public static void init(Application application) {
        //初始化状态  true
        KyzhConfig.initialized = true;
        Kyzhcontext = application;
        //渠道号
        KyzhConfig.channel = ManifestUtil.getChannel(Kyzhcontext);
        KyzhConfig.author=ManifestUtil.getAuthor(Kyzhcontext);
        LogUtil.e(TAG,"AUTHOR:"+KyzhConfig.author );
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                LogUtil.e(TAG, "弹窗测试:onActivityCreated" + activity.getLocalClassName());
                if (!finishActivitys.contains(activity)) {
                    finishActivitys.add(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                LogUtil.e(TAG, "弹窗测试:onActivityStarted" + activity.getLocalClassName());
                if (activitys.contains(activity)) {
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (!activitys.contains(activity)) {
                    // the floating ball is only shown once a user is logged in
                    if (!TextUtils.isEmpty(KyzhConfig.userId)) {
                        LogUtil.e(TAG, "弹窗测试:onActivityResumed2");
                        FloatView.getView(activity).setVisibility(View.VISIBLE);
                        FloatBall ball = BallController.ball;
                        if (ball != null) {
                            ball.refresh();
                        }
                        // The listener is replaced on every qualifying resume, so a click opens
                        // KyzhBallActivity from the most recently resumed activity.
                        BallController.setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View pView) {
                                activity.startActivity(new Intent(activity, KyzhBallActivity.class));

                            }
                        });

                        // Attaching after the listener is set means the ball is clickable from the
                        // moment it is on this activity.
                        BallController.attach(activity);
                        LogUtil.e(TAG, "弹窗测试:onActivityResumed3");
                    }

                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                LogUtil.e(TAG, "弹窗测试:onActivityPaused" + activity.getLocalClassName());
                // Any non-excluded activity hides the ball when paused; the next resume shows it
                // again.
                if (!activitys.contains(activity)) {
                    BallController.hide();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                LogUtil.e(TAG, "弹窗测试:onActivityStopped" + activity.getLocalClassName());
                // An activity that stops after the next one resumed no longer holds the ball.
                if (!activitys.contains(activity) && BallController.ball != null
                        && BallController.ball.getActivity() == activity) {
                    BallController.hide();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Removing from both lists stops the static lists from holding destroyed
                // activities.
                activitys.remove(activity);
                finishActivitys.remove(activity);
            }

        });
    }
}
