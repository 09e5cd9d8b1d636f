/*
 * Stateless static string helpers.
 */
package com.af.v4.system.common.core.utils;

/**
 * 字符串工具类
 */
public class StringUtils {

    /**
     * 判断字符串是否为空（null 或 ""）
     */
    public static boolean isEmpty(String str) {
        // The null test runs first, so isEmpty is never called on a null reference.
        return str == null || str.isEmpty();
    }
}
