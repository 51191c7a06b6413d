/* Stand-in for the platform's LocaleString (the platform is not here); written from how this module calls it. */
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    public String getLocaleValue_zh_CN() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
