/*
 * Reads a YAML file into a YamlConfig with a Jackson ObjectMapper over a YAMLFactory, building a
 * new mapper on each call.
 */
package com.elvalio.common.config;

import com.elvalio.common.util.config.YamlConfig;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;

public class ConfigLoader {

    public static YamlConfig readYaml(File file) throws IOException {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        return mapper.readValue(file, YamlConfig.class);
    }

}
