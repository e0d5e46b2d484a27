package com.alnenor.sdk.release;

import android.app.Application;

import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.plugin.IChannel;
import com.sollarix.utils.CrashHandler;
import com.sollarix.utils.SDKUtils;
import com.tellerel.sdk2.init.KyzhSdk;

import org.json.JSONObject;

/**
 * The app's start: hands SollaRix the application, the ids and the channel plugin of
 * assets/sollarix/config.json, installs the crash handler and starts the float-ball SDK.
 */
public class GameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance());
        SollaRix.getInstance().setApplication(this);
        try {
            JSONObject config = new JSONObject(SDKUtils.getAssetsFile(this, "sollarix/config.json"));
            SollaRix.getInstance().setGameId(config.getInt("gameId"));
            SollaRix.getInstance().setChannelId(config.getInt("channelId"));
            SollaRix.getInstance().setChannelParams(config.getJSONObject("channelParams"));
            // The plugin is built last: FunImpl may replace the channel id with the one of the APK's signing block.
            SollaRix.getInstance().setChannelPlugin((IChannel) Class.forName(config.getString("channelPlugin")).newInstance());
        } catch (Exception e) {
            throw new RuntimeException("bad sollarix/config.json", e);
        }
        KyzhSdk.init(this);
    }
}
