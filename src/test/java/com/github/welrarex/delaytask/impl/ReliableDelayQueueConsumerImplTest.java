/*
 * Runs the auto-configured reliable consumer on queue "order" of group test-group against a live
 * Redis, through a Spring test context shared by all tests. Pending entries are planted before the
 * context starts, so start-up recovery can act on them. The tests then submit jobs through the
 * producer and watch the subscriber bean, the sorted set, the pending hashes, the score hash and
 * the trace hash. One test switches the consumer to the pop format used without cjson and restores
 * it in a finally block. After all tests, consumption is switched off and every key whose name
 * contains "order" is removed.
 */
package com.github.welrarex.delaytask.impl;

import static delaytask.app.TestApplication.await;
import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.github.welrarex.delaytask.DelayJob;
import com.github.welrarex.delaytask.DelayQueueProducer;
import com.github.welrarex.delaytask.redis.PooledRedisClient;
import com.github.welrarex.toolbox.ToolBox;

import delaytask.app.TestApplication;
import delaytask.app.TestApplication.Order;
import delaytask.app.TestApplication.OrderSubscriber;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import springboot.delaytask.DelayTaskBuilder;

/** The reliable consumer that the auto-configuration makes, on the queue "order" of the group "test-group". */
@SpringBootTest(classes = TestApplication.class)
class ReliableDelayQueueConsumerImplTest {
    /**
     * The trailing colon matches the pop script, which names each pending hash {prefix}:{jobId};
     * appending a job id gives its hash key.
     */
    static final String PENDING = "delaytask:pending:test-group:order:";
    /**
     * Stored as the stale entry's data; after it is put back, the sorted-set member must be this
     * exact string for zscore to find it.
     */
    static final String STALE = JSON.toJSONString(DelayJob.build("stale-1", new Order("stale-1")));

    @Autowired
    DelayQueueProducer producer;
    @Autowired
    PooledRedisClient redis;
    @Autowired
    OrderSubscriber subscriber;
    @Autowired
    DelayQueueConsumerImpl consumer;

    /** Before the context starts: a clean queue, and two pending entries, one older than the processing timeout. */
    @BeforeAll
    static void leavePendingEntries() {
        // A static @BeforeAll can't use injected beans, so the pool is taken from the builder
        // directly.
        JedisPool pool = DelayTaskBuilder.fetchDelayTaskRedisStore().getJedisPool();
        try (Jedis jedis = pool.getResource()) {
            jedis.keys("delaytask:*order*").forEach(jedis::del);
            long now = System.currentTimeMillis();
            // 200,000 ms is 200 s old; fresh-1 carries the current time and must stay untouched.
            jedis.hset(PENDING + "stale-1", ToolBox.Maps.createStringMap("timestamp", String.valueOf(now - 200_000L), "data", STALE));
            jedis.hset(PENDING + "fresh-1", ToolBox.Maps.createStringMap("timestamp", String.valueOf(now), "data", "{}"));
        }
    }

    /** Stops consuming, so that no job of these tests (a cron job, a job that can't be handled) outlives them. */
    @AfterAll
    static void stopConsuming() throws InterruptedException {
        System.setProperty("delaytask.enabled", "false");
        // While disabled, each loop only sleeps; 1.5 s covers an idle poll of at most 1 s, so
        // running rounds end before the keys are deleted.
        Thread.sleep(1500);
        try (Jedis jedis = DelayTaskBuilder.fetchDelayTaskRedisStore().getJedisPool().getResource()) {
            jedis.keys("delaytask:*order*").forEach(jedis::del);
        }
    }

    boolean exists(String key) {
        return redis.executeWithRetry(jedis -> jedis.exists(key));
    }

    String hget(String key, String field) {
        return redis.executeWithRetry(jedis -> jedis.hget(key, field));
    }

    Set<String> hkeys(String key) {
        return redis.executeWithRetry(jedis -> jedis.hkeys(key));
    }

    Double zscore(String member) {
        return redis.executeWithRetry(jedis -> jedis.zscore("delaytask:test-group:order", member));
    }

    @Test
    void dueJobIsDeliveredToTheSubscriberThenAcknowledged() throws InterruptedException {
        // The auto-configuration is expected to supply the reliable subclass under the base type.
        assertThat(consumer).isInstanceOf(ReliableDelayQueueConsumerImpl.class);
        assertThat(hkeys("delaytask:_tsr_:order")).contains("test-group");
        producer.submit("order", DelayJob.build("due-1", new Order("due-1")), Duration.ofSeconds(2));
        // Submitting writes the job's score into the group's score hash, keyed by jobKey.
        assertThat(hget("delaytask:_score_:test-group:order", "due-1")).isNotNull();

        // The job is due 2 s after submit, so nothing may arrive during the first wait and it must
        // arrive within the next.
        assertThat(subscriber.receive("due-1", 1)).isNull();
        Order order = subscriber.receive("due-1", 5);
        assertThat(order).isNotNull();
        assertThat(order.attributesMap()).containsEntry("queue", "order");
        // Acknowledgement deletes the pending hash and, as checked next, the score-hash entry.
        await(() -> !exists(PENDING + "due-1"), 2);
        assertThat(hget("delaytask:_score_:test-group:order", "due-1")).isNull();
        // The consuming host is recorded as a field in the form hostname@ip.
        assertThat(hkeys("delaytask:_trace_:test-group:order"))
                .contains(ToolBox.Systems.getServerHostName() + "@" + ToolBox.Systems.getLocalIp());
    }

    @Test
    void compatiblePopScriptDeliversTheSameWithoutCjson() throws InterruptedException {
        // The consumer bean is shared across the tests, so the flag is restored in finally.
        consumer.cJsonSupported.set(false);
        try {
            producer.submit("order", DelayJob.build("compat-1", new Order("compat-1")), Duration.ZERO);
            assertThat(subscriber.receive("compat-1", 5)).isNotNull();
            await(() -> !exists(PENDING + "compat-1"), 2);
        } finally {
            consumer.cJsonSupported.set(true);
        }
    }

    @Test
    void jobThatCannotBeHandledIsPutBackWithADelay() throws InterruptedException {
        DelayJob<Order> job = DelayJob.build("broken-1", new Order("broken-1"));
        job.setEntityClass("no.such.Entity");
        producer.submit("order", job, Duration.ZERO);
        await(() -> {
            // Looks the job up by re-serialising it, which relies on fastjson producing the same
            // member string as at submit.
            Double score = zscore(JSON.toJSONString(job));
            // Put back more than 3 s in the future, rather than handled again at once.
            return null != score && score > System.currentTimeMillis() + 3000;
        }, 3);
        assertThat(exists(PENDING + "broken-1")).isFalse();
    }

    @Test
    void pendingEntriesOlderThanTheTimeoutGoBackAtStartUp() throws InterruptedException {
        await(() -> !exists(PENDING + "stale-1"), 15);
        assertThat(zscore(STALE)).isGreaterThan((double) System.currentTimeMillis());
        assertThat(exists(PENDING + "fresh-1")).isTrue();
    }

    @Test
    void shutdownPutsBackOnlyTheConsumersOwnPendingJobs() throws Exception {
        // A new consumer instance that has popped nothing; its shutdown handling must leave
        // fresh-1, which it does not own.
        ReliableDelayQueueConsumerImpl.ReliableConsumer other = ((ReliableDelayQueueConsumerImpl) consumer).new ReliableConsumer("order");
        // The method is not public, so reflection with setAccessible is needed to call it.
        Method handleWhenShuttingDown = other.getClass().getDeclaredMethod("handleWhenShuttingDown", String.class, String.class);
        handleWhenShuttingDown.setAccessible(true);
        handleWhenShuttingDown.invoke(other, "delaytask:pending:test-group:order", "delaytask:test-group:order");
        assertThat(exists(PENDING + "fresh-1")).isTrue();
    }

    @Test
    void plainConsumerGoesOnPastAJobThatCannotBeRead() throws InterruptedException {
        // Built without Spring, so afterPropertiesSet never runs; the group id and subscriber are
        // set directly through package access.
        DelayQueueConsumerImpl plain = new DelayQueueConsumerImpl();
        plain.setPooledRedisClient(redis);
        plain.groupId = "plain-group";
        plain.asyncEventBus.register(subscriber);
        redis.runWithRetry(jedis -> {
            // Score 1 is long past, so the unreadable job is popped before plain-1 at score 2, and
            // the consumer must go past it.
            jedis.zadd("delaytask:plain-group:order", 1, "{\"entityClass\":\"no.such.Entity\"}");
            jedis.zadd("delaytask:plain-group:order", 2, JSON.toJSONString(DelayJob.build("plain-1", new Order("plain-1"))));
        });
        plain.registerConsumerThread("order").start();
        assertThat(subscriber.receive("plain-1", 5)).isNotNull();
    }

    @Test
    void cronJobIsSubmittedAgainWithItsEntityClass() throws InterruptedException {
        DelayJob<Order> job = DelayJob.build("cron-1", new Order("cron-1"));
        // A six-field cron firing every 2 seconds; two deliveries show that the job was submitted
        // again with its entity class intact.
        job.addContextParam("cron", "*/2 * * * * *");
        producer.submit("order", job, Duration.ZERO);
        assertThat(subscriber.receive("cron-1", 5)).isNotNull();
        assertThat(subscriber.receive("cron-1", 5)).isNotNull();
    }
}
