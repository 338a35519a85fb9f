/*
 * WEEK works out to 604,800,000 ms, seven days built from MINUTE.
 */
package com.elvalio.common.util;

/**
 * Durations in milliseconds.
 */
public interface TimeUtil {
    long MINUTE = 60 * 1000L;
    long WEEK = 7 * 24 * 60 * MINUTE;
}
