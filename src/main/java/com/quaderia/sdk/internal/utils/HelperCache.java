package com.quaderia.sdk.internal.utils;

/**
 * Process-wide helper holder created with the SDK; it keeps no state yet.
 */
public class HelperCache {
}
