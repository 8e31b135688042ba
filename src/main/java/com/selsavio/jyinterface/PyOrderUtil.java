/*
 * Java face of the Python OrderUtil object returned by Jyb.getOrderUtil.
 */
package com.selsavio.jyinterface;

public interface PyOrderUtil {

    public abstract String generateUniqueId();

    public abstract String hexahexacontadecimal(long num);
}
