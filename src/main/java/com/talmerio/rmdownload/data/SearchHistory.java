/*
 * Keeps a most-recent-first list of search queries capped at a maximum size, and persists it as a
 * JSON string array in the default shared preferences. search moves a repeated query to the front
 * instead of duplicating it, while saveHistory and loadHistory round-trip the list through Gson.
 */
package com.talmerio.rmdownload.data;

import android.content.Context;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.talmerio.rmdownload.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchHistory {
    private List<String> history;
    private int maxSize;

    public SearchHistory(int maxSize){
        history = new ArrayList<>();
        this.maxSize = maxSize;
    }

    public void saveHistory(Context context){
        try {
            final String histJson = new Gson().toJson(history.toArray(new String[0]), String[].class);
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putString(context.getString(R.string.pref_key_search_history), histJson).apply();
        }catch (Exception ex){
            Log.e(getClass().getName(), Log.getStackTraceString(ex));
        }
    }

    public void loadHistory(Context context){
        try {
            final String histFromPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(context.getString(R.string.pref_key_search_history), "");

            // Any failure while reading or parsing lands in the catch below and is only logged.
            // Loaded entries are appended to the current list without deduplication or trimming to
            // maxSize.
            final String[] hist = new Gson().fromJson(histFromPreferences, String[].class);
            history.addAll(Arrays.asList(hist));
        }catch (Exception ex){
            Log.e(getClass().getName(), Log.getStackTraceString(ex));
        }
    }

    /**
     * Example with maxSize 3 and [a, b, c]: searching "b" gives [b, a, c]. Searching "d" gives [d,
     * a, b, c], then the last entry is dropped, leaving [d, a, b]. At most one entry is dropped
     * per call.
     */
    public void search(String query){
        final int indexOf = history.indexOf(query);
        if(indexOf >= 0) {
            history.add(0, history.remove(indexOf));
        }else{
            history.add(0, query);
        }
        if(history.size() > maxSize){
            history.remove(history.size()-1);
        }
    }

    /**
     * Returns the live list, so changes made by the caller alter this history directly.
     */
    public List<String> getHistory() {
        return history;
    }
}
