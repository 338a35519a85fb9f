/*
 * Pairs an IMEI with a topic name and converts that pair to and from the colon-joined text
 * "imei:rhTopicName". The static serialize builds that text from two plain strings, and
 * deserialize splits it back into an instance.
 */
package com.elvalio.common.model;

import com.elvalio.common.error.InvalidSerializedValueException;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class DeviceSignature {
	
	private final String rhTopicName;
	private final String imei;

	public DeviceSignature(String imei, String rhTopicName) {
		this.rhTopicName = rhTopicName;
		this.imei = imei;
	}
	
	public static String serialize(String imei, String rhTopicName) {
		return imei + ":" + rhTopicName;
	}

	public static DeviceSignature deserialize(String serializedSignature) throws InvalidSerializedValueException {
		// Only the first two pieces are kept, so "123:a:b" yields the topic "a". Trailing empty
		// pieces are dropped by split, so "123:" gives one piece and is rejected below.
		String[] parts = serializedSignature.split(":");

		if (parts.length > 1) {
			String imei = parts[0];
			String rhTopicName = parts[1];
			return new DeviceSignature(imei, rhTopicName);
		} else {
			throw new InvalidSerializedValueException(
					"serializedSignature value is of wrong format. Format should be 'imei:rhTopicName'");
		}
	}
}
