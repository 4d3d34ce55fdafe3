// Stand-in for the repackaged Tape FileObjectQueue; hands on to com.squareup:tape:1.2.3.
package com.quaderia.sdk.dependencies.c.b;

import com.squareup.tape.FileObjectQueue;

import java.io.File;
import java.io.IOException;

/**
 * A crash-safe queue of objects kept in one file, each written through the converter.
 */
public class b<T> extends FileObjectQueue<T> implements c<T> {

    public b(File file, a_2<T> converter) throws IOException {
        super(file, converter);
    }

    /**
     * Turns queued objects into bytes and back.
     */
    public interface a_2<T> extends FileObjectQueue.Converter<T> {
    }
}
