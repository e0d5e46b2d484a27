package com.sollarix.utils.oaid;

/**
 * Receives the result of an OAID lookup.
 */
public interface IGetter {

    void onOAIDGetComplete(String result);

    void onOAIDGetError(Exception error);
}
