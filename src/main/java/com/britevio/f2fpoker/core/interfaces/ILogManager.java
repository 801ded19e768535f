/*
 * Declares three logging levels, info, warning and error, each taking one message string.
 */
package com.britevio.f2fpoker.core.interfaces;

public interface ILogManager {

    void info(String s);

    void warning(String s);

    void error(String s);
}
