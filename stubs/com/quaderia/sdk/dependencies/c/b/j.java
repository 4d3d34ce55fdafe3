// Stand-in for the repackaged Tape TaskQueue; hands on to com.squareup:tape:1.2.3.
package com.quaderia.sdk.dependencies.c.b;

import com.squareup.tape.TaskQueue;

/**
 * A queue of tasks over a delegate object queue. a, c and d are the short names of add, remove
 * and peek; a calls add, so subclasses that override add see every item.
 */
public class j<T extends h> extends TaskQueue<T> {

    public j(c<T> delegate) {
        super(delegate);
    }

    @Override
    public void add(T task) {
        super.add(task);
    }

    public void a(T task) {
        add(task);
    }

    public void c() {
        remove();
    }

    public T d() {
        return peek();
    }
}
