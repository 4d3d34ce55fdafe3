/*
 * An empty final class with no members.
 */
package com.quaderia.sdk.internal.utils;

public final class Reserved {

}
