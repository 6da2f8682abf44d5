package com.pelvaro.browser;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelvaro.browser.droid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "playstore";
  public static final int VERSION_CODE = 27227897;
  public static final String VERSION_NAME = "21.10.0-5";
  public static final String MDX_VERSION = "Release_21.8.5-8";
  public static final String SECUREAPPSCOMMON_VERSION = "Release_21.10.0-+";
  public static final String SECUREMAIL_PACKAGE_NAME = "com.pelvaro.mail.droid";
  public static final String VIEWCERTIFICATE_VERSION = "Release_21.10.0-+";
  public static final String WORXMEDIA_VERSION = "Release_21.10.0-+";
  public static final boolean IS_AUTOMATION = false;
  public static final boolean IS_PLAYSTORE_APP = true;
  public static final boolean IS_BAIDU_STORE = false;
  public static final boolean IS_PRODUCTION_BUILD = true;
}
