package com.sollarix.utils.oaid;

/**
 * One way of getting the OAID on a device.
 */
public interface IOAID {

    boolean supported();

    void doGet(IGetter getter);
}
