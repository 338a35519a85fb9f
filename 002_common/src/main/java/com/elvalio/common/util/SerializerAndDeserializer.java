package com.elvalio.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Holds one shared ObjectMapper for the whole process. Changing its settings through getInstance
 * affects every caller.
 */
public class SerializerAndDeserializer {

    private final static ObjectMapper mapper = new ObjectMapper();

    public static ObjectMapper getInstance() {
        return mapper;
    }

    public static String serialize(Object object) throws JsonProcessingException {
        return getInstance().writeValueAsString(object);
    }

    public static <T> T deserialize(String json, Class<T> valueType) throws JsonProcessingException {
        return getInstance().readValue(json, valueType);
    }

    /**
     * Private so the class is only used through its static methods.
     */
    private SerializerAndDeserializer() {
    }
}
