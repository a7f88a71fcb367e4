package com.zalvavik.liveplay;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * Prefix follows the application ID, not the Java package.
     */
    public static final String C2D_MESSAGE = "com.zalvavik.liveup.permission.C2D_MESSAGE";
  }
}
