package com.elvalio.common.dto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elvalio.common.util.SerializerAndDeserializer;

public interface BaseDTO {
    /**
     * Jackson serialization errors propagate to the caller rather than being caught here.
     */
    default String toJSON() throws JsonProcessingException {
        return SerializerAndDeserializer.serialize(this);
    }
}
