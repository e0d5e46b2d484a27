/*
 * Drives the float ball that KyzhSdk.init starts, moving Robolectric activities through their
 * lifecycles after KyzhConfig.userId is set. The first test follows one WebActivity. On resume its
 * ball is attached to the content view and visible, and a tap starts KyzhBallActivity. On pause
 * the ball is hidden. It is then stopped after a second screen has resumed, and on destroy it is
 * dropped from KyzhSdk.finishActivitys. The second test covers the two cases that yield no ball.
 */
package com.alnenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.sollarix.csdk.ui.WebActivity;
import com.tellerel.sdk2.KyzhConfig;
import com.tellerel.sdk2.floatview.FloatView;
import com.tellerel.sdk2.init.KyzhSdk;
import com.tellerel.sdk2.ui.usercenter.ball.KyzhBallActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J14 the float-ball SDK that the Application starts (KyzhSdk.init). */
public class FloatBallSdkTest extends SdkTestCase {

    @Test
    public void resumedActivityShowsBallWhoseTapOpensUserCentre() {
        KyzhConfig.userId = "10086";
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class).setup();
        View ball = FloatView.getView(web.get());
        assertSame(web.get().findViewById(android.R.id.content), ball.getParent());
        assertEquals(View.VISIBLE, ball.getVisibility());

        ball.performClick();
        assertEquals(KyzhBallActivity.class.getName(), shadowOf(web.get()).getNextStartedActivity().getComponent().getClassName());
        // Pausing hides the same view instance rather than removing it, so the reference taken
        // above stays valid.
        web.pause();
        assertEquals(View.GONE, ball.getVisibility());

        // the next screen resumes before this one stops and keeps its ball; a destroyed one is let go
        WebActivity next = Robolectric.buildActivity(WebActivity.class).setup().get();
        web.stop();
        assertEquals(View.VISIBLE, FloatView.getView(next).getVisibility());
        web.destroy();
        assertFalse(KyzhSdk.finishActivitys.contains(web.get()));
    }

    @Test
    public void noBallWithoutUserNorOnTheSdksOwnScreens() {
        // No userId has been assigned in this test yet, so even an ordinary WebActivity gets no
        // ball.
        assertNull(ballOn(Robolectric.buildActivity(WebActivity.class).setup().get()));
        KyzhConfig.userId = "10086";
        // With a user set, the SDK's own KyzhBallActivity is still left without a ball.
        assertNull(ballOn(Robolectric.buildActivity(KyzhBallActivity.class).setup().get()));
    }

    private static View ballOn(Activity activity) {
        // Finds the ball by FloatView.VIEW_TAG under the content view, so null means nothing was
        // attached to this activity.
        return activity.findViewById(android.R.id.content).findViewWithTag(FloatView.VIEW_TAG);
    }
}
