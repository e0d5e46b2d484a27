/*
 * Hosts the Unity player as the activity's full-screen content. Lifecycle, configuration,
 * activity-result, new-intent and permission events are relayed to the SollaRix SDK. onCreate
 * prepares device info and QilePlugin before super.onCreate, then builds the player and hides the
 * system bars. Key, touch and generic motion events are injected into the player, except Back,
 * which asks the SDK to exit. A static helper looks up resource IDs by reflection over the app's
 * generated R class.
 */
package com.alnenor.sdk.release;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.sollarix.psdk.SollaRix;
import com.alnenor.sdk.game.PermissionsUtils;
import com.alnenor.sdk.game.QileDeviceInfoHelper;
import com.alnenor.sdk.open.QilePlugin;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer; // don't change the name of this variable; referenced from native code

	private PowerManager.WakeLock screenLock;
     
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Only ACTION_MULTIPLE key events are injected here. All others take normal dispatch,
    	// which reaches the onKeyDown and onKeyUp overrides below.
    	if(event.getAction() == KeyEvent.ACTION_MULTIPLE) {
    		return this.mUnityPlayer.injectEvent(event);
    	}
    	
		return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        
        // For request code 10 on API 23 and later, the overlay permission is queried. Every
        // result, whatever its code, is then passed on to the SDK.
        if(requestCode == 10){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Settings.canDrawOverlays(this);
            }
        }
    	SollaRix.getInstance().onActivityResult(requestCode, resultCode, data);
    	
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        
        this.mUnityPlayer.configurationChanged(newConfig);
		SollaRix.getInstance().onConfigurationChanged(newConfig);
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{	    
        // Device info and QilePlugin are set up before super.onCreate. requestWindowFeature has to
        // run before setContentView, so this order must be kept.
        QileDeviceInfoHelper.inst().init(getApplicationContext());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		QilePlugin.inst().init(this);
		super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBX_8888);
        // The player is created after the RGBX_8888 format is set and becomes the whole content
        // view.
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // Passing false applies the immersive flags on every API level from KitKat up.
        hideSystemUI(false);
	}

	// Quit Unity
	@Override protected void onDestroy ()
	{
		// The player quits before the activity is destroyed, and the SDK is told last.
		this.mUnityPlayer.quit();
		super.onDestroy();	
		SollaRix.getInstance().onDestroy();
	}

	// Pause Unity
	@Override protected void onPause()
	{
		super.onPause();
		this.mUnityPlayer.pause();

        if (this.screenLock != null) {
            this.screenLock = null;
        }

		SollaRix.getInstance().onPause();
	}

	// Resume Unity
	@Override protected void onResume()
	{
		super.onResume();
		this.mUnityPlayer.resume();

        // Each resume forces landscape if any other orientation was requested.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

		SollaRix.getInstance().onResume(this);		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
        
        if (hasFocus) {
            // Regaining focus passes true, which reapplies the flags only below API 24. From API
            // 24 on, only the call in onCreate sets them.
            hideSystemUI(true);
        }
            
		this.mUnityPlayer.windowFocusChanged(hasFocus);
	}

    @SuppressWarnings("deprecation")
    private void hideSystemUI(boolean isChanged) {
        // APIs 12 to 18 set a raw visibility value. From API 19, the hide-navigation, fullscreen
        // and sticky immersive flags are set unless isChanged is true on API 24 or later; for
        // example, API 28 with true sets nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(8);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!isChanged || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    }

	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return this.mUnityPlayer.injectEvent(event);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back never reaches the player: it is consumed by returning true after asking the SDK to
		// exit.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			SollaRix.getInstance().exit();
			return true;
		}

		return this.mUnityPlayer.injectEvent(event);
	}

	@Override public boolean onGenericMotionEvent(MotionEvent event)
	{
		return this.mUnityPlayer.injectEvent(event);
	}

	@Override protected void onStart() {
		super.onStart();
    	// Start, stop, restart, new-intent and permission events go to the SDK after the
    	// framework's own handling.
    	SollaRix.getInstance().onStart();
	}

	@Override protected void onStop() {
		super.onStop();
    	SollaRix.getInstance().onStop();
	}

	@Override
    protected void onRestart() {
	     super.onRestart();
	     SollaRix.getInstance().onRestart();
     }

    @Override public boolean onTouchEvent(MotionEvent event)
	{
		return this.mUnityPlayer.injectEvent(event);
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);  
    	SollaRix.getInstance().onNewIntent(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
    	SollaRix.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}	 

	/**
	 * Loads packageName.R, takes the nested class whose name after the $ equals className, and
	 * reads its static int field called name. For example, (p, drawable, icon) reads
	 * p.R$drawable.icon. Returns 0 when the class, nested class or field is not found, printing
	 * the exception.
	 */
	public static int getResourseIdByName(String packageName, String className, String name){    
        int id = 0; 
        try {     
            Class<?> rClass = Class.forName(packageName + ".R"); 
            Class<?> [] classes = rClass.getClasses();   
            Class<?> desireClass = null;
            for(int i = 0; i < classes.length; ++i) {
                String[] nameParts = classes[i].getName().split("\\$");
                if (nameParts[1].equals(className)) {
                    desireClass = classes[i];
                    break;
                }
            }

            if (desireClass != null) {
                Field field = desireClass.getField(name);
                if(field != null) {
                    id = field.getInt(desireClass);
                }
            } 

        } catch (ClassNotFoundException e) {     
            e.printStackTrace();  
        } catch (IllegalArgumentException e) {    
            e.printStackTrace();  
        } catch (SecurityException e) {       
            e.printStackTrace(); 
        } catch (IllegalAccessException e) {    
            e.printStackTrace();  
        } catch (NoSuchFieldException e) {     
            e.printStackTrace();    
        }     
        return id;    
    }

	private void checkPermissions(){
		final String[] needPermissions = {
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO
		};
		// Asks for storage and audio permissions. Both result callbacks are empty, so neither
		// outcome changes anything here.
		PermissionsUtils.getInstance().chekPermissions(this,needPermissions, new PermissionsUtils.IPermissionsResult() {
			@Override
			public void passPermissons() {}

			@Override
			public void forbitPermissons() {}
		});
	}

}
