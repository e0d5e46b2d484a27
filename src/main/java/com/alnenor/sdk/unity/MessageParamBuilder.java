/*
 * Joins message parameters into one string with "|" between them: get a builder from alloc, chain
 * append calls, then call build.
 */
package com.alnenor.sdk.unity;

import android.text.TextUtils;

public class MessageParamBuilder {

    private static final String SEP_SYMBOL = "|";

    private StringBuilder sb;

    private MessageParamBuilder() {
        sb = new StringBuilder();
    }

    public static MessageParamBuilder alloc() {
        return new MessageParamBuilder();
    }

    public MessageParamBuilder append(Object object) throws NullPointerException {
        return append(object.toString());
    }

    public MessageParamBuilder append(String param) throws NullPointerException {
        // Empty strings are rejected as well as null, so no value between separators is blank.
        if (TextUtils.isEmpty(param)) {
            //抛出空指针异常
            throw new NullPointerException("value can't be null");
        }

        sb.append(param + SEP_SYMBOL);
        return this;
    }

    public MessageParamBuilder append(Object... params) throws NullPointerException {
        if (params != null) {
            for (Object param : params) {
                // param is typed Object, so this picks the single-object overload rather than
                // recursing here.
                append(param);
            }
        }
        return this;
    }


    public String build() {
        if (TextUtils.isEmpty(sb.toString())) {
            return sb.toString();
        }
        // Each append leaves a trailing separator, so "a" then "b" gives "a|b|", and this returns
        // "a|b".
        return sb.substring(0, sb.length() - 1);
    }

}
