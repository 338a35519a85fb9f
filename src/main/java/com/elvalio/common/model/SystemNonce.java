/*
 * Supplies one shared 16-character random nonce kept in Redis under "system:nonce" as
 * "nonce:generationMillis". getNonce reads that key only while its static cached string is null,
 * then works from the cached copy. When the stored value is empty or more than five minutes old, a
 * new nonce is made, cached and written back with setAsync, so the caller gets it without waiting
 * for the write.
 */
package com.elvalio.common.model;

import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.error.InvalidSerializedValueException;
import com.elvalio.common.util.TextUtils;
import com.elvalio.common.util.TimeUtil;

import java.security.NoSuchAlgorithmException;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@ToString
@EqualsAndHashCode
public class SystemNonce {
	private final String nonce;
	private final long generationTime;
	static  Logger logger = LoggerFactory.getLogger("SystemNonce");
	/**
	 * Static cache of the last serialized nonce, shared by all calls in this process and never
	 * cleared here.
	 */
	private static String serializedNonce = null;

	private SystemNonce() throws NoSuchAlgorithmException {
		this.nonce = TextUtils.randomString(16);
		this.generationTime = System.currentTimeMillis();
	}

	private SystemNonce(String nonce, long generationTime) {
		this.nonce = nonce;
		this.generationTime = generationTime;
	}

	public String serialize() {
		return this.nonce + ":" + this.generationTime;
	}

	/**
	 * Only the first two ':'-separated parts are used; for example "ab12:5000" gives nonce "ab12"
	 * and time 5000. A non-numeric time part throws NumberFormatException rather than the declared
	 * exception.
	 */
	public static SystemNonce deserialize(String serializedNonce) throws InvalidSerializedValueException {
		String[] parts = serializedNonce.split(":");
		if (parts.length > 1) {
			String nonce = parts[0];
			long nonceTime = Long.parseLong(parts[1]);
			return new SystemNonce(nonce, nonceTime);
		} else {
			throw new InvalidSerializedValueException(
					"serializedNonce value is of wrong format. Format should be 'nonce:timestamp'");
		}
	}

	public static String getNonce(RedisConnector redisConnector)
			throws NoSuchAlgorithmException, InvalidSerializedValueException {
		long st = System.currentTimeMillis();

		if (serializedNonce == null) {
			serializedNonce = redisConnector.get("system:nonce");
		}

		SystemNonce systemNonce;
		if (TextUtils.isEmpty(serializedNonce)) {
			systemNonce = new SystemNonce();
			serializedNonce = systemNonce.serialize();
			redisConnector.setAsync("system:nonce", serializedNonce);
		} else {
			systemNonce = SystemNonce.deserialize(serializedNonce);
			// regenerate the nonce once it is older than five minutes
			if (System.currentTimeMillis() - systemNonce.getGenerationTime() > 5L * TimeUtil.MINUTE) {
				systemNonce = new SystemNonce();
				serializedNonce = systemNonce.serialize();
				redisConnector.setAsync("system:nonce", serializedNonce);
			}
		}

		// Debug timing covers the Redis read and any regeneration.
		logger.debug("getNonce() took {} ms", System.currentTimeMillis() - st);

		return systemNonce.getNonce();
	}
}
