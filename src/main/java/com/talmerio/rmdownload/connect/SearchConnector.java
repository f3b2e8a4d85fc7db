package com.talmerio.rmdownload.connect;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.talmerio.adl.ADLUtils;
import com.talmerio.rmdownload.R;
import com.talmerio.rmdownload.audioplayer.AudioSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Searches the media site page by page. Requests carry the user agent of the given WebView and run
 * on a worker thread, so the callbacks come from that thread.
 */
public class SearchConnector {
    private static final int TIMEOUT = 15000;

    private Callbacks callbacks;
    private String siteUrl;
    private String userAgent;
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private volatile String currentSearch;
    /**
     * Token of the next page, null when the site gave none.
     */
    private volatile String nextPage;

    public SearchConnector(WebView webView, Callbacks callbacks, OnInitErrorCallback onInitErrorCallback) {
        this.callbacks = callbacks;
        try {
            siteUrl = webView.getContext().getString(R.string.media_site_url);
            userAgent = webView.getSettings().getUserAgentString();
        } catch (Exception e) {
            onInitErrorCallback.onInitError(new Exception("WebView could not be set up: " + e.getMessage(), e));
        }
    }

    public void search(final String keywords) {
        currentSearch = keywords;
        nextPage = null;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<AudioSource> results = fetch(keywords, null);
                    if (results.isEmpty()) {
                        callbacks.onNoResultsFound();
                    } else {
                        callbacks.onSearchComplete(results);
                    }
                } catch (Exception e) {
                    Log.e(SearchConnector.class.getName(), Log.getStackTraceString(e));
                    callbacks.onSearchError();
                }
            }
        });
    }

    public void loadMore() {
        final String keywords = currentSearch;
        final String page = nextPage;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<AudioSource> results = fetch(keywords, page);
                    if (results.isEmpty()) {
                        nextPage = null;
                        callbacks.onNoMoreResults();
                    } else {
                        callbacks.onLoadMoreComplete(results);
                    }
                } catch (Exception e) {
                    Log.e(SearchConnector.class.getName(), Log.getStackTraceString(e));
                    callbacks.onLoadMoreError();
                }
            }
        });
    }

    public boolean canLoadMore() {
        return nextPage != null;
    }

    public String getCurrentSearch() {
        return currentSearch;
    }

    /**
     * Fetches one page of results and keeps the token of the page after it.
     */
    private ArrayList<AudioSource> fetch(String keywords, String page) throws IOException {
        Uri.Builder uri = Uri.parse(siteUrl).buildUpon().appendPath("search").appendQueryParameter("q", keywords);
        if (page != null) {
            uri.appendQueryParameter("page", page);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("User-Agent", userAgent);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Search failed: HTTP " + connection.getResponseCode());
            }
            SearchPage searchPage;
            try (InputStream in = connection.getInputStream()) {
                searchPage = new Gson().fromJson(ADLUtils.streamToString(in, StandardCharsets.UTF_8), SearchPage.class);
            }
            ArrayList<AudioSource> results = new ArrayList<>();
            for (SearchItem item : searchPage.items) {
                results.add(new AudioSource(item.id, item.title));
            }
            if (!results.isEmpty()) {
                nextPage = searchPage.next;
            }
            return results;
        } finally {
            connection.disconnect();
        }
    }

    private static class SearchPage {
        private List<SearchItem> items;
        private String next;
    }

    private static class SearchItem {
        private String id;
        private String title;
    }

    public interface Callbacks {
        void onSearchComplete(ArrayList<AudioSource> audioSources);

        void onSearchError();

        void onNoResultsFound();

        void onLoadMoreComplete(ArrayList<AudioSource> audioSources);

        void onLoadMoreError();

        void onNoMoreResults();
    }

    public interface OnInitErrorCallback {
        void onInitError(Exception ex);
    }
}
