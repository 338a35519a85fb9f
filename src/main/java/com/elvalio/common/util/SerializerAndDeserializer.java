package com.elvalio.common.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * The {@code SerializerAndDeserializer} class provides simple methods for converting {@code Object} to and from {@code Json} using {@code Jackson} or {@code Gson}.
 * Each nested class includes a static method {@code getInstance} to retrieve a reusable mapper instance for serialization and deserialization purposes.
 * For {@code Jackson}, {@code JsonInclude} is set to {@code NON_NULL} so that the resulting json does not contain any null-value fields.
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class SerializerAndDeserializer {
    public static class GsonInstance {
        private static final Gson gson = new Gson();

        public static Gson getInstance() {
            return gson;
        }

        public static String toJson(Object object) throws JsonSyntaxException {
            return gson.toJson(object);
        }

        public static <T> T fromJson(String string, Class<T> className) throws JsonSyntaxException {
            return gson.fromJson(string, className);
        }
    }

    public static class JacksonInstance {
        private static final ObjectMapper mapper;

        static {
            mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        }

        public static ObjectMapper getInstance() {
            return mapper;
        }

        public static String serialize(Object object) throws Exception {
            return mapper.writeValueAsString(object);
        }

        public static <T> T deserialize(String string, Class<T> className) throws Exception {
            return mapper.readValue(string, className);
        }
    }
}
