package net.obsavex.cloud.redis;

import java.nio.charset.StandardCharsets;

import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * Values of the Redis templates (applicationContext.xml): a String is stored as its UTF-8 text, as
 * the string template stores it, so producers and workers read each other's queues, hashes and
 * messages whichever template they hold; any other value is Java-serialized. Read back, a Java
 * serialization stream (it starts with 0xAC 0xED, which no UTF-8 text does) gives the object,
 * anything else the text.
 */
public class TextOrObjectRedisSerializer implements RedisSerializer<Object> {

	private final JdkSerializationRedisSerializer objects = new JdkSerializationRedisSerializer();

	@Override
	public byte[] serialize(Object value) {
		// Only String instances take this path; a char[] or byte[] is Java-serialized.
		if (value instanceof String) {
			return ((String) value).getBytes(StandardCharsets.UTF_8);
		}
		return objects.serialize(value);
	}

	@Override
	public Object deserialize(byte[] bytes) {
		// Null input, as for a missing key, gives null.
		if (bytes == null) {
			return null;
		}
		// Two bytes are needed for the mark. A shorter value is read as text, and an empty array
		// gives "".
		if (bytes.length > 1 && bytes[0] == (byte) 0xAC && bytes[1] == (byte) 0xED) {
			return objects.deserialize(bytes);
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
