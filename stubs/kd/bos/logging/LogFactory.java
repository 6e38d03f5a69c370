/* Stand-in for the platform: loggers that write to standard error. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println(owner.getSimpleName() + ": " + message);
            }

            @Override
            public void error(Throwable throwable) {
                System.err.println(owner.getSimpleName() + ": " + throwable);
            }
        };
    }
}
