package com.veltebex.topkeeper.utils;

/**
 * 标准控制模式枚举
 * */

public enum OpenModel {
    /**
     * 普通模式
     * */
    NORMAL, /**
     * 自动模式
     * */
    AUTOOPEN, /**
     * 摇一摇模式
     * */
    SHAKEOPEN;
}
