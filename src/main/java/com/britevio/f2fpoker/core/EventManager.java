/*
 * Routes named events to subscribed listeners. It keeps two registries, one for plain Runnables
 * and one for ParamRunnables that receive a payload. Each holds, per event name, an ordered list
 * of listeners, each with a flag saying whether it runs on a new thread. Firing walks only the
 * matching registry, so a payload event reaches only ParamRunnable subscribers and a plain event
 * only Runnable ones. The single instance is created lazily, and PokerApplication also registers
 * it in DependencyContainer.
 */
package com.britevio.f2fpoker.core;

import com.britevio.f2fpoker.core.interfaces.IEventManager;
import com.britevio.f2fpoker.core.interfaces.ParamRunnable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class EventManager implements IEventManager {

    private HashMap<String, List<Tuples.Tuple2<Runnable, Boolean>>> actions;
    private HashMap<String, List<Tuples.Tuple2<ParamRunnable, Boolean>>> paramActions;

    private static EventManager instance;

    private EventManager() {

        actions = new HashMap<String, List<Tuples.Tuple2<Runnable, Boolean>>>();
        paramActions = new HashMap<String, List<Tuples.Tuple2<ParamRunnable, Boolean>>>();
    }

    public static EventManager getInstance() {

        if (instance == null)
            instance = new EventManager();

        return instance;
    }

    @Override
    public void fireEvent(String which) {

        List<Tuples.Tuple2<Runnable, Boolean>> listeners = actions.get(which);

        if (listeners != null) {
            for (Tuples.Tuple2<Runnable, Boolean> tuple : listeners) {
                final boolean runSeparate = tuple.t2;
                final Runnable runnable = tuple.t1;

                // Listeners run in subscription order. An inline listener runs on the firing
                // thread and finishes before the next one starts. An ownThread listener gets a
                // fresh Thread and may overlap later listeners. An inline listener that throws
                // stops the ones after it.
                if (runSeparate)
                    new Thread(runnable).start();
                else
                    runnable.run();
            }
        }
    }

    @Override
    public void fireEvent(String which, final Object content) {

        List<Tuples.Tuple2<ParamRunnable, Boolean>> listeners = paramActions.get(which);

        if (listeners != null) {
            for (Tuples.Tuple2<ParamRunnable, Boolean> tuple : listeners) {
                final boolean runSeparate = tuple.t2;
                final ParamRunnable runnable = tuple.t1;

                // content is final so the anonymous Runnable can capture it; every separate-thread
                // listener receives the same object.
                if (runSeparate)
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runnable.run(content);
                        }
                    }).start();
                else
                    runnable.run(content);
            }
        }
    }

    @Override
    public void subscribe(String eventName, final Runnable runnable) {

        subscribe(eventName, runnable, false);
    }

    @Override
    public void subscribe(String eventName, final Runnable runnable, boolean ownThread) {

        List<Tuples.Tuple2<Runnable, Boolean>> listeners = actions.get(eventName);

        // Subscribing the same runnable twice adds it twice, so it then runs twice per fire.
        if (listeners == null) {
            listeners = new LinkedList<Tuples.Tuple2<Runnable, Boolean>>();
            actions.put(eventName, listeners);
        }

        listeners.add(Tuples.tuple2(runnable, ownThread));
    }

    @Override
    public void subscribe(String eventName, final ParamRunnable paramRunnable) {

        subscribe(eventName, paramRunnable, false);
    }

    @Override
    public void subscribe(String eventName, final ParamRunnable paramRunnable, boolean ownThread) {

        List<Tuples.Tuple2<ParamRunnable, Boolean>> listeners = paramActions.get(eventName);

        if (listeners == null) {
            listeners = new LinkedList<Tuples.Tuple2<ParamRunnable, Boolean>>();
            paramActions.put(eventName, listeners);
        }

        listeners.add(Tuples.tuple2(paramRunnable, ownThread));
    }
}
