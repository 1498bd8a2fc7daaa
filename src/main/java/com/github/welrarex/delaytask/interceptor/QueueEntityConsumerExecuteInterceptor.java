/*
 * Wraps a consumer call whose first argument is an attribute-carrying entity, and turns its
 * failures into redelivery through Redis. invoke reads the queue, job key and delivery count from
 * the entity's attributes and runs the call. On a thrown exception or a Boolean false result it
 * reschedules the job through retryTaskDelivery, or, once the configured maximum is reached, parks
 * it in the queue's dead-letter set. Both paths end in submitInCurrentAppGroup, which stamps the
 * entity with queue, trigger time and an incremented delivery count, then adds it to the group's
 * sorted set and score hash in one Lua script. Thrown exceptions also raise a thinned-out alarm
 * and are rethrown.
 */
package com.github.welrarex.delaytask.interceptor;

import com.alibaba.fastjson.JSON;
import com.github.welrarex.delaytask.DelayJob;
import com.github.welrarex.delaytask.DelayTaskConstants.DelayTaskConfig;
import com.github.welrarex.delaytask.DelayTaskConstants.RedisKeys;
import com.github.welrarex.delaytask.redis.PooledRedisClient;
import com.github.welrarex.delaytask.redis.RedisLua;
import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.ToolBox.Maps;
import com.github.welrarex.toolbox.ToolBox.Numbers;
import com.github.welrarex.toolbox.ToolBox.Strings;
import com.github.welrarex.toolbox.ToolBox.Systems;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;
import com.github.welrarex.toolbox.model.AttributesDO;
import com.github.welrarex.toolbox.utils.AlarmUtils;
import com.github.welrarex.toolbox.utils.ThreadLocalDateFormatter;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueEntityConsumerExecuteInterceptor implements MethodInterceptor {

    static final Logger log = LoggerFactory.getLogger(QueueEntityConsumerExecuteInterceptor.class);

    private PooledRedisClient pooledRedisClient;

    public QueueEntityConsumerExecuteInterceptor() {}

    public QueueEntityConsumerExecuteInterceptor(PooledRedisClient pooledRedisClient) {
        this.pooledRedisClient = pooledRedisClient;
    }

    @Override
    public Object invoke(MethodInvocation mi) throws Throwable {
        Object[] args = mi.getArguments();
        Object entity = args[0];
        // Entities that are not AttributesDO bypass all retry, dead-letter and alarm handling.
        if (!(entity instanceof AttributesDO)) {
            return mi.proceed();
        } else {
            AttributesDO attr = (AttributesDO) entity;
            String queue = (String) attr.attributesMap().get("queue");
            String jobKey = (String) attr.attributesMap().get("jobKey");
            Object val = attr.attributesMap().get("deliveryTimes");
            // A missing delivery count is treated as the first delivery.
            int deliveryTimes = Numbers.parseInt(Objects.toString(val, "1"));
            boolean retryEnabled = CompositeAppConfigProperties.getInstance().boolValue("delaytask.retry.enabled");
            String retryInterval = CompositeAppConfigProperties.getInstance().getValue("delaytask.retry.interval");
            long retryBaseMills = CompositeAppConfigProperties.getInstance().longValue("delaytask.retry.baseMills", 3000L);
            int maxTimesLimit = CompositeAppConfigProperties.getInstance().intValue("delaytask.retry.maxTimes", 16);

            // A limit of -1 means unlimited retries; otherwise retries continue while the count is
            // below the limit, e.g. with the default 16, delivery 15 retries and delivery 16 does
            // not.
            boolean needRetry = -1 == maxTimesLimit || deliveryTimes < maxTimesLimit;

            Object result = null;
            try {
                result = mi.proceed();
            } catch (Throwable e) {
                if (retryEnabled) {
                    if (needRetry) {
                        retryTaskDelivery(jobKey, entity, queue, deliveryTimes, retryInterval, retryBaseMills);
                    } else {
                        // A limit of 0, or any negative limit other than -1, sends nothing to the
                        // dead queue, so the job is simply dropped.
                        if (maxTimesLimit > 0 && deliveryTimes >= maxTimesLimit) { // 超过重试上限，已进入死信中
                            DelayJob<?> job = DelayJob.build(jobKey, entity);
                            long now = System.currentTimeMillis();
                            // The dead-letter entry is scored with the current time, so it sits in
                            // the sorted set as already due.
                            submitInCurrentAppGroup(deadQueueKey(queue), job, now);
                        }
                    }
                }
                if (triggerAlarm(deliveryTimes)) {
                    Map<String, String> params = Maps.createStringMap("消息对象", JSON.toJSONString(entity), "异常堆栈：",
                            Strings.lessText(ToolBox.Objects.getStackTrace(e), 85));
                    AlarmUtils.sendDingTalk("DelayTask消息处理异常", new Date(), params);
                }
                throw e;
            } finally {
                if (retryEnabled) {
                    // After an exception result is still null, so this is false and the finally
                    // block cannot schedule a second retry for the same failure; only an explicit
                    // Boolean false from the consumer retries here.
                    needRetry = needRetry && (null != result && Objects.equals(false, result));
                    if (needRetry) {
                        retryTaskDelivery(jobKey, entity, queue, deliveryTimes, retryInterval, retryBaseMills);
                    } else if (Objects.equals(false, result)) { // 仅失败(返回false)的投递进入死信; 抛出异常的已在catch中处理
                        if (maxTimesLimit > 0 && deliveryTimes >= maxTimesLimit) { // 超过重试上限，已进入死信中
                            DelayJob<?> job = DelayJob.build(jobKey, entity);
                            long now = System.currentTimeMillis();
                            submitInCurrentAppGroup(deadQueueKey(queue), job, now);
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Alarms fire for the first few deliveries, for the listed counts and across the high range,
     * so a job that keeps failing does not alert on every attempt in between.
     */
    boolean triggerAlarm(int deliveryTimes) {
        if (Numbers.isInRange(deliveryTimes, 1, 5)) {
            return true;
        }
        if (Numbers.isIn(deliveryTimes, "2,4,8,16,32,64,128,256,512,1024")) {
            return true;
        }
        if (Numbers.isIn(deliveryTimes, "20,30,40,50,70,80,90,100,110,130,150,200,300,400,500")) {
            return true;
        }
        if (Numbers.isInRange(deliveryTimes, 512, 99999)) {
            return true;
        }
        return false;
    }

    String deadQueueKey(String queue) {
        // e.g. "orders" becomes "orders:dead".
        return Strings.concat(queue, ":", "dead");
    }

    String getAppGroupId() {
        String groupValue = CompositeAppConfigProperties.getInstance().getValue("delaytask.groupId");
        // Falls back to "default" when delaytask.groupId is blank.
        return Strings.noneBlank(groupValue, "default");
    }

    void retryTaskDelivery(String jobKey, Object entity, String queue, int deliveryTimes,
                           String retryInterval, long retryBaseMills) {
        DelayJob<?> job = DelayJob.build(jobKey, entity);
        // 10 seconds is used when the interval mode is unset or unrecognised.
        long mills = 10000L;
        // "avg" waits the base each time, "fibo" multiplies the base by the Fibonacci number of
        // the delivery count, and "exp" multiplies it by two to that count; e.g. exp with base
        // 3000 and delivery 3 gives 8 * 3000 = 24000 ms.
        if (Strings.equals("avg", retryInterval)) {
            mills = retryBaseMills;
        }
        if (Strings.equals("step", retryInterval)) {
            mills = Numbers.stepIntervalNumber(retryBaseMills, retryBaseMills, deliveryTimes);
        } else if (Strings.equals("fibo", retryInterval)) {
            mills = Numbers.fibonacciNumber(deliveryTimes) * retryBaseMills;
        } else if (Strings.equals("exp", retryInterval)) {
            mills = expNumber(deliveryTimes, retryBaseMills);
        }
        long futureMillis = System.currentTimeMillis() + mills; // 当前时间 + delay
        submitInCurrentAppGroup(queue, job, futureMillis);
    }

    long expNumber(int deliveryTimes, long baseMills) {
        long max = 9223372036854675807L; // 控制最大值不能超过 9223372036854675807L
        try {
            // Math.pow yields 2^deliveryTimes as a double, e.g. deliveryTimes 4 with base 3000
            // gives 16 * 3000 = 48000; larger products are capped at max.
            long num = (long) Math.pow(2, deliveryTimes) * baseMills;
            if (num < max) {
                return num;
            }
            return max;
        } catch (Exception e) {
            return max;
        }
    }

    void submitInCurrentAppGroup(String queue, DelayJob<?> job, long futureMillis) {
        // When delay tasks are disabled, the job is logged and dropped, not stored.
        if (! DelayTaskConfig.isDelayTaskEnabled()) {
            log.warn("功能尚未开启, 请检查delaytask.enabled配置");
            return;
        }
        Map<String, Object> context = Maps.createMap("queue", queue, "triggerTimeMills", futureMillis, "triggerTime", ThreadLocalDateFormatter
                .timestampFormat(new Date(futureMillis)));
        // This must run before the job is serialized below, because it writes the queue, trigger
        // time and incremented delivery count into the entity that the JSON carries.
        initContextParam(job, context, true);
        List<String> list = Lists.newArrayList();
        // These five values follow ZSET_ADD_LUA's layout: two keys (sorted set, then score hash),
        // then score, payload and job key.
        list.add(RedisKeys.buildKey(getAppGroupId(), queue)); // 设置多分组key
        list.add(RedisKeys.scoreKey(getAppGroupId(), queue)); // score-hash key
        list.add(String.valueOf(futureMillis));
        list.add(JSON.toJSONString(job));
        // An empty job key makes the script skip the score-hash write, so the job cannot be found
        // later by its key.
        list.add(Strings.noneNull(job.getJobKey()));
        pooledRedisClient.executeWithRetry(jedis -> {
            return jedis.eval(RedisLua.ZSET_ADD_LUA, 2, list.toArray(new String[0]));
        });
    }

    /**
     * Increments the delivery count carried in the entity and merges the context into its
     * attributes; entities that are not AttributesDO only receive the host parameter.
     */
    void initContextParam(DelayJob<?> job, Map<String, Object> context, boolean updateDeliveryTimes) {
        int maxTimesLimit = CompositeAppConfigProperties.getInstance().intValue("delaytask.retry.maxTimes", 16);
        job.addContextParam("machineHost", Systems.getServerHostName());
        boolean contextable = null != job && null != job.getEntity() && (job.getEntity() instanceof AttributesDO);
        if (contextable) {
            AttributesDO attr = (AttributesDO) job.getEntity();
            if (updateDeliveryTimes) {
                // e.g. a stored count of "3" becomes 4; a missing or unparsable count restarts at
                // 1.
                long times = 1L;
                Object deliveryTimes = attr.attributesMap().get("deliveryTimes");
                if (null != deliveryTimes) {
                    Long deliveredTimes = Numbers.parseLong(deliveryTimes.toString());
                    times = null == deliveredTimes ? 1L : deliveredTimes + 1;
                    // With unlimited retries the count could approach Long.MAX_VALUE, so it is
                    // pulled back to 99999.
                    if (times >= Long.MAX_VALUE - 100 && -1 == maxTimesLimit) { // 防止终止自动重试后溢出
                        times = 99999L;
                    }
                }
                context.put("deliveryTimes", times);
            }
            // putAll overwrites attributes of the same names, so the entity read on the next
            // delivery carries the new count.
            attr.putAll(context);
        }
    }

}
