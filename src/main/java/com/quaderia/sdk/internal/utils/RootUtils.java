package com.quaderia.sdk.internal.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Root detection: well-known su and Superuser files, and a shell lookup of the su binary.
 */
public final class RootUtils {

    static final String[] ROOT_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su"
    };

    private RootUtils() {
    }

    public static boolean checkRootIndicators() {
        for (String path : ROOT_PATHS) {
            // Any one of these files being present counts as root.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs a shell command and returns its output lines.
     */
    public static final class ShellRunner {

        public enum Command {
            check_su_binary(new String[] {"/system/xbin/which", "su"});

            final String[] command;

            Command(String[] command) {
                this.command = command;
            }
        }

        /**
         * The command's standard output lines, or null when it printed nothing or could not run.
         */
        public static List<String> run(Command command) {
            Process process = null;
            try {
                // The array form starts which directly, with no shell parsing of the arguments.
                process = Runtime.getRuntime().exec(command.command);
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                List<String> lines = new ArrayList<String>();
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
                // Empty output, as when which finds no su, comes back as null, the same as a
                // failure.
                return lines.isEmpty() ? null : lines;
            } catch (Exception e) {
                // Any failure to start or read the command, such as a missing which binary, gives
                // null.
                return null;
            } finally {
                if (process != null) {
                    // Destroyed on every path, so no child process is left behind.
                    process.destroy();
                }
            }
        }
    }
}
