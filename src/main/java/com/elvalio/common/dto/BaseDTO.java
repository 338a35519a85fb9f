/*
 * Gives implementing DTOs a default toJSON that serializes the object with the shared Jackson
 * serializer.
 */
package com.elvalio.common.dto;

import com.elvalio.common.util.SerializerAndDeserializer;

import java.io.Serializable;

public interface BaseDTO extends Cloneable, Serializable {
	default String toJSON() throws Exception {
		return SerializerAndDeserializer.JacksonInstance.serialize(this);
	}
}
