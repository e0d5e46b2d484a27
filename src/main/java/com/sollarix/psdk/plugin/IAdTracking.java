package com.sollarix.psdk.plugin;

import java.util.Map;

/**
 * Ad/data tracking plugin handed in by an integrator (SollaRix.setAdtPlugin); optional.
 */
public interface IAdTracking {

    void onActive(Map<String, Object> params);

    void onRegister(Map<String, Object> params);

    void onCustomEvent(Map<String, Object> params);

    void onPurchase(Map<String, Object> params);

    void agreedPrivacy();
}
