package com.sollarix.utils.oaid.impl;

import android.content.Context;

import com.sollarix.utils.oaid.IGetter;
import com.sollarix.utils.oaid.IOAID;
import com.sollarix.utils.oaid.OAIDException;

/**
 * Picks the OAID source of this device: the Honor ID service where it is installed, otherwise one
 * that reports the OAID as unsupported.
 */
public final class OAIDFactory {

    public static IOAID create(Context context) {
        // supported() also records the service package HonorImpl binds to.
        HonorImpl honor = new HonorImpl(context);
        if (honor.supported()) {
            return honor;
        }
        return new IOAID() {
            @Override
            public boolean supported() {
                return false;
            }

            @Override
            public void doGet(IGetter getter) {
                if (getter != null) {
                    getter.onOAIDGetError(new OAIDException("OAID is unsupported on this device"));
                }
            }
        };
    }
}
