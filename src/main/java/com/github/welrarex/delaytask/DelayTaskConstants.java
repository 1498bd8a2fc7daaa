/*
 * Holds the static helpers the delay-task code shares: two switches read from the composite
 * application configuration, and builders for the Redis key names that producers, consumers and
 * tests must agree on. Each key is "delaytask" joined to its parts by colons. A queue name that
 * holds a colon, such as "order:dead", simply makes a longer key.
 */
package com.github.welrarex.delaytask;

import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;

/**
 * 延时任务的配置开关与 Redis 键
 */
public final class DelayTaskConstants {

    /**
     * Private, so the holder is never instantiated.
     */
    private DelayTaskConstants() {
    }

    public static final class DelayTaskConfig {

        /** 配置 delaytask.enabled */
        public static boolean isDelayTaskEnabled() {
            // Read on every call rather than cached, so a changed setting takes effect at the next
            // check; the consumer loop checks it once per round.
            return CompositeAppConfigProperties.getInstance().boolValue("delaytask.enabled");
        }

        /** 配置 delaytask.logger.trace */
        public static boolean isLoggerTraceEnabled() {
            return CompositeAppConfigProperties.getInstance().boolValue("delaytask.logger.trace");
        }
    }

    public static final class RedisKeys {

        /** 分组的延时队列(sorted set): delaytask:{group}:{queue} */
        public static String buildKey(String group, String queue) {
            // For group test-group and queue order this gives delaytask:test-group:order.
            return ToolBox.Strings.concat("delaytask", ":", group, ":", queue);
        }

        /** 分组的 jobKey -> score 哈希: delaytask:_score_:{group}:{queue} */
        public static String scoreKey(String group, String queue) {
            return ToolBox.Strings.concat("delaytask", ":", "_score_", ":", group, ":", queue);
        }

        /** 队列的订阅分组哈希, 字段为分组: delaytask:_tsr_:{queue} */
        public static String tsrKey(String queue) {
            return ToolBox.Strings.concat("delaytask", ":", "_tsr_", ":", queue);
        }

        /** 分组消费记录哈希, 字段为消费主机: delaytask:_trace_:{group}:{queue} */
        public static String traceKey(String group, String queue) {
            return ToolBox.Strings.concat("delaytask", ":", "_trace_", ":", group, ":", queue);
        }
    }
}
