/*
 * Empty public class with only a no-argument constructor.
 */
package com.pelvaro.browser;

public class DataBindingInfo {
    public DataBindingInfo() {
    }
}
