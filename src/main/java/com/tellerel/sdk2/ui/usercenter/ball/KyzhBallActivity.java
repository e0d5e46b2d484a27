package com.tellerel.sdk2.ui.usercenter.ball;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellerel.sdk2.KyzhConfig;
import com.tellerel.sdk2.init.KyzhSdk;

/** The user centre the ball opens: the signed-in user id and a close button. */
public class KyzhBallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The user centre is the SDK's own screen, so no ball is put over it.
        KyzhSdk.activitys.add(this);
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(this);
        title.setText("用户中心");
        title.setTextSize(20);
        title.setTextColor(Color.BLACK);
        root.addView(title);

        TextView user = new TextView(this);
        user.setText("用户ID：" + KyzhConfig.userId);
        user.setTextColor(Color.DKGRAY);
        root.addView(user);

        Button close = new Button(this);
        close.setText("关闭");
        close.setOnClickListener(v -> finish());
        root.addView(close);

        setContentView(root);
    }
}
