/*
 * Reads a YAML file into one of the config classes and supplies the inclusive random helpers that
 * their server pickers use.
 */
package com.elvalio.common.util.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ThreadLocalRandom;

public class ConfigLoader {

    public static<T> T  readYaml(File  file,Class<T> valueType) throws  IOException{
        ObjectMapper mapper=new ObjectMapper(new YAMLFactory());
        return mapper.readValue(file,valueType);
    }

    /**
     * Both bounds are inclusive, so random(3) yields 0 to 3.
     */
    public static int random(int range) {
        return ThreadLocalRandom.current().nextInt(0, range + 1);
    }

    public static int random(int start, int end) {
        // The swap lets callers pass the bounds in either order: random(7, 3) and random(3, 7)
        // both yield 3 to 7.
        if (start > end) {
            int temp = end;
            end = start;
            start = temp;
        }
        return start + random(end - start);
    }
}
