/*
 * Test helper: checks on the lines the shell printed.
 */
package kd.bd.assistant.country;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;

final class Lines {

    static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    private Lines() {
    }

    /** The first line holding every fragment, or fails. */
    static String has(List<String> lines, String... fragments) {
        for (String line : lines) {
            boolean all = true;
            for (String fragment : fragments) {
                all &= line.contains(fragment);
            }
            if (all) {
                return line;
            }
        }
        return fail("no line with " + List.of(fragments) + " in " + lines);
    }

    /** Fails when a line holds the fragment. */
    static void none(List<String> lines, String fragment) {
        for (String line : lines) {
            if (line.contains(fragment)) {
                fail("unexpected line " + line + " in " + lines);
            }
        }
    }

    /** How many lines hold the fragment. */
    static void count(List<String> lines, String fragment, int expected) {
        assertEquals(expected, lines.stream().filter(l -> l.contains(fragment)).count(), lines.toString());
    }
}
