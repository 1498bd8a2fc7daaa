package com.github.welrarex.toolbox.cache.redis;

import java.util.List;

/**
 * Stand-in for the maker's common library (not served by any registry): handles each batch of keys that a
 * {@link RedisStore#scan} finds.
 */
public interface RedisScanCallback {

    void handle(List<String> keys);
}
