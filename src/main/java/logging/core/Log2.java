package logging.core;

import sdk.logging.Logger;

/**
 * The SDK logger under the name some call sites use.
 */
public class Log2 extends Logger {
}
