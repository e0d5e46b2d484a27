/*
 * Gets the OAID from a bound service on devices with the com.hihonor.id package installed.
 * supported() checks for that package and records its name in packageName, which doGet puts on the
 * bind intent, so supported() has to run before doGet. doGet stores the getter and binds;
 * onServiceConnected asks the remote IOAIDService for the ID through an IOAIDCallBack, whose
 * callback reports success or error to the getter and then unbinds.
 */
package com.sollarix.utils.oaid.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.sollarix.utils.oaid.IGetter;
import com.sollarix.utils.oaid.IOAID;
import com.sollarix.utils.oaid.OAIDException;
import com.sollarix.utils.oaid.inter.IOAIDCallBack;
import com.sollarix.utils.oaid.inter.IOAIDService;

class HonorImpl implements IOAID, ServiceConnection {

    private final Context context;
    private IGetter getter;
    private String packageName;

    public HonorImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean supported() {
        // Without a context nothing can be checked, so it counts as unsupported.
        if (context == null) {
            return false;
        }
        PackageInfo packageInfo;
        try {
            String packageName = "com.hihonor.id";
            // A missing package throws NameNotFoundException, which is logged and gives false.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                this.packageName = packageName;
                return true;
            }
        } catch (Exception e) {
            Log.d("GET_DEVICE_ID", "" + e.getLocalizedMessage());
        }
        return false;
    }

    @Override
    public void doGet(IGetter getter) {
        // A null context or getter returns without any callback.
        if (context == null || getter == null) {
            return;
        }
        this.getter = getter;
        try {
            Intent intent = new Intent("com.hihonor.id.HnOaIdService");
            intent.setPackage(packageName);
            // A false result becomes an OAIDException so the single catch below reports it to the
            // getter.
            boolean bindResult = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            if (!bindResult) {
                throw new OAIDException("Service binding failed");
            }
            Log.d("GET_DEVICE_ID", "Service has been bound: " + intent);
        } catch (Exception e) {
            this.getter.onOAIDGetError(e);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d("GET_DEVICE_ID", "Service has been connected: " + name.getClassName());
        try {
            IOAIDService.Stub.asInterface(service).getOAID(new IOAIDCallBack.Stub() {
                @Override
                public void callback(int retCode, Bundle extras) {
                    // Success needs code 0 and non-null extras; the ID is read from the
                    // "oa_id_flag" key, which may still be null.
                    if (retCode == 0 && extras != null) {
                        Log.d("GET_DEVICE_ID", "OAID/AAID acquire success: " + extras.getString("oa_id_flag"));
                        getter.onOAIDGetComplete(extras.getString("oa_id_flag"));
                    } else {
                        getter.onOAIDGetError(new OAIDException("OAIDCallBack handleResult error retCode= " + retCode));
                    }
                    try {
                        // Unbinds after either outcome, so each binding ends once its answer is
                        // delivered.
                        context.unbindService(HonorImpl.this);
                        Log.d("GET_DEVICE_ID", "Service has been unbound: " + name.getClassName());
                    } catch (Exception e) {
                        Log.d("GET_DEVICE_ID", "" + e.getLocalizedMessage());
                    }
                }

                @Override
                public void init(int resultCode, long venusVersionCode, boolean isEnableOAID, float zone, double latitude, String longtitude) {

                }
            });
        } catch (Exception e) {
            // When the remote call fails, the getter is told, and the service is unbound.
            Log.d("GET_DEVICE_ID", "" + e.getLocalizedMessage());
            getter.onOAIDGetError(e);
            context.unbindService(this);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only logs; a getter still waiting gets no callback from here.
        Log.d("GET_DEVICE_ID", "Service has been disconnected: " + name.getClassName());
    }
}
