/*
 * Prints each message unchanged as one line on standard output, with no level or timestamp.
 */
package com.telnotro.iot.hemamqtt.util;

/**
 * 日志输出到标准输出。
 */
public class LogUtil {

    public static void print(String message) {
        System.out.println(message);
    }
}
