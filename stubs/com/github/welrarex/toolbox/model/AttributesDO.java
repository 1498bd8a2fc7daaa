package com.github.welrarex.toolbox.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's common library (not served by any registry): a base for entities that carry a
 * map of attributes beside their fields; the map travels in their JSON as "attributes".
 */
public class AttributesDO implements Serializable {
    private Map<String, Object> attributes = new HashMap<>();

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = null == attributes ? new HashMap<>() : attributes;
    }

    public Map<String, Object> attributesMap() {
        return attributes;
    }

    public void putAll(Map<String, Object> map) {
        attributes.putAll(map);
    }
}
