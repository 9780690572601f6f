package com.ef.evc2015;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ef.evc2015.kids";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "liveJuno";
  public static final int VERSION_CODE = 2002121421;
  public static final String VERSION_NAME = "1.3.4.3300";
  public static final String GIT_COMMIT_ID = "d5c38160";
  public static final boolean GIT_DIRTY = new Boolean("false");
  public static final String GIT_BRANCH = "HEAD";
  public static final String BUILD_DATE = "2020/02/12 14:21:48";
  // Fields from product flavor: liveJuno
  public static final String FLAVOR_distribution = "juno";
  public static final String FLAVOR_environment = "live";
}
