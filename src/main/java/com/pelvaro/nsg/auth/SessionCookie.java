package com.pelvaro.nsg.auth;

/**
 * A cookie the gateway set; two are the same when their names are (in any case).
 */
public class SessionCookie {
    private final String name;
    private final String value;

    public SessionCookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SessionCookie && ((SessionCookie) other).name.equalsIgnoreCase(name);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase(java.util.Locale.ENGLISH).hashCode();
    }

    /** The Cookie-header form, name=value. */
    @Override
    public String toString() {
        return name + "=" + value;
    }
}
