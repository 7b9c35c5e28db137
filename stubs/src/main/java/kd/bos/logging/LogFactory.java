/*
 * Stand-in for the platform: loggers that write to standard error, so standard output keeps the
 * effects the shell shows.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        String name = owner.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO " + name + ": " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            @Override
            public void error(String message, Throwable error) {
                System.err.println("ERROR " + name + ": " + message + " " + error);
            }

            @Override
            public void error(String message, Object detail) {
                System.err.println("ERROR " + name + ": " + message + " " + detail);
            }
        };
    }
}
