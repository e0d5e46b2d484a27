package com.sollarix.utils;

import android.content.Context;

/**
 * Looks up resources by name, so the SDK code needs no R class of the host app.
 */
public class ResourceHelper {

    /**
     * @param type resource type such as "layout", "id", "drawable", "string"
     * @return the resource id, or 0 if there is none of that name
     */
    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getStringById(Context context, String name) {
        return context.getResources().getString(getIdByName(context, "string", name));
    }

    public static int getColorById(Context context, String name) {
        return context.getResources().getColor(getIdByName(context, "color", name), context.getTheme());
    }
}
