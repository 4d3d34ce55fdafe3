package com.quaderia.sdk.internal;

import com.squareup.otto.Subscribe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide event bus. post delivers the event synchronously, on the posting thread, to every
 * Subscribe method declared by a registered object's class whose one parameter is the event's
 * class. No lock is held while a subscriber runs, so subscribers may post again.
 */
public final class EventBus {
    static final EventBus instance = new EventBus();

    /**
     * post iterates a snapshot, so register or unregister during a delivery does not affect the
     * post in progress.
     */
    final CopyOnWriteArrayList<Subscriber> subscribers = new CopyOnWriteArrayList<>();

    public static EventBus getInstance() {
        return instance;
    }

    public void register(Object target) {
        // Only methods declared by the target's own class are found, inherited ones are not. They
        // may have any visibility.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                method.setAccessible(true);
                // Registering the same object twice adds its subscribers twice, so each event
                // reaches it twice.
                subscribers.add(new Subscriber(target, method));
            }
        }
    }

    public void unregister(Object target) {
        // Compares by identity and removes every subscriber of that target.
        subscribers.removeIf(subscriber -> subscriber.target == target);
    }

    public void post(Object event) {
        for (Subscriber subscriber : subscribers) {
            // The parameter type must equal the event's exact class; a subclass event does not
            // match. A null event throws NullPointerException.
            if (subscriber.method.getParameterTypes()[0] == event.getClass()) {
                try {
                    subscriber.method.invoke(subscriber.target, event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    // A subscriber's unchecked exception or error reaches the poster unchanged.
                    // The remaining subscribers are not called for this event.
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new IllegalStateException(cause);
                }
            }
        }
    }

    static final class Subscriber {
        final Object target;
        final Method method;

        Subscriber(Object target, Method method) {
            this.target = target;
            this.method = method;
        }
    }
}
