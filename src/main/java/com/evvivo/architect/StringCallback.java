package com.evvivo.architect;

/**
 * Single-method callback that delivers one string value.
 */
public interface StringCallback {

    /** 
     * Called with a string value.
     * 
     */
    public void onValue(String value);
    
}
