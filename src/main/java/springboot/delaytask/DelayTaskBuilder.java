/*
 * Obtains the RedisStore named REDIS_STORE_DELAYTASK that backs delay tasks, taking its connection
 * settings from one of several configuration sources. fetchDelayTaskRedisStore calls
 * buildDelayTaskRedisStore and keeps calling it, within a time limit, while the result is null.
 * When delaytask.endpoint and delaytask.clientAk are set, buildRedisStoreByEndpointConfig first
 * has queryRedisConfig fetch settings from the endpoint, or from a snapshot kept by
 * DelayTaskConfLocalSave, and merge them into CompositeAppConfigProperties. Only then does it
 * create the store from the delaytask.redis.* keys. A single scheduled job, guarded by monitored,
 * repeats that query afterwards.
 */
package springboot.delaytask;

import com.github.welrarex.BizException;
import com.github.welrarex.Constants;
import com.github.welrarex.delaytask.util.DelayTaskConfLocalSave;
import com.github.welrarex.toolbox.Ref;
import com.github.welrarex.toolbox.TimeoutException;
import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.cache.redis.RedisStore;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;
import com.github.welrarex.toolbox.crypt.MiscCryptor;
import com.github.welrarex.toolbox.thread.ExecutorServiceInstance;
import com.github.welrarex.toolbox.thread.TimeoutThreadExecutor;
import com.github.welrarex.toolbox.utils.ServerApiTemplate;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 各种配置用于初始化延时任务相关构件
 */
public class DelayTaskBuilder {
    static final Logger log = LoggerFactory.getLogger(DelayTaskBuilder.class);
    /**
     * Flipped once by compareAndSet, so at most one refresh job is scheduled no matter how often
     * the endpoint path runs.
     */
    static volatile AtomicBoolean monitored = new AtomicBoolean(false);
    /**
     * Counts merges in queryRedisConfig; the detailed map is logged only while this is 0 or 1.
     */
    static volatile int counter = 0;

    public static RedisStore fetchDelayTaskRedisStore() {
        RedisStore store = buildDelayTaskRedisStore();
        // The poll loop runs only while the holder is empty, so a non-null first result is
        // returned straight away.
        Ref holder = Ref.create(store);
        try {

            // Retries after a short sleep until a ready store appears. The 60_000L limit ends in a
            // TimeoutException, which is rethrown as BizException. An interrupt during the sleep
            // is ignored and the loop continues.
            TimeoutThreadExecutor.execute(() -> {
                while (null == holder.getObject()) {
                    try {
                        Thread.sleep(ToolBox.Numbers.random(10L, 50L));
                    } catch (InterruptedException ie) {
                    }
                    RedisStore required = buildDelayTaskRedisStore();
                    if (null != required && required.isReady()) {
                        holder.setObject(required);
                        break;
                    }
                }
            }, 60_000L);
        } catch (TimeoutException e) {
            throw new BizException("Build RedisStore for DelayTask failed", e);
        }
        return (RedisStore)holder.getObject();
    }

    public static RedisStore buildDelayTaskRedisStore() {
        // An already registered store under this name is reused if ready, so repeated calls do not
        // create another one.
        Map<String, RedisStore> map = RedisStore.presentAll();
        if (null != map && null != map.get("REDIS_STORE_DELAYTASK") && map.get("REDIS_STORE_DELAYTASK").isReady()) {
            return map.get("REDIS_STORE_DELAYTASK");
        }

        String endpoint = CompositeAppConfigProperties.getInstance().getValue("delaytask.endpoint");
        String clientAk = CompositeAppConfigProperties.getInstance().getValue("delaytask.clientAk");
        // Endpoint configuration takes precedence over direct host settings whenever both endpoint
        // and clientAk are non-blank.
        if (ToolBox.Strings.areNotBlank(endpoint, clientAk)) {
            return buildRedisStoreByEndpointConfig();
        }

        String host = "";
        String password = "";
        int port = -1;
        int db = -1;
        String[] configKeys = null;

        // delaytask.redis.host wins; the spring.redis.* keys are used only when it is blank, and
        // configKeys records which set createRedisStore should read.
        host = CompositeAppConfigProperties.getInstance().getValue("delaytask.redis.host");
        if (ToolBox.Strings.isNotBlank(host)) {
            password = CompositeAppConfigProperties.getInstance().getValue("delaytask.redis.password");
            port = CompositeAppConfigProperties.getInstance().intValue("delaytask.redis.port", -1);
            db = CompositeAppConfigProperties.getInstance().intValue("delaytask.redis.db");
            configKeys = new String[] {"delaytask.redis.host", "delaytask.redis.port", "delaytask.redis.password", "delaytask.redis.db"};
        } else {
            host = CompositeAppConfigProperties.getInstance().getValue("spring.redis.host");
            password = CompositeAppConfigProperties.getInstance().getValue("spring.redis.password");
            port = CompositeAppConfigProperties.getInstance().intValue("spring.redis.port", -1);
            db = CompositeAppConfigProperties.getInstance().intValue("spring.redis.database");
            configKeys = new String[] {"spring.redis.host", "spring.redis.port", "spring.redis.password", "spring.redis.database"};
        }

        // Null is the "not yet" signal that fetchDelayTaskRedisStore polls on. For example, an
        // unset spring.redis.port yields -1 here, so the method returns null.
        if (ToolBox.Strings.isAnyBlank(host, password) || port == -1 || db == -1) {
            log.warn("No suitable redisConfig for DelayTask RedisStore => Waiting.....");
            return null;
        }
        return RedisStore.createRedisStore("REDIS_STORE_DELAYTASK", configKeys);
    }

    static RedisStore buildRedisStoreByEndpointConfig() {
        String endpoint = CompositeAppConfigProperties.getInstance().getValue("delaytask.endpoint");
        String clientAk = CompositeAppConfigProperties.getInstance().getValue("delaytask.clientAk");
        Ref akHolder = Ref.create(clientAk);
        // A clientAk containing '/', '=' or '+' is treated as ciphertext and replaced by
        // MiscCryptor.decrypt's result; otherwise it is used as given. The holder lets the
        // scheduled lambda reuse the same value.
        if (ToolBox.Strings.containsAny(clientAk, "/", "=", "+")) {
            akHolder.setObject(MiscCryptor.decrypt(clientAk));
        }
        // Must run before createRedisStore, because the store reads delaytask.redis.* keys that
        // this query merges into the configuration.
        queryRedisConfig(endpoint, (String) akHolder.getObject());
        if (monitored.compareAndSet(false, true)) {
            // Re-queries every 5 minutes after a 3-minute first delay and merges the new values
            // into configuration. The store already created is not rebuilt here.
            ExecutorServiceInstance.get().scheduleAtFixedRate(() -> {
                queryRedisConfig(endpoint, (String) akHolder.getObject());
            }, 3L, 5L, TimeUnit.MINUTES);
        }

        return RedisStore.createRedisStore("REDIS_STORE_DELAYTASK", new String[] {
                "delaytask.redis.host", "delaytask.redis.port", "delaytask.redis.password", "delaytask.redis.db"
        });
    }

    static void queryRedisConfig(String endpoint, final String ak) {
        Map<String, String> headerMap = ToolBox.Maps.createStringMap("group", MiscCryptor.encrypt(CompositeAppConfigProperties.getInstance().getValue("delaytask.groupId")));
        Map<String, String> paramMap = ToolBox.Maps.createStringMap("requestKey", "DelayTaskRedisConfig");
        // invokeFlag becomes true only when the endpoint returns non-blank text that decrypts with
        // ak into a non-empty map; otherwise the local snapshot is the fallback.
        boolean invokeFlag = false;
        Map<String, String> map = null;
        String remoteText = null;
        try {
            String encryptedText = ServerApiTemplate.invoke(String.class, endpoint, ak, paramMap, headerMap);
            if(ToolBox.Strings.isNotBlank(encryptedText)) {
                String lines = MiscCryptor.decrypt(encryptedText, ak);
                map = ToolBox.Maps.toMap(lines, "\r\n");
                invokeFlag = ToolBox.Maps.isNotEmpty(map);
                remoteText = encryptedText;
            }
            if (log.isInfoEnabled()) {
                log.info("Remote DelayTaskRedisConfig: {}", encryptedText);
            }
            // finalMap starts from the remote map, and snapshot entries are added only when the
            // remote call gave nothing usable.
            Map<String, String> finalMap = ToolBox.Maps.newHashMap(map);
            if(!invokeFlag) {
                String filename = snapshotFilename(endpoint, ak);
                try {
                    String localText = DelayTaskConfLocalSave.getInstance().readSnapshots(filename);
                    String decodeLines = MiscCryptor.decrypt(localText, ak);
                    if(ToolBox.Strings.isNotBlank(decodeLines)) {
                        finalMap.putAll(ToolBox.Maps.toMap(decodeLines, "\r\n"));
                        log.warn("Delaytask read conf from local: {} - {}", filename, localText);
                    }
                } catch (Exception e) {
                    log.error("Delaytask read conf from local error: {}", e.getMessage());
                }
            }
            if(ToolBox.Maps.isNotEmpty(finalMap)) {
                // Merges snapshot values too, so the store can still be created while the endpoint
                // is unreachable.
                CompositeAppConfigProperties.getInstance().merge(finalMap);

                // counter++ is a post-increment: the first merge sees 0 and the second sees 1, so
                // both log; the third sees 2 and is skipped.
                if (log.isInfoEnabled() && 1 >= counter++) {
                    log.info("DelayTaskRedisConfig Map: {}", Constants.Environments.LINE_SEPARATER);
                    for( Map.Entry<String, String> elem : finalMap.entrySet() ) {
                        // Values for the host and password keys pass through
                        // ToolBox.Strings.filter before logging; other values are logged as they
                        // are.
                        boolean encrypt = ToolBox.Strings.equalsAny(elem.getKey(), "delaytask.redis.host", "delaytask.redis.password");
                        log.info("{} = {}", elem.getKey(), (encrypt ? ToolBox.Strings.filter(elem.getValue()) : elem.getValue()), Constants.Environments.LINE_SEPARATER );
                    }
                }
            }
        } finally {
            // Stores the still-encrypted remote text, which the fallback path later decrypts with
            // the same ak. Because this sits in finally, the snapshot is saved even if the merge
            // or logging throws after a good response. Nothing is written when invoke throws or
            // returns nothing usable.
            if(invokeFlag && ToolBox.Strings.isNotBlank(remoteText)) {
                String filename = snapshotFilename(endpoint, ak);
                try {
                    DelayTaskConfLocalSave.getInstance().snapshots(filename, remoteText);
                } catch (Exception e) {
                    log.error("Delaytask conf save to local error: {}", e.getMessage());
                }
            }
        }
    }


    static String snapshotFilename(String endpoint, String ak) {
        // The name depends on both endpoint and key: endpoint "e" with ak "k" hashes "e|k".
        // Different endpoints or keys therefore keep separate snapshots.
        String keySource = ToolBox.Strings.concat(endpoint, "|", ak);
        return ToolBox.MD5.getMd5(keySource);
    }

}
