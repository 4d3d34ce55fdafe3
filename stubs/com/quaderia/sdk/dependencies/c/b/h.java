// Stand-in for the repackaged Tape Task; hands on to com.squareup:tape:1.2.3.
package com.quaderia.sdk.dependencies.c.b;

import com.squareup.tape.Task;

/**
 * A serializable unit of work kept in a task queue; execute is given a callback.
 */
public interface h<T> extends Task<T> {
}
