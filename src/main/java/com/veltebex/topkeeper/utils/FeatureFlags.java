/*
 * Global on/off switches that code can read or change at runtime.
 */
package com.veltebex.topkeeper.utils;

/**
 * 开关配置
 */
public class FeatureFlags {
    public static boolean featureOne = true;
    public static boolean featureTwo = true;
    public static boolean featureThree = false;
}
