/*
 * Holds one quality level's priority and three integer audio settings, and converts them to and
 * from a JSON object with matching keys. Levels are ordered by priority, so a sort puts the
 * highest last.
 */
package com.taldelor.set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 质量等级设置
 */
public class QualityConfig implements Comparable {
    /**
     * 该项配置的优先级, 数字越大表越优先
     */
    public int priority;
    public int mic;
    public int audioType;
    public int streamType;

    public static QualityConfig fromJson(JSONObject json) {
        QualityConfig config = new QualityConfig();
        // Keys are read in order, and the first missing or non-integer one ends the reads. With no
        // audioType, priority and mic are set while audioType and streamType stay 0; a config is
        // returned either way.
        try {
            config.priority = json.getInt("priority");
            config.mic = json.getInt("mic");
            config.audioType = json.getInt("audioType");
            config.streamType = json.getInt("streamType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config;
    }

    public int comparePriority(QualityConfig another) {
        // Sorts ascending by priority: 2 against 5 gives a negative result.
        return Integer.valueOf(priority).compareTo(another.priority);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("priority", priority);
            json.put("mic", mic);
            json.put("audioType", audioType);
            json.put("streamType", streamType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public int compareTo(Object o) {
        return comparePriority((QualityConfig)o);
    }
}
