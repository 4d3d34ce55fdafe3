// Stand-in for the repackaged Tape ObjectQueue; hands on to com.squareup:tape:1.2.3.
package com.quaderia.sdk.dependencies.c.b;

import com.squareup.tape.ObjectQueue;

/**
 * A queue of objects: add at the tail, peek and remove at the head.
 */
public interface c<T> extends ObjectQueue<T> {
}
