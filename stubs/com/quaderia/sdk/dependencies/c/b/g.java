// Stand-in for the repackaged Tape SerializedConverter; hands on to com.squareup:tape:1.2.3.
package com.quaderia.sdk.dependencies.c.b;

import com.squareup.tape.SerializedConverter;

import java.io.Serializable;

/**
 * Converts queued objects with Java serialization.
 */
public class g<T extends Serializable> extends SerializedConverter<T> implements b.a_2<T> {
}
