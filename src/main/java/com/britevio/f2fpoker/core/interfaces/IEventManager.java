/*
 * Declares a name-keyed event bus: plain or parameter-taking callbacks subscribe under an event
 * name, optionally flagged to run on their own thread, and events are fired by name with or
 * without a parameter.
 */
package com.britevio.f2fpoker.core.interfaces;

public interface IEventManager {

    void subscribe(String eventname, final Runnable callback);

    void subscribe(String eventname, final ParamRunnable callback, boolean ownThread);

    void subscribe(String eventname, final Runnable callback, boolean ownThread);

    void subscribe(String eventname, final ParamRunnable callback);

    void fireEvent(String eventname, Object param);

    void fireEvent(String eventname);
}
