package com.github.welrarex.toolbox.cache.redis;

import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.resps.ScanResult;

/**
 * Stand-in for the maker's common library (not served by any registry): a named Jedis pool, opened from the
 * settings under the keys it is given, and kept by name.
 */
public class RedisStore {
    private static final Map<String, RedisStore> STORES = new ConcurrentHashMap<>();

    private final JedisPool jedisPool;

    private RedisStore(JedisPool jedisPool) {
        this.jedisPool = jedisPool;
    }

    public static Map<String, RedisStore> presentAll() {
        return new HashMap<>(STORES);
    }

    /**
     * Opens a pool on the Redis whose host, port, password and db stand in the settings under the four keys,
     * in that order, and keeps it under the name.
     */
    public static RedisStore createRedisStore(String name, String[] configKeys) {
        CompositeAppConfigProperties conf = CompositeAppConfigProperties.getInstance();
        RedisStore store = new RedisStore(new JedisPool(new JedisPoolConfig(), conf.getValue(configKeys[0]),
                conf.intValue(configKeys[1]), 3000, conf.getValue(configKeys[2]), conf.intValue(configKeys[3])));
        STORES.put(name, store);
        return store;
    }

    /** Whether the server answers. */
    public boolean isReady() {
        try (Jedis jedis = jedisPool.getResource()) {
            return "PONG".equals(jedis.ping());
        } catch (Exception e) {
            return false;
        }
    }

    public JedisPool getJedisPool() {
        return jedisPool;
    }

    /** Scans the keys that match the pattern, handing each batch found to the callback. */
    public void scan(String pattern, int count, RedisScanCallback callback) {
        try (Jedis jedis = jedisPool.getResource()) {
            ScanParams params = new ScanParams().match(pattern).count(count);
            String cursor = ScanParams.SCAN_POINTER_START;
            do {
                ScanResult<String> result = jedis.scan(cursor, params);
                if (!result.getResult().isEmpty()) {
                    callback.handle(result.getResult());
                }
                cursor = result.getCursor();
            } while (!ScanParams.SCAN_POINTER_START.equals(cursor));
        }
    }

    public Set<String> hkeys(String key) {
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.hkeys(key);
        }
    }
}
