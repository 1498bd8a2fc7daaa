package springboot.delaytask;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.welrarex.delaytask.util.DelayTaskConfLocalSave;
import com.github.welrarex.toolbox.cache.redis.RedisStore;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;
import com.github.welrarex.toolbox.crypt.MiscCryptor;
import com.github.welrarex.toolbox.utils.ConfigEndpointServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Redis settings from the config endpoint's stand-in, then from the local snapshot once it is stopped. */
class DelayTaskBuilderEndpointTest {

    @Test
    void settingsComeFromTheEndpointThenFromItsSnapshot(@TempDir Path dir) throws Exception {
        Path settings = Files.writeString(dir.resolve("redis.properties"),
                "delaytask.redis.host=127.0.0.1\ndelaytask.redis.port=6390\ndelaytask.redis.password=delaytask\ndelaytask.redis.db=2\n");
        HttpServer server = ConfigEndpointServer.start(0, settings, "test-ak");
        String endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/config";
        File snapshot = new File(DelayTaskConfLocalSave.getInstance().getDelaytaskPath(), DelayTaskBuilder.snapshotFilename(endpoint, "test-ak"));
        System.setProperty("delaytask.endpoint", endpoint);
        System.setProperty("delaytask.clientAk", MiscCryptor.encrypt("test-ak"));
        try {
            RedisStore store = DelayTaskBuilder.fetchDelayTaskRedisStore();
            assertThat(DelayTaskBuilderTest.dbOf(store)).isEqualTo(2);
            assertThat(MiscCryptor.decrypt(DelayTaskConfLocalSave.getInstance().readSnapshots(snapshot.getName()), "test-ak"))
                    .contains("delaytask.redis.db=2");

            server.stop(0);
            store.getJedisPool().close();
            CompositeAppConfigProperties.getInstance().merge(Map.of("delaytask.redis.db", "9"));
            assertThat(DelayTaskBuilderTest.dbOf(DelayTaskBuilder.fetchDelayTaskRedisStore())).isEqualTo(2);
        } finally {
            server.stop(0);
            snapshot.delete();
        }
    }
}
