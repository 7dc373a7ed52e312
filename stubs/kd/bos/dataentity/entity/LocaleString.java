// Stand-in for the host platform: multi-language text, one value per language.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed to zh_CN in this stub, whereas the platform uses the current user's language.
     */
    public static final String CURRENT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        return get(CURRENT_LANG);
    }

    public void setLocaleValue(String value) {
        put(CURRENT_LANG, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
