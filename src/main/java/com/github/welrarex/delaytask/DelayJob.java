/*
 * A serializable carrier for one delayed task. It holds the entity, the entity's class name
 * captured when the job is constructed, an optional business jobKey, a jobId, and a context map.
 * The build factory sets the key and entity in one call. The field initializer and setContext keep
 * context non-null, so put and remove on it never need a null check.
 */
package com.github.welrarex.delaytask;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 延时任务: 任务实体及其类名, 可选的业务唯一键(jobKey), 以及随任务传递的上下文
 */
public class DelayJob<T> implements Serializable {

    private String jobId;
    private String jobKey;
    private T entity;
    /** 实体的类名, 消费时据此把 JSON 实体还原为原类型 */
    private String entityClass;
    private Map<String, Object> context = new HashMap<>();

    public DelayJob() {
    }

    public DelayJob(T entity, Map<String, Object> context) {
        this.entity = entity;
        // This records the runtime class, so a subclass instance stores the subclass name. A null
        // entity leaves entityClass null.
        this.entityClass = null == entity ? null : entity.getClass().getName();
        if (null != context) {
            // The entries are copied into the job's own map, so later changes to the caller's map
            // do not reach the job.
            this.context.putAll(context);
        }
    }

    public static <T> DelayJob<T> build(String jobKey, T entity) {
        DelayJob<T> job = new DelayJob<>(entity, null);
        job.setJobKey(jobKey);
        return job;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobKey() {
        return jobKey;
    }

    public void setJobKey(String jobKey) {
        this.jobKey = jobKey;
    }

    public T getEntity() {
        return entity;
    }

    /**
     * This does not refresh entityClass, which still names the class of the entity given at
     * construction.
     */
    public void setEntity(T entity) {
        this.entity = entity;
    }

    public String getEntityClass() {
        return entityClass;
    }

    public void setEntityClass(String entityClass) {
        this.entityClass = entityClass;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public void setContext(Map<String, Object> context) {
        // A null argument becomes an empty map. A non-null map is stored as-is and stays shared
        // with the caller.
        this.context = null == context ? new HashMap<>() : context;
    }

    public DelayJob<T> addContextParam(String key, Object value) {
        context.put(key, value);
        return this;
    }

    public void removeAttribute(String key) {
        context.remove(key);
    }
}
