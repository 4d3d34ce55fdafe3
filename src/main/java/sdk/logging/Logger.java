package sdk.logging;

import java.util.Arrays;

/**
 * The SDK's one logger. Static calls go to the current printer: log, info and debug to its info
 * channel, warn and error to its error channel. The values, if any, are appended to the message,
 * because printers may ignore them.
 */
public class Logger {

    /**
     * Where log lines go. Until setPrinter is called they go to standard error.
     */
    public abstract static class Printer {
        public abstract void info(String format, Object... values);

        public abstract void error(String format, Object... values);
    }

    /**
     * The default printer drops the values; format() has already appended them to the message.
     */
    static volatile Printer printer = new Printer() {
        @Override
        public void info(String format, Object... values) {
            System.err.println(format);
        }

        @Override
        public void error(String format, Object... values) {
            System.err.println(format);
        }
    };

    protected Logger() {
    }

    public static void setPrinter(Printer printer) {
        // The field is volatile, so calls on other threads pick up the new printer.
        Logger.printer = printer;
    }

    public static void log(String format, Object... values) {
        printer.info(format(format, values), values);
    }

    public static void info(String format, Object... values) {
        printer.info(format(format, values), values);
    }

    public static void debug(String format, Object... values) {
        printer.info(format(format, values), values);
    }

    public static void warn(String format, Object... values) {
        printer.error(format(format, values), values);
    }

    public static void error(String format, Object... values) {
        printer.error(format(format, values), values);
    }

    /**
     * Message plus the error's toString(), e.g. "Load failed: java.io.IOException". The throwable
     * is passed as the single value.
     */
    public static void info(Throwable error, String format) {
        printer.info(format + ": " + error, error);
    }

    public static void error(Throwable error, String format) {
        printer.error(format + ": " + error, error);
    }

    /**
     * Example: ("Retry", 2, "x") gives "Retry [2, x]". With no values the text is left unchanged,
     * so a lone "%" is never parsed.
     */
    static String format(String format, Object... values) {
        if (values.length == 0) {
            return format;
        }
        return format + " " + Arrays.toString(values);
    }
}
