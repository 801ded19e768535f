/*
 * Declares a Runnable-like callback whose run method receives one Object parameter.
 */
package com.britevio.f2fpoker.core.interfaces;

public interface ParamRunnable {

    void run(Object param);
}
