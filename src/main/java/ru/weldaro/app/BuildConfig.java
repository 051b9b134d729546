package ru.weldaro.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.example.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 181;
  public static final String VERSION_NAME = "1.2.165-full";
  public static final boolean AUTONOMOUS = true;
  public static final String BASE_URL = "https://app-host.example/";
}
