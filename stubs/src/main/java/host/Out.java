/*
 * Host stand-in: the effects the platform would show, one tagged line each, printed to standard
 * output and kept so a test can read them.
 */
package host;

import java.util.ArrayList;
import java.util.List;

public final class Out {

    private static final List<String> LINES = new ArrayList<>();

    private Out() {
    }

    public static synchronized void effect(String tag, Object text) {
        String line = "[" + tag + "] " + text;
        LINES.add(line);
        System.out.println(line);
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
    }
}
