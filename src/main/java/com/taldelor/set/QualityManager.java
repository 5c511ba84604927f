/*
 * Keeps a process-wide list of quality levels, mirrored as a JSON array string under one key in a
 * private preferences file. init opens the file and reloads the list; setQualities replaces both
 * the list and the stored copy; getHighest picks the top-priority level. Until init runs, prefs is
 * null, so saving, clearing and loading do nothing and the list lives only in memory.
 */
package com.taldelor.set;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QualityManager {
    private static QualityManager instance;
    private Context context;
    private ArrayList<QualityConfig> qualities = new ArrayList<QualityConfig>();

    /**
     * Only this method is synchronized; the list and prefs are shared without locking.
     */
    public static synchronized QualityManager getInstance() {
        if (instance == null) {
            instance = new QualityManager();
        }
        return instance;
    }

    private SharedPreferences prefs;
    private void saveQualities(Collection<QualityConfig> qualities) {
        if (prefs == null) {
            return;
        }
        List<JSONObject> arr = new ArrayList<JSONObject>();
        for (QualityConfig config: qualities) {
            arr.add(config.toJson());
        }
        JSONArray data = new JSONArray(arr);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("quality_config", data.toString());
        editor.commit();
    }

    private void clearStored() {
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("quality_config");
        editor.commit();
    }

    private boolean loadQualities() {
        if (prefs == null) {
            return false;
        }
        // The list is emptied first, so a bad string leaves it holding just the entries parsed
        // before the failure. A missing key reads as an empty array.
        qualities.clear();
        String item = prefs.getString("quality_config", "[]");
        try {
            JSONArray arr = new JSONArray(item);
            for (int i = 0; i < arr.length(); i++) {
                qualities.add(QualityConfig.fromJson(arr.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void init(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("TaldelorVoiceQuality", Context.MODE_PRIVATE);
        loadQualities();
    }

    public void setQualities(Collection<QualityConfig> newQualities) {
        // Null or empty input is ignored, so this cannot empty the list or the stored copy.
        if (newQualities == null || newQualities.isEmpty()) {
            return;
        }
        qualities.clear();
        qualities.addAll(newQualities);
        clearStored();
        saveQualities(newQualities);
    }

    /**
     * 获取最高级别的配置
     * @return null则没有配置
     */
    public QualityConfig getHighest() {
        if (qualities.isEmpty()) {
            return null;
        }
        // Sorts the shared list in place by ascending priority. The sort is stable, so among equal
        // priorities the one last in the current order is returned.
        Collections.sort(qualities);
        return qualities.get(qualities.size() - 1);
    }
}
