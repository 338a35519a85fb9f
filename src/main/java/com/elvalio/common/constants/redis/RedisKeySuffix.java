/*
 * Builds Redis keys by appending a suffix to a prefix, with no separator added.
 */
package com.elvalio.common.constants.redis;

public class RedisKeySuffix {
    /**
     * The suffix carries its own leading colon: getKey("alice", ":user:dto") gives "alice:user:dto".
     */
    public static String getKey(String prefix, String suffix) {
        return prefix + suffix;
    }
}
