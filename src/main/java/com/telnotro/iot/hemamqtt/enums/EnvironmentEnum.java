/*
 * Maps the integer environment codes 0, 1 and 2 to a display name, log key and abbreviation. The
 * static lookups scan all constants and return null for an unknown code, while isValidEnviroCode
 * returns false for it.
 */
package com.telnotro.iot.hemamqtt.enums;

public enum EnvironmentEnum {
    /**
     * daily（测试环境）
     */
    ENVIRONMENT_DAILY("日常", "daily", "DAILY", 0),
    /**
     * pre（预发环境）
     */
    ENVIRONMENT_STAGING("预发", "staging", "PRE", 1),
    /**
     * online（线上环境）
     */
    ENVIRONMENT_PRODUCTION("线上", "production", "", 2);

    private String enviroName;
    private String logKey;
    private String abbreviation;
    /**
     * The value that every lookup below compares against; getIndex and setIndex read and write it.
     */
    private int enviroCode;

    private EnvironmentEnum(String name, String logKey, String abbreviation, int index) {
        this.enviroName = name;
        this.logKey = logKey;
        this.abbreviation = abbreviation;
        this.enviroCode = index;
    }

    /**
     * Example: getName(1) returns the staging display name and getName(5) returns null.
     */
    public static String getName(int index) {
        for (EnvironmentEnum c : EnvironmentEnum.values()) {
            if (c.getIndex() == index) {
                return c.enviroName;
            }
        }
        return null;
    }

    /**
     * Same linear scan as getName, returning the log key instead.
     */
    public static String getLogKey(int index) {
        for (EnvironmentEnum c : EnvironmentEnum.values()) {
            if (c.getIndex() == index) {
                return c.logKey;
            }
        }
        return null;
    }

    public static String getAbbreviation(int index) {
        for (EnvironmentEnum c : EnvironmentEnum.values()) {
            if (c.getIndex() == index) {
                return c.abbreviation;
            }
        }
        return null;
    }

    public String getName() {
        return enviroName;
    }

    public void setName(String name) {
        this.enviroName = name;
    }

    public String getLogKey() {
        return logKey;
    }

    public void setLogKey(String logKey) {
        this.logKey = logKey;
    }

    public int getIndex() {
        return enviroCode;
    }

    public void setIndex(int index) {
        this.enviroCode = index;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    /**
     * The code is unboxed with intValue, so a null code throws NullPointerException rather than
     * returning false.
     */
    public static boolean isValidEnviroCode(Integer enviroCode) {
        for (EnvironmentEnum i : EnvironmentEnum.values()) {
            if (i.getIndex() == enviroCode.intValue()) {
                return true;
            }
        }
        return false;
    }
}
