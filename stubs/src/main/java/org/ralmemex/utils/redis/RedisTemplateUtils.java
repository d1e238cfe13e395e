package org.ralmemex.utils.redis;

import java.time.Duration;
import java.util.Collection;
import java.util.Set;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * Stand-in for the maker's framework: string keys and JDK-serialized values on the Redis that
 * Spring Boot's spring.data.redis.* settings name.
 */
public class RedisTemplateUtils {

    private final RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();

    public RedisTemplateUtils(RedisConnectionFactory connectionFactory) {
        redisTemplate.setConnectionFactory(connectionFactory);
        redisTemplate.setKeySerializer(RedisSerializer.string());
        redisTemplate.setValueSerializer(new JdkSerializationRedisSerializer(getClass().getClassLoader()));
        redisTemplate.afterPropertiesSet();
    }

    public Object get(String key) {
        return redisTemplate.opsForValue().get(key);
    }

    public void set(String key, Object value, Duration timeToLive) {
        redisTemplate.opsForValue().set(key, value, timeToLive);
    }

    public Set<String> keys(String pattern) {
        return redisTemplate.keys(pattern);
    }

    public void sadd(String key, Object... values) {
        redisTemplate.opsForSet().add(key, values);
    }

    public Set<Object> smembers(String key) {
        return redisTemplate.opsForSet().members(key);
    }

    public void expire(String key, Duration timeToLive) {
        redisTemplate.expire(key, timeToLive);
    }

    public void del(Collection<String> keys) {
        redisTemplate.delete(keys);
    }
}
