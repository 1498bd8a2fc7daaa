/*
 * Runs a Redis-backed delay queue consumer that, for each queue, pops jobs through a Lua script,
 * posts each job's entity to the event bus, and then acknowledges it by deleting its pending hash
 * at pendingPrefix:jobId and its field in the score hash. A job whose handling throws goes back
 * into the queue's sorted set with an exponential backoff score. On shutdown the consumer requeues
 * the pending jobs it still tracks in its own in-memory set. At startup a background task moves
 * pending hashes older than the processing timeout back into the sorted set with a random 5–60
 * second delay. After a successful acknowledgement, a job that carries a cron expression in its
 * context is resubmitted for its next run.
 */
package com.github.welrarex.delaytask.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.welrarex.delaytask.DelayJob;
import com.github.welrarex.delaytask.DelayTaskConstants;
import com.github.welrarex.toolbox.AppBootHook;
import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.cache.redis.RedisScanCallback;
import com.github.welrarex.toolbox.cache.redis.RedisStore;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;
import com.github.welrarex.toolbox.cron.CronUtils;
import com.github.welrarex.toolbox.thread.ExecutorServiceInstance;
import com.github.welrarex.toolbox.utils.ThreadLocalDateFormatter;
import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import springboot.delaytask.DelayTaskBuilder;

/**
 * 可靠延时队列消费实现
 */
public class ReliableDelayQueueConsumerImpl extends DelayQueueConsumerImpl {

    private final static Logger logger = LoggerFactory.getLogger(ReliableDelayQueueConsumerImpl.class);
    
    /**
     * Pending entries are hashes under this prefix plus groupId:queue:jobId; for example, group g1
     * and queue orders give delaytask:pending:g1:orders:<jobId>. The recovery pattern, the pop
     * script's prefix key and the shutdown scan are all built from it.
     */
    private static final String PENDING_QUEUE_PREFIX = "delaytask:pending:";
    /**
     * 180000 ms is the age past which startup recovery treats a pending entry as abandoned, and it
     * is also the expireMs value passed to the pop script on each iteration.
     */
    private static final long DEFAULT_PROCESSING_TIMEOUT = 180000L; // 3分钟


    /**
     * Runs the parent's setup first, then hands pending-job recovery to the shared executor, so
     * this method returns without waiting for the ten-second pause and the Redis work.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();
        // 启动时恢复pending队列中的数据
        ExecutorServiceInstance.get().submit(this::recoverPendingJobsOnStartup);
    }

    /**
     * Adds up the recovered counts across the configured consumer queues; any exception, including
     * an interrupt during the pause, is logged and ends the recovery.
     */
    private void recoverPendingJobsOnStartup() {
        try {
            // With delay tasks disabled, no pending entry is moved and all of them stay in Redis.
            if (!DelayTaskConstants.DelayTaskConfig.isDelayTaskEnabled()) {
                return;
            }
            // Waits ten seconds before touching Redis; the capability values logged below are read
            // only after this pause.
            Thread.sleep(10 * 1000);

            if (logger.isInfoEnabled()) {
                logger.info("Redis cJSON support: {}, Redis version: {}", cJsonSupported.get(), redisVersion);
            }

            AtomicLong recoverAmount = new AtomicLong(0L);
            // Queue names come from delaytask.consumer.queue; when that array is empty, nothing is
            // recovered and the completion log reports 0.
            String[] queueArray = CompositeAppConfigProperties.getInstance().arrayValue("delaytask.consumer.queue");
            if (ToolBox.Objects.isNotEmpty(queueArray)) {
                for (String queue: queueArray) {
                    Long amount = recoverPendingJobsForQueue(queue);
                    // Only positive counts are added; recoverPendingJobsForQueue returns 0 on
                    // error or when no entry was old enough.
                    if (ToolBox.Numbers.isPositiveNumber(amount)) {
                        recoverAmount.getAndAdd(amount);
                    }
                }
            }

            if (logger.isInfoEnabled()) {
                logger.info("Delaytask Pending jobs recovery completed, recoverAmount = {}", recoverAmount.get());
            }
        } catch (Exception e) {
            logger.error("Failed to recover pending jobs", e);
        }
    }

    /**
     * Moves stale pending entries of one queue back into its sorted set inside a single
     * server-side script, and returns the number moved, or 0 when none moved or the call failed.
     */
    private Long recoverPendingJobsForQueue(String queue) {
        try {
            // Matches every pending entry of this group and queue; for example, group g1 and queue
            // orders give delaytask:pending:g1:orders:*.
            String pendingKeyPattern = PENDING_QUEUE_PREFIX + groupId + ":" + queue + ":*";
            String originalKey = DelayTaskConstants.RedisKeys.buildKey(groupId, queue);
            
            String currentTime = String.valueOf(System.currentTimeMillis());
            // The script compares each pending hash's timestamp field with now. With now 1000000
            // and timestamp 800000, the age of 200000 exceeds 180000, so the data field is
            // re-added to the sorted set with score now plus a random 5000–60000 ms and the hash
            // is deleted. Hashes that lack timestamp or data are deleted without requeue;
            // unparsable numbers fall back to the in-script defaults, and a reversed delay range
            // is swapped.
            String timeout = String.valueOf(DEFAULT_PROCESSING_TIMEOUT);

            // 所有需要转换为数字的参数都作为字符串传递
            Long recoveredCount = this.pooledRedisClient.executeWithRetry(jedis ->
                (Long) jedis.eval(
                    "local pending_key_pattern = KEYS[1] " +
                    "local original_key = KEYS[2] " +
                    "local current_time_str = ARGV[1] " +
                    "local timeout_str = ARGV[2] " +
                    "local min_delay_str = ARGV[3] " +
                    "local max_delay_str = ARGV[4] " +
                            " " +
                    "local current_time = tonumber(current_time_str) or 0 " +
                    "local timeout = tonumber(timeout_str) or 300000 " +
                    "local min_delay = tonumber(min_delay_str) or 5000 " +
                    "local max_delay = tonumber(max_delay_str) or 60000 " +
                            " " +
                    "if min_delay > max_delay then " +
                    "    min_delay, max_delay = max_delay, min_delay " +
                    "end " +
                            " " +
                    "local pending_keys = redis.call('keys', pending_key_pattern) " +
                    "local recovered_count = 0 " +
                            " " +
                    "for i, pending_key in ipairs(pending_keys) do " +
                    "    local timestamp_str = redis.call('hget', pending_key, 'timestamp') " +
                    "    local job_data = redis.call('hget', pending_key, 'data') " +
                    "    " +
                    "    if timestamp_str and job_data then " +
                    "        local timestamp = tonumber(timestamp_str) or 0 " +
                    "        " +
                    "        if current_time - timestamp > timeout then " +
                    "            local random_delay = math.random(min_delay, max_delay) " +
                    "            local new_score = current_time + random_delay " +
                    "            " +
                    "            redis.call('zadd', original_key, new_score, job_data) " +
                    "            redis.call('del', pending_key) " +
                    "            recovered_count = recovered_count + 1 " +
                    "        end " +
                    "    else " +
                    "        redis.call('del', pending_key) " +
                    "    end " +
                    "end " +
                    " " +
                    "return recovered_count",
                    Arrays.asList(pendingKeyPattern, originalKey),
                    Arrays.asList(currentTime, timeout, "5000", "60000") // 全部作为字符串传递
                )
            );

            // A null or zero count falls through to the 0 return below.
            if (recoveredCount != null && recoveredCount > 0) {
                logger.warn("Recovered {} pending jobs for queue: {}", recoveredCount, queue);
                return recoveredCount;
            }
        } catch (Exception e) {
            // Errors are logged and this queue counts as 0, so the loop still goes on to the other
            // queues.
            logger.error("Failed to recover pending jobs for queue: {}", queue, e);
        }
        return 0L;
    }

    /**
     * Creates at most one consumer thread per queue name; putIfAbsent keeps the first thread if
     * two callers pass the containsKey check at the same time. The returned thread is not started
     * here.
     */
    @Override
    public Thread registerConsumerThread(String queue) {
        if (!queueConsumerMap.containsKey(queue)) {
            // Wrapping a ReliableConsumer makes this queue use the pending, acknowledge and
            // requeue flow below.
            queueConsumerMap.putIfAbsent(queue, new Thread(new ReliableConsumer(queue)));
        }
        return queueConsumerMap.get(queue);
    }

    /**
     * Per-queue consumer loop. pendingJobIds holds the IDs handed to the event bus but not yet
     * acknowledged or requeued, and only jobs in it are requeued on shutdown.
     */
    class ReliableConsumer extends DelayQueueConsumerImpl.Consumer {
        /** 本消费者弹出、尚未确认或重新入队的任务 jobId */
        private final Set<String> pendingJobIds = ConcurrentHashMap.newKeySet();

        public ReliableConsumer(String queue) {
            super(queue);
        }

        /**
         * Loops while the state is RUNNING: it checks for shutdown, then the enabled flag, then
         * pops a batch and handles each job in order, sleeping after empty batches and after
         * errors.
         */
        @Override
        public void run() {
            Thread.currentThread().setName("reliable-consumer-"+ groupId + "-" + queue);
            // This is the sorted set that jobs are popped from and requeued into; scoreKey is the
            // hash whose jobId field is removed on acknowledgement.
            String key = DelayTaskConstants.RedisKeys.buildKey(groupId, queue);//最终消息队列名称
            String pendingKeyPrefix = PENDING_QUEUE_PREFIX + groupId + ":" + queue;
            String scoreKey = DelayTaskConstants.RedisKeys.scoreKey(groupId, queue);
            
            while (state == State.RUNNING) {
                // Shutdown is checked before each pop, so tracked pending jobs are requeued once
                // and then the loop exits.
                if (AppBootHook.isAppShuttingDown()) {
                    handleWhenShuttingDown(pendingKeyPrefix, key);
                    break;
                }
                if (!DelayTaskConstants.DelayTaskConfig.isDelayTaskEnabled()) {
                    // Warnings stop once the counter passes 10, so a long-disabled consumer does
                    // not flood the log, yet it keeps polling every five seconds.
                    if (noSubscriptionWarnTimes <= 10) {
                        logger.warn("DelayTask is not enabled, Please check configuration: [delaytask.enabled]");
                        noSubscriptionWarnTimes++;
                    }
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        // The interrupt is only logged, and the loop goes on checking state.
                        logger.warn("ReliableConsumer of {} interrupted", Thread.currentThread().getName());
                    }
                    continue;
                }

                List<String> jobs = null;
                try {
                    // The current epoch milliseconds, passed as ARGV[1] to the pop script.
                    String now = String.valueOf(Instant.now().toEpochMilli());
                    //避免配置中心调整参数，动态生效
                    batchSize = CompositeAppConfigProperties.getInstance().getValue("delaytask.consumer.batchSize");
                    // batchSize is re-read from configuration on every iteration, so a changed
                    // value applies to the next pop; when parsing yields null, the pop count is
                    // "10".
                    String popCount = Objects.toString(ToolBox.Numbers.parseInt(batchSize), String.valueOf(10));
                    String expireMs = String.valueOf(DEFAULT_PROCESSING_TIMEOUT);
                    
                    // 使用原子操作执行可靠pop
                    jobs = executeReliablePop(key, pendingKeyPrefix, scoreKey, now, popCount, expireMs);
                    
                    // After an empty batch the loop waits a random 500–1000 ms before polling
                    // again.
                    if (ToolBox.Collections.isEmpty(jobs)) {
                        Thread.sleep(ToolBox.Numbers.random(500L, 1000L));
                        continue;
                    }
                    
                    // 处理消息并确认
                    for (String jobJson : jobs) {
                        // Jobs in a batch are handled one at a time; a failure in one is requeued
                        // inside processJobReliably and does not stop the rest.
                        processJobReliably(jobJson, pendingKeyPrefix, scoreKey);
                    }
                } catch (Throwable e) {
                    // Catching Throwable keeps the thread alive after any error, including the
                    // RuntimeException from executeReliablePop, with a five-second pause.
                    logger.error("Unexpected consume error, groupId:{}, queue:{}", groupId, queue, e);
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ex) {
                        // ignore;
                    }
                } finally {
                    // A trace is written whenever the popped batch was non-empty, even if
                    // processing then threw.
                    if (ToolBox.Collections.isNotEmpty(jobs)) {
                        recordConsumptionTrace(queue);
                    }
                }
            }

            logger.info("Reliable consumer terminated, groupId:{}, queue:{}", groupId, queue);
        }


        /**
         * 执行可靠pop的 Lua 脚本；Redis 没有cjson时, 成功弹出的jobs返回元素格式为：jobId#@#jobData
         *
         * <p> 通过 EVAL 执行自定义的 Lua 脚本,三个 KEYS 参数：
         * <ul>
         * <li>KEYS[1] 延时待处理的队列</li>
         * <li>KEYS[2] PENDING待处理的队列</li>
         * <li>KEYS[3] 延时待处理的队列任务执行优先级队列 </li>
         * </ul>
         * <p>3 个 ARGV 参数：
         * <ul>
         * <li>ARGV[1] 当前毫秒值 </li>
         * <li>ARGV[2] 每次弹出消息数 </li>
         * <li>ARGV[3] 超时毫秒 </li>
         * </ul>
         */
        public List<String> executeReliablePop(
                String key, 
                String pendingKeyPrefix, 
                String scoreKey,
                String now, 
                String popCount, 
                String expireMs
        ) {
            // The script text comes from getReliablePopScript; KEYS and ARGV are passed in the
            // order listed above.
            final String script = getReliablePopScript();

            try {
                Object rawResult = pooledRedisClient.executeWithRetry(jedis ->
                    jedis.eval(
                        script,
                        Arrays.asList(key, pendingKeyPrefix, scoreKey),
                        Arrays.asList(now, popCount, expireMs)
                    )
                );

                // Normalizes the eval reply before the cJSON branch, so null and single-string
                // replies become lists.
                List<String> result = convertLuaResultToList(rawResult);
                if (logger.isDebugEnabled()) {
                    logger.debug("{} DelayJob is pop", ToolBox.Objects.length(result));
                }
                // With cJSON the script result is returned as is; the jobId#@#jobData rewrite is
                // needed only without it, and an empty list needs none.
                if (cJsonSupported.get() || ToolBox.Collections.isEmpty(result)) {
                    return result;
                }

                return processCompatibleResult(result, pendingKeyPrefix, expireMs);
            } catch (Exception e) {
                logger.error("Failed to execute reliable pop script", e);
                // Rethrows to run(), whose Throwable handler logs the error and pauses five
                // seconds.
                throw new RuntimeException("Redis script execution failed", e);
            }
        }

        /**
         * 转换 Lua 脚本执行结果为 List<String>
         * @param rawResult Lua 脚本返回的原始结果对象
         * @return 转换后的字符串列表（非 null，空数据返回空列表）
         */
        private List<String> convertLuaResultToList(Object rawResult) {
            // A list reply is cast without checking, so its elements are assumed to be strings;
            // null and unknown types give an empty, modifiable list.
            if (rawResult == null) {
                return Lists.newArrayList();
            }
            if (rawResult instanceof List) {
                return (List<String>) rawResult;
            }
            if (rawResult instanceof String) {
                return Lists.newArrayList((String) rawResult);
            }
            logger.warn("Unexpected result type from Lua script: {}", rawResult.getClass());
            return Lists.newArrayList();
        }

        /**
         * 处理 Redis 不用cjson兼容模式（格式：jobId#@#jobData）的结果
         * 将结果jobId#@#jobData中的延时任务数据中补全或者替换jobId
         */
        private List<String> processCompatibleResult(List<String> jobs, String pendingKeyPrefix, String expireMs) {
            // For each jobId#@#jobData entry, parses the part after the separator as a DelayJob,
            // sets its jobId from the part before, and re-serializes it, so the JSON passed to
            // processJobReliably carries that jobId. With cJSON available it returns an empty
            // list; executeReliablePop calls it only without cJSON.
            List<String> processedJobs = new ArrayList<>();

            if (!cJsonSupported.get()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("No cJSON environment, using Redis Lua Native functions");
                }
                for (String job : jobs) {
                    try {
                        // If twoParts has fewer than two elements, the index below throws and the
                        // catch keeps the entry as received.
                        String[] twoParts = ToolBox.Strings.splitAndTrim(job, "#@#");
                        String jobId = twoParts[0];
                        DelayJob<?> delayJob = ToolBox.JSONS.parseObject(twoParts[1], DelayJob.class);

                        // 补全或者替换 DelayJob 的 jobId
                        if (ToolBox.Strings.isNotBlank(jobId) && null != delayJob) {
                            delayJob.setJobId(jobId);
                            job = ToolBox.JSONS.toJSONString(delayJob);
                        }

                        if (logger.isInfoEnabled()) {
                            logger.info("Update DelayJob PendingQueue jobId AS {}", jobId);
                        }
                        // When jobId is blank or parsing gives null, the raw entry is kept
                        // unchanged.
                        processedJobs.add(job);
                    } catch (Exception e) {
                        logger.error("Failed to process compatible job result", e);
                        // The unmodified entry is still passed on, leaving processJobReliably to
                        // decide whether it can be handled.
                        processedJobs.add(job);
                    }
                }
            }

            return processedJobs;
        }

        /**
         * 处理关闭时的操作：将待处理的消息重新入队
         *
         * @param pendingKeyPrefix 待处理的队列键前缀
         * @param originalKey      原始的队列键
         */
        private void handleWhenShuttingDown(String pendingKeyPrefix, String originalKey) {
            // Requeues this queue's pending entries whose jobId is in pendingJobIds, each with a
            // random 1–25 second delay; pending entries whose IDs are not in this consumer's set
            // are left in place.
            try {
                logger.info("Delaytask Handling shutdown for queue: {}, recovering pending jobs", queue);
                
                // 获取当前消费者负责的待处理的队列的所有数据
                // 重新入队
                RedisStore store = DelayTaskBuilder.fetchDelayTaskRedisStore();
                // Without a store nothing is requeued, and run() still exits its loop after this
                // call.
                if (null == store) {
                    logger.warn("Wait DelayTask RedisStore ready");
                    return;
                }

                // 使用 RedisStore.scan 替代 KEYS 命令
                String pendingKeyPattern = pendingKeyPrefix + ":*";
                // Scans keys matching pendingKeyPrefix:* with 500 passed to the scan; errors
                // inside the scan are logged by message only.
                try {
                    store.scan(pendingKeyPattern, 500, new RedisScanCallback() {
                        @Override
                        public void handle(List<String> pendingKeys) {
                            if (ToolBox.Collections.isNotEmpty(pendingKeys)) {
                                logger.warn("Delaytask Requeuing {} pending jobs during shutdown for queue: {}",
                                        pendingKeys.size(), queue);
                                for (String pendingKey : pendingKeys) {
                                    // The jobId is the text after the last colon; for example,
                                    // delaytask:pending:g1:orders:abc gives abc.
                                    String jobId = pendingKey.substring(pendingKey.lastIndexOf(":") + 1);
                                    if (pendingJobIds.contains(jobId)) {
                                        // A delay of 0 makes requeueJob choose a random 1–25
                                        // second delay.
                                        requeueJob(jobId, pendingKeyPrefix, originalKey, 0);
                                    }
                                }
                            }
                        }
                    });
                } catch (Throwable e) {
                    logger.error("Redis scan error, pattern={}, exception={}", pendingKeyPattern, e.getMessage());
                }

            } catch (Exception e) {
                logger.error("Error during shutdown handling for queue: {}", queue, e);
            }
        }

        /**
         * 可靠地处理job
         *
         * @param jobJson          任务JSON
         * @param pendingKeyPrefix 待处理的队列键前缀
         * @param scoreKey         优先级队列
         */
        private void processJobReliably(String jobJson, String pendingKeyPrefix, String scoreKey) {
            // Parses one popped entry, records its jobId as pending, posts its entity to the event
            // bus and acknowledges it; any exception requeues the job with backoff instead.
            DelayJob<?> job = null;
            String jobId = null;
            try {
                JSONObject obj = ToolBox.JSONS.toJSONObject(jobJson);
                if (null == obj) {
                    return;
                }
                // Two shapes are accepted: a wrapper {jobId, data} whose data string is the
                // DelayJob, or a bare DelayJob JSON that carries its own jobId.
                if (obj.containsKey("jobId") && obj.containsKey("data")) {
                    jobId = obj.getString("jobId");
                    job = ToolBox.JSONS.parseObject(obj.getString("data"), DelayJob.class);
                } else {
                    // 兼容旧data数据
                    job = ToolBox.JSONS.parseObject(jobJson, DelayJob.class);
                    jobId = job.getJobId();
                }

                // Without an ID the job cannot be acknowledged or requeued by key, so it is only
                // logged and skipped.
                if (ToolBox.Strings.isBlank(jobId) || null == job) {
                    logger.warn("Delaytask Job ID is missing, skipping: {}", jobJson);
                    return;
                }
                // The ID is recorded before posting, so a shutdown during handling can still
                // requeue this job.
                pendingJobIds.add(jobId);
                
                // 处理任务
                Object jobEntity = JSON.toJavaObject((JSON) job.getEntity(), getClass(job.getEntityClass()));
                // The entity is treated as JSON and converted to the class that getClass resolves
                // from entityClass; the acknowledgement follows as soon as post returns.
                asyncEventBus.post(jobEntity);

                if (logger.isInfoEnabled()) {
                    logger.info("Post delayed job: {}", jobEntity);
                }
                // 确认消息处理成功
                acknowledgeJob(jobId, pendingKeyPrefix, scoreKey, job);
                
            } catch (Exception e) {
                logger.error("Failed to process job: {}", jobId, e);
                // 将失败的消息重新入队，增加延时
                long retryDelay = calculateRetryDelay(job);
                // Failures go back into the same sorted set this consumer pops from, delayed by
                // the backoff computed above.
                requeueJob(jobId, pendingKeyPrefix, DelayTaskConstants.RedisKeys.buildKey(groupId, queue), retryDelay);
            }
        }
        
        /**
         * 计算重试延时（指数退避）
         */
        private long calculateRetryDelay(DelayJob<?> job) {
            // The backoff is 5000 ms times 2 to the power min(deliveryTimes, 5): 0 gives 5000, 3
            // gives 40000, and 5 or more caps at 160000. A missing context or a non-numeric
            // deliveryTimes gives 5000. This method only reads deliveryTimes and nothing here
            // increments it.
            if (job != null && job.getContext() != null) {
                Object deliveryTimesObj = job.getContext().get("deliveryTimes");
                if (deliveryTimesObj instanceof Number) {
                    int deliveryTimes = ((Number) deliveryTimesObj).intValue();
                    // 指数退避：基础延时 * 2^min(投递次数，5)
                    return 5000 * (1L << Math.min(deliveryTimes, 5));
                }
            }
            return 5000L;
        }
        
        /**
         * 确认任务处理成功
         */
        private void acknowledgeJob(String jobId, String pendingKeyPrefix, String scoreKey, DelayJob<?> job) {
            // One script deletes the pending hash pendingKeyPrefix:jobId and, when scoreKey is
            // non-empty, the jobId field of the score hash; it returns the number of keys deleted.
            try {
                Long result = pooledRedisClient.executeWithRetry(jedis -> 
                    (Long) jedis.eval(
                        "local pending_key = KEYS[1] " +
                        "local score_key = KEYS[2] " +
                        "local job_key = ARGV[1] " +
                                " " +
                        "local result = redis.call('del', pending_key .. ':' .. job_key) " +
                                " " +
                        "if score_key ~= '' then " +
                        "    redis.call('hdel', score_key, job_key) " +
                        "end " +
                                " " +
                        "return result",
                        Arrays.asList(pendingKeyPrefix, scoreKey),
                        Arrays.asList(jobId)
                    )
                );
                // The ID is dropped from local tracking whether or not Redis had the entry, but
                // not when the eval throws.
                pendingJobIds.remove(jobId);
                
                // A result of 0 means no pending hash existed for this jobId, and cron
                // rescheduling is then skipped, so only the call that deleted the entry schedules
                // the next run.
                if (result != null && result > 0) {
                    if (logger.isInfoEnabled() && DelayTaskConstants.DelayTaskConfig.isLoggerTraceEnabled()) {
                        logger.info("Delaytask Acknowledged jobId={}, job={}", jobId, ToolBox.JSONS.toJSONString(job));
                    }
                    // Cron jobs: schedule next occurrence
                    handleCronJobIfNeeded(job);
                } else {
                    logger.warn("Delaytask Failed to acknowledge job: {}, result: {}", jobId, result);
                }
            } catch (Exception e) {
                logger.error("Delaytask Failed to acknowledge job: {}", jobId, e);
            }
        }
        
        /**
         * 重新入队任务
         */
        private void requeueJob(String jobId, String pendingKeyPrefix, String originalKey, long delayMs) {
            // Moves a pending entry's data field back into the sorted set with score retryTime and
            // deletes the pending hash; both steps run in one atomic script, so no other command
            // sees the job in both places or in neither. It returns 0 when there is no data field.
            try {
                // A non-positive delay picks a random 1–25 second delay (for example, 7 gives now
                // + 7000 ms); otherwise the score is now + delayMs.
                long  retryTime = System.currentTimeMillis() + (0 >= delayMs ? 1000L * ToolBox.Numbers.random(1, 25) : delayMs);
                
                Long result = pooledRedisClient.executeWithRetry(jedis -> 
                    (Long) jedis.eval(
                        "local pending_key = KEYS[1] " +
                        "local original_key = KEYS[2] " +
                        "local job_key = ARGV[1] " +
                        "local new_score = ARGV[2] " +
                                " " +
                        "local pending_job_key = pending_key .. ':' .. job_key " +
                        "local job_data = redis.call('hget', pending_job_key, 'data') " +
                                " " +
                        "if job_data then " +
                        "    redis.call('zadd', original_key, new_score, job_data) " +
                        "    redis.call('del', pending_job_key) " +
                        "    return 1 " +
                        "else " +
                        "    return 0 " +
                        "end",
                        Arrays.asList(pendingKeyPrefix, originalKey),
                        Arrays.asList(jobId, String.valueOf(retryTime))
                    )
                );
                // Local tracking is cleared even when the script found nothing, so the shutdown
                // path will not try this ID again.
                pendingJobIds.remove(jobId);
                
                if (result != null && result > 0) {
                    // The logged delay is the requested delayMs, which is 0 for shutdown requeues
                    // even though a random delay was applied.
                    logger.warn("Delaytask Requeued failed job: {} with delay: {}ms", jobId, delayMs);
                } else {
                    logger.error("Delaytask Failed to requeue job: {}", jobId);
                }
            } catch (Exception e) {
                logger.error("Delaytask Failed to requeue job: {}", jobId, e);
            }
        }
        
        /**
         * Writes this host's name@ip as a field of the queue's trace hash with the current
         * millisecond timestamp, so the hash keeps the last consumption time per host.
         */
        private void recordConsumptionTrace(String queue) {
            try {
                String hmap = DelayTaskConstants.RedisKeys.traceKey(groupId, queue);
                String field = ToolBox.Strings.concat(ToolBox.Systems.getServerHostName(), "@", ToolBox.Systems.getLocalIp());
                String value = String.valueOf(ToolBox.Numbers.getTimestampMsLong());
                pooledRedisClient.executeWithRetry(jedis ->
                    jedis.hset(hmap, field, value)
                );
            } catch (Exception e) {
                logger.error("Delaytask Failed to record consumption trace for queue: {}", queue, e);
            }
        }

        /**
         * For a job whose context holds a non-blank cron expression, submits a new DelayJob with
         * the same entity and context to the same queue at the next cron time; a null next time
         * schedules nothing.
         */
        private void handleCronJobIfNeeded(DelayJob<?> job) {
            if (null != job.getContext() && job.getContext().containsKey("cron")) {
                String cron = ToolBox.Objects.toString(job.getContext().get("cron"), "");
                if (ToolBox.Strings.isNotBlank(cron)) {
                    try {
                        Date nextTime = CronUtils.getNextTime(cron);
                        if (null != nextTime) {
                            DelayJob<?> newJob = new DelayJob<>(job.getEntity(), job.getContext());
                            newJob.setEntityClass(job.getEntityClass());
                            // triggerTime records the scheduled time in the formatter's timestamp
                            // format.
                            newJob.addContextParam("triggerTime", ThreadLocalDateFormatter.timestampFormat(nextTime));
                            newJob.removeAttribute("deliveryTimes");
                            delayQueueProducer.submit(queue, newJob, nextTime);
                            logger.info("Delaytask Scheduled next cron job for: {}", nextTime);
                        }
                    } catch (Exception e) {
                        // Scheduling errors are logged by message and do not undo the
                        // acknowledgement already made.
                        logger.error("Delaytask Errored submit delay task by cron={}, error={}", cron, e.getMessage());
                    }
                }
            }
        }
    }
}
