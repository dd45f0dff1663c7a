/* Stand-in for the hosting platform: a language enabled for multi-language texts. */
package kd.bos.inte.api;

public class EnabledLang {
    /** The language's code, such as zh_CN. */
    public String number;
    public String name;
    private final boolean isDefault;

    public EnabledLang(String number, String name, boolean isDefault) {
        this.number = number;
        this.name = name;
        this.isDefault = isDefault;
    }

    public String getNumber() {
        return number;
    }

    public boolean getIsDefault() {
        return isDefault;
    }
}
