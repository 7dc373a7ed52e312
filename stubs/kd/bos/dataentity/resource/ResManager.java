// Stand-in for the host platform: localized texts; the stand-in has one language, the text given.
package kd.bos.dataentity.resource;

public class ResManager {

    /** The text, formatted with the args only when args are given (so "%%" survives a call with none). */
    public static String loadKDString(String text, String key, String resource, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
