/* Stand-in for the platform's ResManager (the platform is not here): the given text, formatted with the args. */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;
import java.util.regex.Pattern;

public final class ResManager {
    private static final Pattern INDEXED = Pattern.compile("\\{\\d+}");

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return INDEXED.matcher(text).find() ? MessageFormat.format(text, args) : String.format(text, args);
    }
}
