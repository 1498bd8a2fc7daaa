/*
 * Starts, for each configured queue, a thread that moves due jobs from this group's Redis sorted
 * set onto a Guava async event bus. Start-up runs in a fixed order. It reads the group id, probes
 * the Redis server for its version and for cjson, registers the subscriber beans, and only then
 * records the group under each queue and starts that queue's thread. Each thread builds its keys
 * from the group id, so that id must be set first. Subscribers are found by their @Subscribe
 * methods and receive the job's entity converted back to its recorded class.
 */
package com.github.welrarex.delaytask.impl;

import com.alibaba.fastjson.JSON;
import com.github.welrarex.delaytask.DelayJob;
import com.github.welrarex.delaytask.DelayQueueConsumer;
import com.github.welrarex.delaytask.DelayQueueProducer;
import com.github.welrarex.delaytask.DelayTaskConstants;
import com.github.welrarex.delaytask.redis.PooledRedisClient;
import com.github.welrarex.delaytask.redis.RedisLua;
import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;
import com.github.welrarex.toolbox.utils.ThreadLocalDateFormatter;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.Subscribe;

import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * 延时队列消费实现: 为配置的每个队列登记本应用分组并启动消费线程, 把到期任务的实体投递给应用中带 Guava @Subscribe 方法的 Bean
 */
public class DelayQueueConsumerImpl implements DelayQueueConsumer, InitializingBean, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(DelayQueueConsumerImpl.class);

    protected String groupId;
    protected PooledRedisClient pooledRedisClient;
    protected DelayQueueProducer delayQueueProducer;
    /**
     * Handlers run on a cached thread pool, so post returns without waiting for the subscriber to
     * finish.
     */
    protected final AsyncEventBus asyncEventBus = new AsyncEventBus("delaytask", Executors.newCachedThreadPool());
    /**
     * Holds one thread per queue name; see registerConsumerThread.
     */
    protected final Map<String, Thread> queueConsumerMap = new ConcurrentHashMap<>();
    /**
     * Set by the start-up probe and read when the pop script is built, which selects the shape of
     * each returned entry.
     */
    protected final AtomicBoolean cJsonSupported = new AtomicBoolean(false);
    protected volatile String redisVersion;
    private ApplicationContext applicationContext;

    public void setPooledRedisClient(PooledRedisClient pooledRedisClient) {
        this.pooledRedisClient = pooledRedisClient;
    }

    public void setDelayQueueProducer(DelayQueueProducer delayQueueProducer) {
        this.delayQueueProducer = delayQueueProducer;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        groupId = CompositeAppConfigProperties.getInstance().getValue("delaytask.groupId");
        pooledRedisClient.runWithRetry(jedis -> {
            String info = jedis.info("server");
            // Keeps only the token after "redis_version:"; if the info text has no such line, the
            // regex does not match and the whole text is kept.
            redisVersion = info.replaceAll("(?s).*redis_version:(\\S+).*", "$1");
            // The script returns the Lua type name of the global cjson, which is "table" only when
            // the server has the cjson library loaded.
            cJsonSupported.set("table".equals(jedis.eval("return type(cjson)")));
        });
        registerSubscribers();
        String[] queueArray = CompositeAppConfigProperties.getInstance().arrayValue("delaytask.consumer.queue");
        if (ToolBox.Objects.isNotEmpty(queueArray)) {
            // Formatted once, so every queue registered in this start-up gets the same time.
            String registerTime = ThreadLocalDateFormatter.timestampFormat(new Date());
            for (String queue : queueArray) {
                // Adds this group as a field of the queue's subscriber hash, which is how
                // producers learn that the group consumes this queue.
                pooledRedisClient.runWithRetry(jedis -> jedis.hset(DelayTaskConstants.RedisKeys.tsrKey(queue), groupId, registerTime));
                registerConsumerThread(queue).start();
                log.info("Delaytask consumer started, groupId:{}, queue:{}", groupId, queue);
            }
        }
    }

    /**
     * 把应用中带 @Subscribe 方法的 Bean (即容器持有的代理, 以便重试拦截生效) 注册到事件总线
     */
    void registerSubscribers() {
        for (String name : applicationContext.getBeanDefinitionNames()) {
            // Passing false keeps factory beans from being initialised just to learn their type; a
            // bean whose type can't be found yet is skipped.
            Class<?> type = applicationContext.getType(name, false);
            // getUserClass unwraps a generated subclass, so annotations declared on the bean's own
            // class are seen.
            if (null != type && Arrays.stream(ReflectionUtils.getUniqueDeclaredMethods(ClassUtils.getUserClass(type)))
                    .anyMatch(method -> method.isAnnotationPresent(Subscribe.class))) {
                asyncEventBus.register(applicationContext.getBean(name));
            }
        }
    }

    @Override
    public Thread registerConsumerThread(String queue) {
        // putIfAbsent keeps one thread per queue when two callers race, and the losing Thread is
        // simply dropped. The returned thread is not started. Calling this again for the same
        // queue returns the same Thread object, and starting that Thread a second time throws
        // IllegalThreadStateException.
        if (!queueConsumerMap.containsKey(queue)) {
            queueConsumerMap.putIfAbsent(queue, new Thread(new Consumer(queue)));
        }
        return queueConsumerMap.get(queue);
    }

    /**
     * 可靠弹出的 Lua 脚本: 到期任务移出延时队列, 各自以哈希 {pendingKeyPrefix}:{jobId} (字段 timestamp, data) 暂存直至确认;
     * jobId 取任务的 jobKey, 其次 jobId (fastjson 按字段名排序, 二者在最后), 否则为任务内容的 SHA1. 有 cjson 时每个任务返回 {"jobId":..,"data":..}, 否则 jobId#@#jobData
     */
    protected String getReliablePopScript() {
        // With cjson each entry is a JSON object; without it the job id and data are joined by
        // "#@#". The id pattern stops at a quote, so the separator cannot occur inside it.
        String entry = cJsonSupported.get() ? "cjson.encode({jobId = job_id, data = data})" : "job_id .. '#@#' .. data";
        // KEYS[1] is the sorted set and KEYS[2] the pending prefix; ARGV[1] is the upper score
        // bound and ARGV[2] the batch limit. For data ending in "jobKey":"order-1"} the entry goes
        // to the hash {prefix}:order-1.
        return "local jobs = redis.call('ZRANGEBYSCORE', KEYS[1], '-inf', ARGV[1], 'LIMIT', '0', ARGV[2]) "
                + "local result = {} "
                + "for i, data in ipairs(jobs) do "
                + "    redis.call('ZREM', KEYS[1], data) "
                + "    local job_id = string.match(data, '\"jobKey\":\"([^\"]+)\"}$') or string.match(data, '\"jobId\":\"([^\"]+)\"}$') or redis.sha1hex(data) "
                + "    redis.call('HSET', KEYS[2] .. ':' .. job_id, 'timestamp', ARGV[1], 'data', data) "
                + "    result[i] = " + entry + " "
                + "end "
                + "return result";
    }

    enum State {
        RUNNING, STOPPED
    }

    /**
     * 队列的消费线程: 弹出到期任务, 把实体投递到事件总线
     */
    class Consumer implements Runnable {
        protected final String queue;
        /**
         * Volatile so that a state change made by another thread ends the loop at its next check.
         */
        protected volatile State state = State.RUNNING;
        protected String batchSize;
        protected int noSubscriptionWarnTimes = 0;

        public Consumer(String queue) {
            this.queue = queue;
        }

        /** 任务实体的类, 以线程上下文类加载器加载 */
        protected Class<?> getClass(String className) throws ClassNotFoundException {
            // getDefaultClassLoader is normally the thread's context loader, so entity classes of
            // the application can be found.
            return ClassUtils.forName(className, ClassUtils.getDefaultClassLoader());
        }

        @Override
        public void run() {
            Thread.currentThread().setName("consumer-" + groupId + "-" + queue);
            String key = DelayTaskConstants.RedisKeys.buildKey(groupId, queue);
            while (state == State.RUNNING) {
                try {
                    if (!DelayTaskConstants.DelayTaskConfig.isDelayTaskEnabled()) {
                        // The counter runs 0 to 10 before failing the test, so at most 11 warnings
                        // are logged however long the switch stays off.
                        if (noSubscriptionWarnTimes++ <= 10) {
                            log.warn("DelayTask is not enabled, Please check configuration: [delaytask.enabled]");
                        }
                        Thread.sleep(5000);
                        continue;
                    }
                    // Read on every round, so a changed batch size applies without a restart.
                    batchSize = CompositeAppConfigProperties.getInstance().getValue("delaytask.consumer.batchSize");
                    // Objects.toString falls back to "10" when the parsed value is null, so a
                    // missing setting pops 10 jobs per round.
                    String popCount = Objects.toString(ToolBox.Numbers.parseInt(batchSize), String.valueOf(10));
                    String now = String.valueOf(Instant.now().toEpochMilli());
                    // The script gets the current epoch milliseconds and the batch size as its two
                    // arguments.
                    List<String> jobs = pooledRedisClient.executeWithRetry(jedis ->
                            (List<String>) jedis.eval(RedisLua.ZSET_POP_SCRIPT, Arrays.asList(key), Arrays.asList(now, popCount)));
                    if (ToolBox.Collections.isEmpty(jobs)) {
                        // A randomised pause of 500 to 1000 ms keeps idle consumer threads from
                        // polling in step.
                        Thread.sleep(ToolBox.Numbers.random(500L, 1000L));
                        continue;
                    }
                    for (String jobJson : jobs) {
                        try {
                            // The raw DelayJob class leaves the generic entity as a fastjson JSON
                            // value, which the next line converts to the recorded entity class.
                            DelayJob<?> job = JSON.parseObject(jobJson, DelayJob.class);
                            // The bus picks subscribers by the runtime type of the posted object,
                            // so the entity class decides which @Subscribe methods run.
                            asyncEventBus.post(JSON.toJavaObject((JSON) job.getEntity(), getClass(job.getEntityClass())));
                        } catch (Throwable e) {
                            // A job that can't be parsed, or whose class can't be loaded, is
                            // logged here and the loop goes on with the rest of the batch.
                            log.error("Failed to post job, groupId:{}, queue:{}, job:{}", groupId, queue, jobJson, e);
                        }
                    }
                } catch (Throwable e) {
                    log.error("Unexpected consume error, groupId:{}, queue:{}", groupId, queue, e);
                    try {
                        // Backs off for 5 s after an unexpected error such as a Redis failure; an
                        // interrupt during the pause is ignored and the loop continues while the
                        // state is RUNNING.
                        Thread.sleep(5000);
                    } catch (InterruptedException ex) {
                        // ignore;
                    }
                }
            }
        }
    }
}
