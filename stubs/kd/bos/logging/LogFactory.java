/* Stand-in for the platform's LogFactory (the platform is not here): prints to stderr with {} filled. */
package kd.bos.logging;

public final class LogFactory {
    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getSimpleName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void print(String level, String format, Object[] args, Throwable t) {
            StringBuilder sb = new StringBuilder();
            int used = 0;
            int from = 0;
            String text = String.valueOf(format);
            int at;
            while (args != null && used < args.length && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(args[used++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            if (t == null && args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
                t = (Throwable) args[args.length - 1];
            }
            // This stub prints every call straight to stderr, rather than through the platform's
            // configured logging.
            synchronized (System.err) {
                System.err.println(level + " [" + Thread.currentThread().getName() + "] " + name + " - " + sb);
                if (t != null) {
                    t.printStackTrace();
                }
            }
        }

        public void info(String msg) {
            print("INFO", msg, null, null);
        }

        public void info(String format, Object... args) {
            print("INFO", format, args, null);
        }

        public void warn(String msg) {
            print("WARN", msg, null, null);
        }

        public void warn(String msg, Throwable t) {
            print("WARN", msg, null, t);
        }

        public void error(String msg) {
            print("ERROR", msg, null, null);
        }

        public void error(String format, Object... args) {
            print("ERROR", format, args, null);
        }

        public void error(String msg, Throwable t) {
            print("ERROR", msg, null, t);
        }

        public void error(Throwable t) {
            print("ERROR", String.valueOf(t), null, t);
        }
    }
}
