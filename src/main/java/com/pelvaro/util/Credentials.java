/*
 * Holds a user name and password pair, set in a constructor and read back unchanged through the
 * getters. Either value may be null.
 */
package com.pelvaro.util;

/**
 * Class for user credentials.
 *
 */
public class Credentials {

    String mUser = null;
    String mPass = null;

    public Credentials(String user, String password, boolean enableMassCredentialReplacement) {
        mUser = user;
        mPass = password;
    }

    public Credentials(String user, String password) {
        this(user, password, false);
    }

    public String getUser() {
        return mUser;
    }

    public String getPass() {
        return mPass;
    }
}
