/*
 * Produces random UUID strings through a static method on a class that cannot be instantiated.
 */
package com.elvalio.common.util;

import java.util.UUID;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class UuidUtil {
    private static final Logger logger = LoggerFactory.getLogger(UuidUtil.class);

    /**
     * Returns the standard 36-character hyphenated form.
     */
    public static synchronized String getUUID() {
        return UUID.randomUUID().toString();
    }
}
