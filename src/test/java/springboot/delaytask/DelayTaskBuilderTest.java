package springboot.delaytask;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.welrarex.toolbox.cache.redis.RedisStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/** The Redis settings from delaytask.redis.* or spring.redis.* (the tests' application.properties holds the latter, db 0). */
class DelayTaskBuilderTest {
    static final String[] DELAYTASK_REDIS = {"delaytask.redis.host", "delaytask.redis.port", "delaytask.redis.password", "delaytask.redis.db"};

    static int dbOf(RedisStore store) {
        try (Jedis jedis = store.getJedisPool().getResource()) {
            return jedis.getDB();
        }
    }

    /** Closes the stores opened, so that the next build opens one anew from the settings. */
    @AfterEach
    void closeStores() {
        RedisStore.presentAll().values().forEach(store -> store.getJedisPool().close());
        for (String key : DELAYTASK_REDIS) {
            System.clearProperty(key);
        }
        System.clearProperty("spring.redis.password");
    }

    @Test
    void delaytaskRedisSettingsComeBeforeSpringRedisSettings() {
        String[] values = {"127.0.0.1", "6390", "delaytask", "1"};
        for (int i = 0; i < values.length; i++) {
            System.setProperty(DELAYTASK_REDIS[i], values[i]);
        }
        RedisStore store = DelayTaskBuilder.fetchDelayTaskRedisStore();
        assertThat(store.isReady()).isTrue();
        assertThat(dbOf(store)).isEqualTo(1);
    }

    @Test
    void springRedisSettingsServeWithoutDelaytaskRedisSettings() {
        RedisStore store = DelayTaskBuilder.fetchDelayTaskRedisStore();
        assertThat(store.isReady()).isTrue();
        assertThat(dbOf(store)).isEqualTo(0);
    }

    @Test
    void noStoreWithoutAPassword() {
        System.setProperty("spring.redis.password", "");
        assertThat(DelayTaskBuilder.buildDelayTaskRedisStore()).isNull();
    }
}
