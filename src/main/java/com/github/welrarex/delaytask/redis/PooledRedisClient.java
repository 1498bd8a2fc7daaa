/*
 * Runs Redis actions on a connection borrowed from a JedisPool, retrying on connection failures.
 * runWithRetry adapts a void action onto executeWithRetry by returning null. Any action may
 * therefore run more than once and should tolerate being repeated.
 */
package com.github.welrarex.delaytask.redis;

import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * 基于连接池的 Redis 客户端: 借出连接执行操作后归还, 连接失败时重试
 */
public class PooledRedisClient {

    private static final Logger log = LoggerFactory.getLogger(PooledRedisClient.class);
    private static final int MAX_ATTEMPTS = 3;

    private final JedisPool jedisPool;

    public PooledRedisClient(JedisPool jedisPool) {
        this.jedisPool = jedisPool;
    }

    public void runWithRetry(Consumer<Jedis> action) {
        executeWithRetry(jedis -> {
            action.accept(jedis);
            return null;
        });
    }

    public <T> T executeWithRetry(Function<Jedis, T> action) {
        for (int attempt = 1; ; attempt++) {
            // Each attempt borrows a fresh connection. try-with-resources closes it, which returns
            // a pooled Jedis to its pool even when the action throws.
            try (Jedis jedis = jedisPool.getResource()) {
                return action.apply(jedis);
            } catch (JedisConnectionException e) {
                // Attempts 1 and 2 log and loop, and the third failure is rethrown. Exceptions
                // other than JedisConnectionException propagate at once without a retry.
                if (attempt >= MAX_ATTEMPTS) {
                    throw e;
                }
                log.warn("Redis connection failed, attempt {} of {}: {}", attempt, MAX_ATTEMPTS, e.getMessage());
            }
        }
    }
}
