/*
 * Checks the producer against a live Redis through the Spring test context. Before each test it
 * clears every key whose name contains "produced", then subscribes two groups to three queues by
 * writing the queues' subscriber hashes. The tests then read each group's sorted set and score
 * hash directly, using the key layout spelled out in string literals. They cover fan-out to every
 * subscribed group, dead queues, update and cancel by key, the size limits and the global switch.
 * Settings are changed through system properties and always cleared in a finally block, so later
 * tests see the defaults.
 */
package com.github.welrarex.delaytask.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.welrarex.BizException;
import com.github.welrarex.delaytask.DelayJob;
import com.github.welrarex.delaytask.DelayQueueProducer;
import com.github.welrarex.delaytask.redis.PooledRedisClient;

import delaytask.app.TestApplication;
import delaytask.app.TestApplication.Order;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import redis.clients.jedis.resps.Tuple;

/** The producer bean against Redis, on queues that this group does not consume, so that the jobs stay where they land. */
@SpringBootTest(classes = TestApplication.class)
@ExtendWith(OutputCaptureExtension.class)
class DelayQueueProducerTest {
    /**
     * test-group is the group of the running application, as the dead-queue and disabled tests
     * expect; other-group exists only as a field in the subscriber hashes.
     */
    static final String[] GROUPS = {"test-group", "other-group"};

    @Autowired
    DelayQueueProducer producer;
    @Autowired
    PooledRedisClient redis;

    @BeforeEach
    void subscribeTwoGroups() {
        redis.runWithRetry(jedis -> {
            // Removes both the sorted sets and the score hashes of the test queues, so counts
            // start at zero.
            jedis.keys("delaytask:*produced*").forEach(jedis::del);
            for (String queue : new String[] {"produced", "produced-bounded", "produced:dead"}) {
                for (String group : GROUPS) {
                    // The field value is irrelevant here; the producer is expected to fan out to
                    // every field of the hash.
                    jedis.hset("delaytask:_tsr_:" + queue, group, "x");
                }
            }
        });
    }

    List<Tuple> jobsOf(String group, String queue) {
        // Range 0 to -1 returns the whole set in ascending score order, so index 0 is the earliest
        // job.
        return redis.executeWithRetry(jedis -> jedis.zrangeWithScores("delaytask:" + group + ":" + queue, 0, -1));
    }

    String scoreOf(String group, String queue, String jobKey) {
        return redis.executeWithRetry(jedis -> jedis.hget("delaytask:_score_:" + group + ":" + queue, jobKey));
    }

    @Test
    void submitPutsTheJobIntoEverySubscribedGroup() {
        long before = System.currentTimeMillis();
        producer.submit("produced", DelayJob.build("order-1", new Order("o1")), Duration.ofMinutes(10));
        // 20 minutes is 1,200,000 ms past the start, later than the first job's 600,000 ms, so
        // this job sorts second.
        Date at = new Date(before + 20 * 60_000L);
        producer.submit("produced", DelayJob.build(null, new Order("o2")), at);

        for (String group : GROUPS) {
            List<Tuple> jobs = jobsOf(group, "produced");
            assertThat(jobs).hasSize(2);
            JSONObject first = JSON.parseObject(jobs.get(0).getElement());
            assertThat(first.getString("jobKey")).isEqualTo("order-1");
            // Ten minutes is 600,000 ms; the score must fall between the start time and the
            // current time, each plus that delay.
            assertThat(jobs.get(0).getScore()).isBetween(before + 600_000d, System.currentTimeMillis() + 600_000d);
            JSONObject attributes = first.getJSONObject("entity").getJSONObject("attributes");
            assertThat(attributes.getString("queue")).isEqualTo("produced");
            // The trigger time stored in the entity attributes must equal the score itself, in
            // epoch milliseconds.
            assertThat(attributes.getLong("triggerTimeMills")).isEqualTo((long) jobs.get(0).getScore());
            assertThat(attributes.getInteger("deliveryTimes")).isEqualTo(1);
            assertThat(attributes.getString("triggerTime")).isNotBlank();
            // A job built with a null key is still accepted by submit, and a Date trigger is
            // stored as its exact epoch milliseconds.
            assertThat(jobs.get(1).getScore()).isEqualTo(at.getTime());
            // The score hash is keyed by jobKey and mirrors the sorted-set score.
            assertThat(Double.parseDouble(scoreOf(group, "produced", "order-1"))).isEqualTo(jobs.get(0).getScore());
        }
        // getQueueSize counts only this application's group, which holds 2 jobs.
        assertThat(producer.getQueueSize("produced")).isEqualTo(2);
    }

    @Test
    void deadQueueJobsStayInThisGroup() {
        // Both groups subscribe to "produced:dead", yet only the submitting group receives the
        // job.
        producer.submit("produced:dead", DelayJob.build("order-2", new Order("o2")), Duration.ofMinutes(10));
        assertThat(jobsOf("test-group", "produced:dead")).hasSize(1);
        assertThat(jobsOf("other-group", "produced:dead")).isEmpty();
    }

    @Test
    void updateMovesAndCancelRemovesTheJobInEveryGroup() {
        long before = System.currentTimeMillis();
        producer.submit("produced", DelayJob.build("order-3", new Order("o3")), Duration.ofMinutes(10));
        // Thirty minutes is 1,800,000 ms, checked below as the lower bound of the new score.
        assertThat(producer.update("produced", DelayJob.build("order-3", new Order("o3")), Duration.ofMinutes(30))).isTrue();
        for (String group : GROUPS) {
            List<Tuple> jobs = jobsOf(group, "produced");
            assertThat(jobs).hasSize(1);
            assertThat(jobs.get(0).getScore()).isGreaterThanOrEqualTo(before + 1_800_000d);
            assertThat(Double.parseDouble(scoreOf(group, "produced", "order-3"))).isEqualTo(jobs.get(0).getScore());
        }

        // other-group has consumed the job already: its set and score hash no longer hold it
        redis.runWithRetry(jedis -> jedis.del("delaytask:other-group:produced", "delaytask:_score_:other-group:produced"));
        // Cancel must still succeed where one group's set and score hash are already gone, and it
        // must clear the other group.
        producer.cancel("produced", DelayJob.build("order-3", new Order("o3")));
        for (String group : GROUPS) {
            assertThat(jobsOf(group, "produced")).isEmpty();
            assertThat(scoreOf(group, "produced", "order-3")).isNull();
        }
    }

    @Test
    void updateAndCancelFindTheirJobAmongJobsOfTheSameTime() {
        Date at = new Date(System.currentTimeMillis() + 600_000L);
        // All three jobs share one score, so update and cancel cannot locate a job by its score
        // alone and must match it by key.
        producer.submit("produced", DelayJob.build("same-10", new Order("a")), at);
        producer.submit("produced", DelayJob.build("same-1", new Order("b")), at);
        producer.submit("produced", DelayJob.build("same-2", new Order("c")), at);
        producer.cancel("produced", DelayJob.build("same-1", new Order("b")));
        // The moved job is 1000 ms later, so it must come after same-10 in every group.
        assertThat(producer.update("produced", DelayJob.build("same-2", new Order("c")), new Date(at.getTime() + 1000))).isTrue();
        for (String group : GROUPS) {
            List<Tuple> jobs = jobsOf(group, "produced");
            assertThat(jobs).extracting(job -> JSON.parseObject(job.getElement()).getString("jobKey")).containsExactly("same-10", "same-2");
            assertThat(jobs).extracting(Tuple::getScore).containsExactly((double) at.getTime(), at.getTime() + 1000d);
        }
    }

    @Test
    void updateAndCancelRefuseAJobWithoutKey() {
        DelayJob<Order> job = DelayJob.build(null, new Order("o4"));
        // update and cancel need a key to find the job, so both overloads and cancel reject a
        // keyless job with BizException.
        assertThatThrownBy(() -> producer.update("produced", job, Duration.ofMinutes(1))).isInstanceOf(BizException.class);
        assertThatThrownBy(() -> producer.update("produced", job, new Date())).isInstanceOf(BizException.class);
        assertThatThrownBy(() -> producer.cancel("produced", job)).isInstanceOf(BizException.class);
    }

    @Test
    void boundedProducerWarnsThenDiscardsOverItsMaximum(CapturedOutput output) {
        // With a warn size of 1 and a maximum of 2, the first submit adds the job silently. The
        // second sees a queue of 1 and warns that it is growing. The third sees a full queue of 2
        // and is discarded.
        System.setProperty("delaytask.producer.warnQueueSize", "1");
        System.setProperty("delaytask.producer.maxQueueSize", "2");
        try {
            for (int i = 1; i <= 3; i++) {
                producer.submit("produced-bounded", DelayJob.build("bounded-" + i, new Order("b" + i)), Duration.ofMinutes(10));
            }
        } finally {
            System.clearProperty("delaytask.producer.warnQueueSize");
            System.clearProperty("delaytask.producer.maxQueueSize");
        }
        assertThat(producer.getQueueSize("produced-bounded")).isEqualTo(2);
        assertThat(output).contains("Delaytask queue=produced-bounded is growing, size=1")
                .contains("Delaytask queue=produced-bounded is full, size=2, job discarded: jobKey=bounded-3");
    }

    @Test
    void disabledProducerWarnsOnceAndLeavesRedisAsItWas(CapturedOutput output) {
        producer.submit("produced", DelayJob.build("order-5", new Order("o5")), Duration.ofMinutes(10));
        // From here on, submit, update and cancel must leave Redis unchanged; update reports that
        // by returning false.
        System.setProperty("delaytask.enabled", "false");
        try {
            producer.submit("produced", DelayJob.build("order-6", new Order("o6")), Duration.ofMinutes(10));
            producer.submit("produced", DelayJob.build("order-6", new Order("o6")), new Date());
            assertThat(producer.update("produced", DelayJob.build("order-5", new Order("o5")), Duration.ofMinutes(30))).isFalse();
            producer.cancel("produced", DelayJob.build("order-5", new Order("o5")));
        } finally {
            System.clearProperty("delaytask.enabled");
        }
        assertThat(jobsOf("test-group", "produced")).hasSize(1).allMatch(job -> job.getElement().contains("order-5"));
        // split with limit -1 gives one piece more than the number of matches, so a size of 2
        // means the warning appeared exactly once across all four calls.
        assertThat(output.toString().split("DelayTask is not enabled", -1)).hasSize(2);
    }
}
