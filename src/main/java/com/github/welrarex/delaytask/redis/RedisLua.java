/*
 * Holds Lua scripts that Redis runs atomically for the delay queue. Tasks live in sorted sets
 * scored by trigger time in milliseconds, with the JSON payload as the member, and each group and
 * queue also has a hash from job key to that score. The add scripts write both structures; the
 * cancel and update scripts look up a job's score in the hash, scan only members at exactly that
 * score, and match the payload by the literal text "jobKey":"<key>", using a plain find so key
 * characters are not read as Lua patterns. The update script re-adds the job under the new score,
 * using the new payload if one is given, or else the old payload with every occurrence of the old
 * score text replaced by the new one.
 */
package com.github.welrarex.delaytask.redis;

public final class RedisLua {
    /**
     * The constructor throws even when reached through reflection, so the class stays a constant
     * holder.
     */
    private RedisLua() {
        throw new UnsupportedOperationException("RedisLua shouldn't be an instance!");
    }
    /**
     * Removes and returns up to ARGV[2] members due by ARGV[1]; the emptiness check is needed
     * because ZREM with no members is a Redis error.
     */
    public static final String ZSET_POP_SCRIPT = "local rlt = redis.call('ZRANGEBYSCORE', KEYS[1], '-inf', ARGV[1], 'LIMIT', '0', ARGV[2]) if next(rlt) ~= nil then redis.call('ZREM', KEYS[1], unpack(rlt)) end return rlt";
    /**
     * Adds ARGV[2] to every key at score ARGV[1], then for each argument from the fifth on writes
     * a score hash built from it and ARGV[4], e.g. ARGV[4] "orders" and ARGV[5] "g1" give
     * delaytask:_score_:g1:orders.
     */
    public static final String BATCH_ADD_LUA = "for i,v in ipairs(KEYS) do   redis.call('ZADD', KEYS[i], ARGV[1], ARGV[2]) end local pre = 'delaytask:_score_:' local sep = ':' if ARGV[3] and #ARGV[3] > 0 then   for j,val in ipairs(ARGV) do       if j > 4 then            local hashkey = tostring(pre)..tostring(ARGV[j])..tostring(sep)..tostring(ARGV[4])            redis.call('HSET', hashkey, ARGV[3], tostring(ARGV[1]))       end   end end return true";
    /**
     * The score-hash write is skipped for an empty job key.
     */
    public static final String ZSET_ADD_LUA = "redis.call('ZADD', KEYS[1], ARGV[1], ARGV[2]) local len = #ARGV[3] if ARGV[3] ~= nil and len > 0 then    redis.call('HSET', KEYS[2], ARGV[3], tostring(ARGV[1])) end return true";
    
    /**
     * 批量取消任务, KEYS 为各分组的score-hash key, 参数1 jobKey, 参数2 队列名, 参数3开始为与KEYS按序对应的应用分组
     */
    public static final String CANCEL_TASK_BATCH = "local pre = 'delaytask:' " +
            "local sep = ':' " +
            "for i,v in ipairs(KEYS) do " +
            "    local val = redis.call('HGET', KEYS[i], ARGV[1]) " +
            "    local score = tonumber(val) " +
            "    if score and score > 0 then " +
            "        local zsetkey = tostring(pre)..tostring(ARGV[i+2])..tostring(sep)..tostring(ARGV[2]) " +
            "        local rlt = redis.call('ZRANGEBYSCORE', zsetkey, score, score) " +
            "        for j = 1, #rlt do " +
            "            local txt = rlt[j] " +
            "           local starts, ends = string.find(txt, '\"jobKey\":\"'..ARGV[1]..'\"', 1, true) " +
            "           if starts and starts > 0 and ends > 0 then " +
            "                redis.call('ZREM', zsetkey, txt) " +
            "                redis.call('HDEL', KEYS[i], ARGV[1]) " +
            "           end " +
            "        end " +
            "    end " +
            "end";

    /**
     * 批量更新任务, KEYS 为各分组的score-hash key, 参数1 jobKey, 参数2 队列名, 参数3 新的触发时间, 参数4 新的消息内容,
     * 参数5开始为与KEYS按序对应的应用分组
     */
    public static final String UPDATE_TASK_BATCH = "local pre = 'delaytask:' "
            + "local sep = ':' "
            + "for i,v in ipairs(KEYS) do "
            + "    local val = redis.call('HGET', KEYS[i], ARGV[1]) "
            + "    local oldscore = tonumber(val) "
            + "    if oldscore and oldscore > 0 then "
            + "        local zsetkey = tostring(pre)..tostring(ARGV[i+4])..tostring(sep)..tostring(ARGV[2]) "
            + "        local rlt = redis.call('ZRANGEBYSCORE', zsetkey, oldscore, oldscore) "
            + "        for j = 1, #rlt do "
            + "           local txt = rlt[j] "
            + "           local starts, ends = string.find(txt, '\"jobKey\":\"'..ARGV[1]..'\"', 1, true) "
            + "           if starts and starts > 0 and ends > 0 then "
            + "              redis.call('ZREM', zsetkey, txt) "
            + "              redis.call('HDEL', KEYS[i], ARGV[1]) "
            + "              if ARGV[4] ~= nil and #ARGV[4] > 0 then "
            + "                 redis.call('ZADD', zsetkey, ARGV[3], ARGV[4]) "
            + "              else "
            + "                 local zmbvalue = string.gsub(txt, val, ARGV[3]) "
            + "                 redis.call('ZADD', zsetkey, ARGV[3], zmbvalue) "
            + "              end "
            + "              redis.call('HSET', KEYS[i], ARGV[1], ARGV[3]) "
            + "           end "
            + "        end "
            + "    end "
            + "end";

}
