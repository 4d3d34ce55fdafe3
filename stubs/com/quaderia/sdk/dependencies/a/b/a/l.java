// Stands in for the repackaged image library's scale mode, written from the SDK's callers.
package com.quaderia.sdk.dependencies.a.b.a;

/**
 * How a decoded image fits the wanted size: a = fit inside it (icons), b = fill it and crop
 * (backgrounds, push pictures).
 */
public enum l {
    a, b
}
