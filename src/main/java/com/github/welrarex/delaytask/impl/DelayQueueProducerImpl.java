/*
 * Publishes delayed jobs to Redis sorted sets. Each job's score is its trigger time in epoch
 * milliseconds, and each job goes to every group subscribed to its queue. All instances share one
 * queue-to-groups map; loadTsrMeta fills it lazily and a background scan overwrites it every ten
 * seconds. Submissions run one Lua script that adds the job to each group's sorted set and records
 * its score by job key in a score hash. Update and cancel read that hash to find the entry by
 * exact score and job-key text. Every public write returns early, warning once, when delay tasks
 * are disabled.
 */
package com.github.welrarex.delaytask.impl;

import com.alibaba.fastjson.JSON;
import com.github.welrarex.BizException;
import com.github.welrarex.Constants;
import com.github.welrarex.delaytask.DelayJob;
import com.github.welrarex.delaytask.DelayQueueProducer;
import com.github.welrarex.delaytask.DelayTaskConstants;
import com.github.welrarex.delaytask.redis.PooledRedisClient;
import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.cache.redis.RedisScanCallback;
import com.github.welrarex.toolbox.cache.redis.RedisStore;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;
import com.github.welrarex.toolbox.model.AttributesDO;
import com.github.welrarex.toolbox.thread.ExecutorServiceInstance;
import com.github.welrarex.toolbox.utils.ThreadLocalDateFormatter;
import com.google.common.collect.Lists;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import springboot.delaytask.DelayTaskBuilder;

/**
 * Description: 基于Redis实现的DelayQueue消息投递器
 *
 */
public class DelayQueueProducerImpl implements DelayQueueProducer {

	private static final Logger log = LoggerFactory.getLogger(DelayQueueProducerImpl.class);
	

	/**
	 * Group whose sorted set receives dead-queue jobs and is counted by getQueueSize; it may stay
	 * blank until configuration supplies delaytask.groupId.
	 */
	private String groupId;
	/**
	 * Must be injected through setPooledRedisClient before any submit, update, cancel or size
	 * call, because the constructor leaves it null.
	 */
	private PooledRedisClient pooledRedisClient;
	/**
	 * Maps a queue name to the set of its subscribed group names and is shared by every instance;
	 * the refresh task replaces entries whole, so a reader gets either the old set or the new one.
	 */
	private static volatile Map<String, Set<String>> tsrMap = new ConcurrentHashMap<>();
	/**
	 * Makes the disabled warning print once per class load rather than on every call.
	 */
	private static volatile boolean delaytaskDisabledFlagWarned = false;

	/**
	 * Construction also schedules a refresh task, so each new instance adds another periodic scan.
	 */
	public DelayQueueProducerImpl() {
		init();
	}

	void init() {
		String groupValue = CompositeAppConfigProperties.getInstance().getValue("delaytask.groupId");
		if (ToolBox.Strings.isNotBlank(groupValue)) {
			this.setGroupId(groupValue);
		}

		/* start up 5s delay, then refresh the subscribed groups every 10s */
		ExecutorServiceInstance.get().scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// Skips this round while the store is not ready; the first run is five seconds
				// after start and each retry comes ten seconds later.
				RedisStore store = DelayTaskBuilder.fetchDelayTaskRedisStore();
				if (null == store) {
					log.warn("Wait DelayTask RedisStore ready");
					return;
				}

				// Keeps rereading the configuration until a group id appears, so a value published
				// after startup is still picked up.
				if (ToolBox.Strings.isBlank(getGroupId())) {
					String groupValue = CompositeAppConfigProperties.getInstance().getValue("delaytask.groupId");
					if (ToolBox.Strings.isNotBlank(groupValue)) {
						setGroupId(groupValue);
					}
				}
				
				// Matches keys such as delaytask:_tsr_:orders; splitting on ':' gives delaytask,
				// _tsr_ and orders, so index 2 is the queue name, and the hash fields of that key
				// are the subscribed groups.
				String pattern = ToolBox.Strings.concat("delaytask", ":", "_tsr_", ":", "*");
				try {
					// Scans in batches of 1000 keys; a failure on one key is swallowed so the rest
					// of the batch still refreshes, while a failing scan is only logged.
					store.scan(pattern, 1000, new RedisScanCallback() {
						@Override
						public void handle(List<String> keys) {
							for (String key : keys) {
								String[] threeParts = ToolBox.Strings.splitAndTrim(key, ":");
								try {
									String topic = threeParts[2];
									Set<String> groups = store.hkeys(key);
									if (null != groups) {
										// Replaces the whole set, so a group removed from Redis
										// disappears here on the next refresh.
										tsrMap.put(topic, groups);
									}
								} catch (Throwable e) {
								}
							}
						}
					});
				} catch (Throwable e) {
					log.error("Redis scan error, pattern={}, exception={}", pattern, e.getMessage());
				}
			}
		}, 5, 10, TimeUnit.SECONDS);
	}

	@Override
	public String getGroupId() {
		if (ToolBox.Strings.isNotBlank(groupId)) {
			return groupId;
		}
		String groupValue = CompositeAppConfigProperties.getInstance().getValue("delaytask.groupId");
		setGroupId(groupValue);
		return ToolBox.Objects.requireNotEmpty(groupId, "DelayQueueProducer groupId should have a default value");
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setPooledRedisClient(PooledRedisClient pooledRedisClient) {
		this.pooledRedisClient = pooledRedisClient;
	}

	@Override
	public void submit(String queue, DelayJob<?> job, Duration delayed) {
		if (!DelayTaskConstants.DelayTaskConfig.isDelayTaskEnabled()) {
			if (!delaytaskDisabledFlagWarned) {
				log.warn("DelayTask is not enabled, Please check configuration: [delaytask.enabled]");
				delaytaskDisabledFlagWarned = true;
			}
			return;
		}
		final long mills = Instant.now().toEpochMilli() + delayed.toMillis();
		final Map<String, Object> context = ToolBox.Maps.createMap("queue", queue, "triggerTimeMills", mills, "triggerTime",
				ThreadLocalDateFormatter.timestampFormat(new Date(mills)));
		// Trigger details and an incremented delivery count are written into the entity's
		// attributes before serialization, so the stored JSON carries them.
		initContextParam(job, context, true);
		// Loads the subscribed groups only if this queue has no cached entry yet.
		loadTsrMeta(queue);
		String deadQueueSuffix = ToolBox.Strings.concat(":", "dead");
		// A queue ending in :dead, in any case, goes only to this producer's own group sorted set
		// with no score hash entry, so it is not fanned out to subscribers.
		if (ToolBox.Strings.endsWithIgnoreCase(queue, deadQueueSuffix)) {
			pooledRedisClient.runWithRetry(jedis -> {
				String redisKey = DelayTaskConstants.RedisKeys.buildKey(this.getGroupId(), queue);
				jedis.zadd(redisKey, mills, JSON.toJSONString(job));
			});
			return;
		}
		batchZadd(queue, String.valueOf(mills), job);
	}

	@Override
	public void submit(String queue, DelayJob<?> job, Date futureTime) {
		if (!DelayTaskConstants.DelayTaskConfig.isDelayTaskEnabled()) {
			if (!delaytaskDisabledFlagWarned) {
				log.warn("DelayTask is not enabled, Please check configuration: [delaytask.enabled]");
				delaytaskDisabledFlagWarned = true;
			}
			return;
		}
		final Map<String, Object> context = ToolBox.Maps.createMap("queue", queue, "triggerTimeMills", futureTime.getTime(), "triggerTime",
				ThreadLocalDateFormatter.timestampFormat(futureTime));
		initContextParam(job, context, true);
		loadTsrMeta(queue);
		double score = futureTime.getTime();
		String deadQueueSuffix = ToolBox.Strings.concat(":", "dead");
		if (ToolBox.Strings.endsWithIgnoreCase(queue, deadQueueSuffix)) {
			pooledRedisClient.runWithRetry(jedis -> {
				String redisKey = DelayTaskConstants.RedisKeys.buildKey(this.getGroupId(), queue);
				jedis.zadd(redisKey, score, JSON.toJSONString(job));
			});
			return;
		}
		batchZadd(queue, String.valueOf(score), job);
	}

	@Override
	public boolean update(String queue, DelayJob<?> job, Duration delayed) {
		if (!DelayTaskConstants.DelayTaskConfig.isDelayTaskEnabled()) {
			if (!delaytaskDisabledFlagWarned) {
				log.warn("DelayTask is not enabled, Please check configuration: [delaytask.enabled]");
				delaytaskDisabledFlagWarned = true;
			}
			return false;
		}
		if (ToolBox.Strings.isBlank(job.getJobKey())) {
			throw new BizException(new IllegalArgumentException("未指定jobKey, 无法执行变更操作"), "queue={}, job={}", queue, JSON.toJSONString(job));
		}
		final long millis = Instant.now().toEpochMilli() + delayed.toMillis();
		final Map<String, Object> context = ToolBox.Maps.createMap("queue", queue, "triggerTimeMills", millis, "triggerTime",
				ThreadLocalDateFormatter.timestampFormat(new Date(millis)));
		initContextParam(job, context, false);
		loadTsrMeta(queue);
		// Returns false only when disabled or no groups are known; otherwise true even if no
		// stored entry matched.
		return batchUpdate(queue, String.valueOf(millis), job);
	}

	@Override
	public boolean update(String queue, DelayJob<?> job, Date futureTime) {
		if (!DelayTaskConstants.DelayTaskConfig.isDelayTaskEnabled()) {
			if (!delaytaskDisabledFlagWarned) {
				log.warn("DelayTask is not enabled, Please check configuration: [delaytask.enabled]");
				delaytaskDisabledFlagWarned = true;
			}
			return false;
		}
		if (ToolBox.Strings.isBlank(job.getJobKey())) {
			throw new BizException(new IllegalArgumentException("未指定jobKey, 无法执行变更操作"), "queue={}, job={}", queue, JSON.toJSONString(job));
		}
		final Map<String, Object> context = ToolBox.Maps.createMap("queue", queue, "triggerTimeMills", futureTime.getTime(), "triggerTime",
				ThreadLocalDateFormatter.timestampFormat(futureTime));
		initContextParam(job, context, false);
		loadTsrMeta(queue);
		return batchUpdate(queue, String.valueOf(futureTime.getTime()), job);
	}
	
	/**
	 * KEYS holds one score hash per group, and ARGV is job key, queue, new score and job JSON,
	 * followed by the groups. Both loops walk the same set, so with groups g1 and g2 the script
	 * pairs KEYS[2] with ARGV[6], which is g2.
	 */
	boolean batchUpdate(String queue, String score, DelayJob<?> job) {
		Set<String> groups = tsrMap.get(queue);
		if (ToolBox.Collections.isEmpty(groups)) {
			log.warn("Delaytask queue={} subscript groups is empty", queue);
			return false;
		}
		/*
		 * For every subscribed group: look up the job's old score, remove the old
		 * entry from the group's sorted set and add it again with the new score,
		 * then record the new score in the group's score hash.
		 */
		int keyCount = groups.size();
		List<String> list = Lists.newArrayList();
		for (String group : groups) {
			list.add(DelayTaskConstants.RedisKeys.scoreKey(group, queue));
		}
		list.add(job.getJobKey());
		list.add(queue);
		list.add(score);
		// An empty string tells the script to keep the stored JSON and only replace the old score
		// text inside it with the new score.
		list.add((null == job.getEntity() ? "" : JSON.toJSONString(job)));
		list.addAll(groups);
		pooledRedisClient.executeWithRetry(jedis -> {
			// Each hash holds the job's last score. Members at exactly that score are searched for
			// the literal "jobKey":"<key>" text; a match is removed, re-added at the new score,
			// and the hash is updated. A group with no recorded score, or a score of zero or less,
			// is skipped. The sorted set name is built here as delaytask:<group>:<queue>.
			String script = "local pre = 'delaytask:' " + 
			"local sep = ':' " +
			"for i,v in ipairs(KEYS) do " +
			"    local val = redis.call('HGET', KEYS[i], ARGV[1]) " + 
			"    local oldscore = tonumber(val) " +
			"    if oldscore and oldscore > 0 then " + 
			"        local zsetkey = tostring(pre)..tostring(ARGV[i+4])..tostring(sep)..tostring(ARGV[2]) " + 
			"        local rlt = redis.call('ZRANGEBYSCORE', zsetkey, oldscore, oldscore) " + 
			"        for j = 1, #rlt do " + 
			"           local txt = rlt[j] " + 
			"           local starts, ends = string.find(txt, '\"jobKey\":\"'..ARGV[1]..'\"', 1, true) " + 
			"           if starts and starts > 0 and ends > 0 then " +
			"              redis.call('ZREM', zsetkey, txt) " + 
			"              redis.call('HDEL', KEYS[i], ARGV[1]) " + 
			"              if ARGV[4] ~= nil and #ARGV[4] > 0 then " +
			"                 redis.call('ZADD', zsetkey, ARGV[3], ARGV[4]) " + 
			"              else " + 
			"                 local zmbvalue = string.gsub(txt, val, ARGV[3]) " + 
			"                 redis.call('ZADD', zsetkey, ARGV[3], zmbvalue) " + 
			"              end " + 
			"              redis.call('HSET', KEYS[i], ARGV[1], ARGV[3]) " + 
			"           end " + 
			"        end " + 
			"    end " + 
			"end";
			return jedis.eval(script, keyCount, list.toArray(new String[0]));
		});
		return true;
	}
	
	/**
	 * ARGV is score, job JSON, job key and queue, followed by the groups. The script adds the JSON
	 * to every sorted set in KEYS. For a non-empty key it also writes the score under that key in
	 * delaytask:_score_:<group>:<queue> for each group from ARGV[5] on.
	 */
	void batchZadd(String queue, String score, DelayJob<?> job) {
		Set<String> groups = tsrMap.get(queue);
		if (ToolBox.Collections.isEmpty(groups)) {
			log.warn("Delaytask queue={} subscript groups is empty", queue);
			return;
		}
		/*
		 * Add the job to the sorted set of every subscribed group and, when the
		 * job has a key, remember its score in each group's score hash.
		 */
		int keyCount = groups.size();
		List<String> list = Lists.newArrayList();
		for (String group : groups) {
			list.add(DelayTaskConstants.RedisKeys.buildKey(group, queue));
		}
		list.add(score);
		list.add(JSON.toJSONString(job));
		list.add(ToolBox.Strings.noneNull(job.getJobKey()));
		list.add(queue);
		list.addAll(groups);
		pooledRedisClient.executeWithRetry(jedis -> {
			String script = "for i,v in ipairs(KEYS) do "
					+ "  redis.call('ZADD', KEYS[i], ARGV[1], ARGV[2]) end "
					+ "local pre = 'delaytask:_score_:' "
					+ "local sep = ':' "
					+ "if ARGV[3] and #ARGV[3] > 0 then "
					+ "  for j,val in ipairs(ARGV) do "
					+ "      if j > 4 then "
					+ "           local hashkey = tostring(pre)..tostring(ARGV[j])..tostring(sep)..tostring(ARGV[4]) "
					+ "           redis.call('HSET', hashkey, ARGV[3], tostring(ARGV[1])) "
					+ "      end "
					+ "  end "
					+ "end "
					+ "return true";
			return jedis.eval(script, keyCount, list.toArray(new String[0]));
		});
	}

	@Override
	public void cancel(String queue, DelayJob<?> job) {
		if (!DelayTaskConstants.DelayTaskConfig.isDelayTaskEnabled()) {
			if (!delaytaskDisabledFlagWarned) {
				log.warn("DelayTask is not enabled, Please check configuration: [delaytask.enabled]");
				delaytaskDisabledFlagWarned = true;
			}
			return;
		}
		if (ToolBox.Strings.isBlank(job.getJobKey())) {
			throw new BizException(new IllegalArgumentException("未指定jobKey, 无法执行取消操作"), "queue={}, job={}", queue, JSON.toJSONString(job));
		}
		loadTsrMeta(queue);
		Set<String> groups = tsrMap.get(queue);
		if (ToolBox.Collections.isEmpty(groups)) {
			log.warn("Delaytask queue={} subscript groups is empty", queue);
			return;
		}
		/*
		 * For every subscribed group: look up the job's score, remove the matching
		 * entry from the group's sorted set and drop it from the score hash.
		 */
		int keyCount = groups.size();
		List<String> list = Lists.newArrayList();
		for (String group : groups) {
			list.add(DelayTaskConstants.RedisKeys.scoreKey(group, queue));
		}
		list.add(job.getJobKey());
		list.add(queue);
		list.addAll(groups);
		pooledRedisClient.executeWithRetry(jedis -> {
			// Nothing happens for a group whose hash has no positive score for this key; otherwise
			// each member at that score containing the key text is removed along with its hash
			// field.
			String script = "local pre = 'delaytask:' " + 
			"local sep = ':' " +
			"for i,v in ipairs(KEYS) do " +
			"    local val = redis.call('HGET', KEYS[i], ARGV[1]) " + 
			"    local score = tonumber(val) " +
			"    if score and score > 0 then " + 
			"        local zsetkey = tostring(pre)..tostring(ARGV[i+2])..tostring(sep)..tostring(ARGV[2]) " + 
			"        local rlt = redis.call('ZRANGEBYSCORE', zsetkey, score, score) " + 
			"        for j = 1, #rlt do " + 
			"           local txt = rlt[j] " + 
			"           local starts, ends = string.find(txt, '\"jobKey\":\"'..ARGV[1]..'\"', 1, true) " + 
			"           if starts and starts > 0 and ends > 0 then " + 
			"                redis.call('ZREM', zsetkey, txt) " + 
			"                redis.call('HDEL', KEYS[i], ARGV[1]) " + 
			"           end " + 
			"        end " + 
			"    end " + 
			"end";
			return jedis.eval(script, keyCount, list.toArray(new String[0]));
		});
	}

	@Override
	public int getQueueSize(String queue) {
		return pooledRedisClient.executeWithRetry(jedis -> jedis.zcard(DelayTaskConstants.RedisKeys.buildKey(groupId, queue))).intValue();
	}
	
	/**
	 * Adds host and trace id to the job, then merges the trigger context into the entity's
	 * attributes if the entity is an AttributesDO. With updateDeliveryTimes, deliveryTimes becomes
	 * the stored value plus one: absent gives 1, "2" gives 3, and a value parsed to null gives 1.
	 */
	void initContextParam(DelayJob<?> job, final Map<String, Object> context, boolean updateDeliveryTimes) {
		job.addContextParam("machineHost", ToolBox.Systems.getServerHostName());
		job.addContextParam("traceId", Constants.Contexts.currentTraceId());
		boolean contextable = (null != job && null != job.getEntity() && job.getEntity() instanceof AttributesDO);
		if (contextable) {
			AttributesDO attr = (AttributesDO) job.getEntity();
			if (updateDeliveryTimes) {
				int times = 1;
				Object deliveryTimes = attr.attributesMap().get("deliveryTimes");
				if (null != deliveryTimes) {
					Integer deliveredTimes = ToolBox.Numbers.parseInt(deliveryTimes.toString());
					times = (null == deliveredTimes ? 1 : deliveredTimes + 1);
				}
				context.put("deliveryTimes", times);
			}
			attr.putAll(context);
		}
	}
	
	/**
	 * Reads the queue's subscription hash only when uncached; putIfAbsent keeps a set another
	 * thread or the refresh task stored first, and a null reply leaves the queue uncached so the
	 * next call asks Redis again.
	 */
	void loadTsrMeta(String queue) {
		if (!tsrMap.containsKey(queue)) {
			String key = DelayTaskConstants.RedisKeys.tsrKey(queue);
			Set<String> groups = pooledRedisClient.executeWithRetry(jedis -> jedis.hkeys(key));
			if (null != groups) {
				tsrMap.putIfAbsent(queue, groups);
			}
		}
	}

}
