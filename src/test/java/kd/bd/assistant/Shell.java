/*
 * Test helper: the shell on a fresh copy of the seed; run gives the lines the commands printed.
 */
package kd.bd.assistant;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import host.HostShell;
import host.Out;

public final class Shell {

    private Shell() {
    }

    /** Reloads the seed (settings and records) and puts the home page in front. */
    public static void reset() {
        try {
            HostShell.start("stubs/data/seed.json");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Out.clear();
    }

    /** Runs the commands and gives what they printed. */
    public static List<String> run(String... commands) {
        Out.clear();
        for (String command : commands) {
            HostShell.run(command);
        }
        return Out.lines();
    }

    /** The printed line that starts with the prefix, or fails. */
    public static String line(List<String> lines, String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).findFirst()
                .orElseThrow(() -> new AssertionError("no line " + prefix + " in " + lines));
    }
}
