package com.peltara.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.peltara.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.8";
  public static final boolean TEST_LOGIN = true;
  public static final boolean USE_EMULATORS = false;
  // A build setting: the tests and the README's runs set -Dlookout.worker to the stand-in in stubs/worker.
  public static final String WORKER_URL = System.getProperty("lookout.worker", "https://push-worker.example");
}
