// Stand-in for the host platform: text helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Objects;

public class StringUtils {

    public static boolean equals(CharSequence a, CharSequence b) {
        return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
    }

    /** The pieces between any of the separator characters, empty pieces left out. */
    public static String[] split(String text, String separatorChars) {
        if (text == null) {
            return null;
        }
        String regex = "[" + java.util.regex.Pattern.quote(separatorChars) + "]";
        return Arrays.stream(text.split(regex)).filter(piece -> !piece.isEmpty()).toArray(String[]::new);
    }
}
