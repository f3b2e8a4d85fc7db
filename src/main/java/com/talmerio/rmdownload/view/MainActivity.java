/*
 * Main search screen: a query submitted in the action-bar search view goes through search(), which
 * shows a wait dialog and passes the keywords to SearchConnector and SearchHistory. Connector
 * callbacks are posted to the main-thread handler, where they rebuild the shared audioSources
 * list, append the loadMoreItem sentinel while more pages exist, and refresh the adapter. The
 * adapter's bind listener wires each row to play() or download(). download() either starts
 * DownloadService or asks for a folder, keeping selectedIndexTemp until onActivityResult resumes
 * the download. Shared preferences hold the chosen download folder and a clear-history flag
 * checked in onPostResume, and the search history is saved in onStop.
 */
package com.talmerio.rmdownload.view;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.talmerio.adl.ADL;
import com.talmerio.adl.ADLUpdater;
import com.talmerio.adsconsent.AdsConsent;
import com.talmerio.android_util.ActivityUtil;
import com.talmerio.android_util.AppUtil;
import com.talmerio.android_util.IntentUtil;
import com.talmerio.android_util.classes.Toasted;
import com.talmerio.android_util.view.WaitDialog;
import com.talmerio.darkmode.DarkModeActivity;
import com.talmerio.filemanager.DirectoryPicker;
import com.talmerio.filemanager.DirectoryView;
import com.talmerio.filemanager.util.FileWrapper;
import com.talmerio.rmdownload.R;
import com.talmerio.rmdownload.audioplayer.AudioSource;
import com.talmerio.rmdownload.connect.SearchConnector;
import com.talmerio.rmdownload.data.SearchHistory;
import com.talmerio.rmdownload.download.DownloadService;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends DarkModeActivity {

    /**
     * Request code used for the storage-permission requests made at startup, from the download
     * button and from the downloads menu item.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 2135;
    /**
     * Matched in onActivityResult to tell a directory-picker result apart; both download() and
     * viewDownloadDirectory() launch the picker with it.
     */
    private static final int REQUEST_CODE_DIR_SELECT = 3259;

    /**
     * Group id given to the search-history submenu entries so that onOptionsItemSelected can tell
     * them apart from the fixed menu items.
     */
    private static final int MENU_GROUP_SEARCH_HISTORY = 11;

    private SearchConnector searchConnector;
    private SearchHistory searchHistory;

    private AdView advBanner00;
    private InterstitialAd advInterstitial00;

    private Handler handler;
    private RecyclerView recView;

    private WaitDialog waitDialog;

    private ArrayList<AudioSource> audioSources;
    private ItemAdapter adapter;
    /**
     * Sentinel row appended at the end of audioSources while the connector reports more pages. It
     * is removed by identity before a new page is added and before the list is handed to the
     * player. The bind listener shows the load-more layout for any item whose id is null.
     */
    private AudioSource loadMoreItem;

    private LinearLayoutManager layoutManager;

    private SearchView searchView;
    private TextView txtRecHolder;
    private MenuItem actionSearch;

    private SharedPreferences preferences;

    /**
     * Index of the row whose download waits for a directory choice, or -1 when none is pending;
     * read back in onActivityResult.
     */
    private int selectedIndexTemp;

    public MainActivity() {
        // Bound to the main looper so that connector and updater callbacks can post their UI work
        // to the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // If the 'clear_history' flag is set, clear this instance's history too and reset the flag
        if (preferences.getBoolean(getString(R.string.pref_key_clear_history), false)) {
            // onStop saves this instance's list, so the list is emptied here as well as on disk,
            // and the flag is reset so that the clear happens only once.
            searchHistory.getHistory().clear();
            preferences.edit().putBoolean(getString(R.string.pref_key_clear_history), false).apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Start with no pending download.
        selectedIndexTemp = -1;
        txtRecHolder = findViewById(R.id.txtRecHolder);

        waitDialog = new WaitDialog(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        recView = findViewById(R.id.recView);
        audioSources = new ArrayList<>();
        advBanner00 = findViewById(R.id.advBanner00);

        // The adapter shares this same list object, and every callback changes it in place before
        // calling notifyDataSetChanged, so audioSources must never be reassigned.
        adapter = new ItemAdapter(this, audioSources);

        recView.setHasFixedSize(true);
        recView.setItemViewCacheSize(20);
        recView.setDrawingCacheEnabled(true);
        recView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        loadMoreItem = new AudioSource();

        ActivityUtil.getOverflowMenu(this);

        advInterstitial00 = new InterstitialAd(this);
        advInterstitial00.setAdUnitId(getString(R.string.admob_adv_interstitial_00));
        // After an interstitial is closed, the consent flow runs again and its AdRequest loads the
        // next interstitial, so a later download has one ready to show.
        advInterstitial00.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                String[] testDevices = {
                        getString(R.string.admob_publisher_id)
                };

                String privacyPolicyUrl = getString(R.string.privacy_policy_url);

                AdsConsent adsConsent = new AdsConsent(MainActivity.this, testDevices, privacyPolicyUrl);

                adsConsent
                        .withPersonalizedAdsOption()
                        .withNonPersonalizedAdsOption()
                        .setAdRequestListener(new AdsConsent.AdRequestListener() {
                            @Override
                            public void onGetAdRequest(AdRequest adRequest) {
                                advInterstitial00.loadAd(adRequest);
                            }
                        })
                        .start();
            }
        });

        String[] testDevices = {
                getString(R.string.admob_publisher_id)
        };

        String privacyPolicyUrl = getString(R.string.privacy_policy_url);

        AdsConsent adsConsent = new AdsConsent(MainActivity.this, testDevices, privacyPolicyUrl);

        // First consent flow; the resulting request loads the banner, which only becomes visible
        // once an ad has loaded, and also preloads the interstitial.
        adsConsent
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .setAdRequestListener(new AdsConsent.AdRequestListener() {
                    @Override
                    public void onGetAdRequest(final AdRequest adRequest) {

                        advBanner00.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();

                                advBanner00.setVisibility(View.VISIBLE);
                            }
                        });

                        advBanner00.loadAd(adRequest);
                        advInterstitial00.loadAd(adRequest);
                    }
                }).start();

        searchHistory = new SearchHistory(50);
        // Loaded once here and written back in onStop.
        searchHistory.loadHistory(getApplicationContext());

        // Each callback below only posts a Runnable to the main-thread handler, so list and view
        // changes always run on the UI thread whichever thread the connector calls from.
        searchConnector = new SearchConnector(
                findViewById(R.id.webView),
                new SearchConnector.Callbacks() {
                    @Override
                    public void onSearchComplete(final ArrayList<AudioSource> audioSources) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                recView.scrollToPosition(0);
                                // A new search replaces the list. For example, 20 results with
                                // more pages left give 21 rows, the last being the load-more row.
                                MainActivity.this.audioSources.clear();
                                MainActivity.this.audioSources.addAll(audioSources);

                                if (MainActivity.this.searchConnector.canLoadMore()) {
                                    MainActivity.this.audioSources.add(loadMoreItem);
                                }

                                // Both outcomes hide the placeholder text and close the wait
                                // dialog that search() opened.
                                adapter.notifyDataSetChanged();

                                txtRecHolder.setVisibility(View.GONE);
                                waitDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onSearchError() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Error and no-result cases empty the list and show the
                                // placeholder text again instead of keeping stale rows.
                                recView.scrollToPosition(0);
                                audioSources.clear();
                                adapter.notifyDataSetChanged();
                                txtRecHolder.setVisibility(View.VISIBLE);

                                waitDialog.dismiss();

                                Toasted.showText(getApplicationContext(), getString(R.string.an_error_occurred_try_again), Toast.LENGTH_LONG);
                            }
                        });
                    }

                    @Override
                    public void onNoResultsFound() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                recView.scrollToPosition(0);
                                audioSources.clear();
                                adapter.notifyDataSetChanged();
                                txtRecHolder.setVisibility(View.VISIBLE);

                                waitDialog.dismiss();

                                Toasted.showText(getApplicationContext(), getString(R.string.no_results_found), Toast.LENGTH_LONG);
                            }
                        });
                    }

                    @Override
                    public void onLoadMoreComplete(final ArrayList<AudioSource> audioSources) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The sentinel is removed first so the new page lands before it.
                                // For example, 20 results plus the sentinel make 21 rows; removing
                                // it gives 20, a new page of 20 gives 40, and the sentinel is
                                // appended again as row 41 if more pages remain.
                                MainActivity.this.audioSources.remove(loadMoreItem);
                                MainActivity.this.audioSources.addAll(audioSources);

                                if (searchConnector.canLoadMore()) {
                                    MainActivity.this.audioSources.add(loadMoreItem);
                                }

                                adapter.notifyDataSetChanged();
                                waitDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onLoadMoreError() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The list and its load-more row are left as they were, so the
                                // user can tap load more again.
                                waitDialog.dismiss();
                                Toasted.showText(getApplicationContext(), getString(R.string.an_error_occurred_try_again), Toast.LENGTH_LONG);
                            }
                        });
                    }

                    @Override
                    public void onNoMoreResults() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // No further pages exist, so the load-more row is dropped for
                                // good.
                                audioSources.remove(loadMoreItem);
                                adapter.notifyDataSetChanged();
                                waitDialog.dismiss();

                                Toasted.showText(getApplicationContext(), getString(R.string.no_more_results), Toast.LENGTH_LONG);
                            }
                        });
                    }
                },
                new SearchConnector.OnInitErrorCallback() {
                    @Override
                    public void onInitError(Exception ex) {
                        Log.e(SearchConnector.class.getName(), Log.getStackTraceString(ex));

                        // A message mentioning WebView sends the user to the store page of the
                        // WebView package; any other error shows its own message. In both cases
                        // the activity finishes, because the screen cannot search without the
                        // connector.
                        if (ex.getMessage() != null && (ex.getMessage().contains("WebView") || ex.getMessage().contains("webview"))) {

                            Toasted.showText(getApplicationContext(), getString(R.string.webview_init_error), Toast.LENGTH_LONG);
                            IntentUtil.intentGooglePlay(getApplicationContext(), getString(R.string.webview_package_name));
                        } else {

                            Toasted.showText(getApplicationContext(), ex.getLocalizedMessage(), Toast.LENGTH_LONG);
                        }

                        finish();
                    }
                });

        adapter.setOnBindViewHolderListener(new ItemAdapter.OnBindViewHolderListener() {
            @Override
            public void onBindViewHolder(final ItemAdapter.ViewHolder viewHolder, int position) {
                // A null id marks the load-more sentinel; only it shows the load-more layout, and
                // every other row shows the item layout.
                if (audioSources.get(viewHolder.getAdapterPosition()).getId() == null) {

                    viewHolder.layItem.setVisibility(View.GONE);
                    viewHolder.layLoadMore.setVisibility(View.VISIBLE);

                    viewHolder.txtLoadMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checked again at tap time, so that a load-more row still on screen
                            // does nothing once the connector has no more pages.
                            if (searchConnector.canLoadMore()) {
                                waitDialog.show();
                                searchConnector.loadMore();
                            }
                        }
                    });

                } else {

                    viewHolder.layItem.setVisibility(View.VISIBLE);
                    viewHolder.layLoadMore.setVisibility(View.GONE);
                }

                viewHolder.btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without storage permission the tap only triggers a permission request
                        // and is not remembered, so the user has to tap download again after
                        // granting.
                        if (AppUtil.hasRWPermissions(MainActivity.this)) {
                            // The adapter position is read at click time, not the bind-time
                            // position, so the index matches the list even after rows have been
                            // added or removed since binding.
                            download(viewHolder.getAdapterPosition());
                        } else {
                            AppUtil.requestRWPermissions(MainActivity.this, REQUEST_CODE_PERMISSIONS);
                        }
                    }
                });

                viewHolder.btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        play(viewHolder.getAdapterPosition());
                    }
                });

                viewHolder.txtName.setText(audioSources.get(position).getName());
            }
        });

        layoutManager = new LinearLayoutManager(this);
        recView.setLayoutManager(layoutManager);
        recView.setItemAnimator(new DefaultItemAnimator());
        recView.addItemDecoration(new DividerItemDecoration(recView.getContext(), DividerItemDecoration.VERTICAL));
        recView.setAdapter(adapter);

        // The placeholder stays visible until the first search returns results.
        txtRecHolder.setVisibility(View.VISIBLE);
        txtRecHolder.setText(getString(R.string.new_search_rec_holder));

        // Storage permission is requested up front so that downloads and the downloads view can
        // normally proceed without a prompt.
        AppUtil.requestPermissions(this,
                REQUEST_CODE_PERMISSIONS,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Runs the update with the wait dialog shown until it ends.
        updateADL();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_DIR_SELECT:
                if (resultCode == RESULT_OK) {
                    if (data != null) {

                        // The picked folder is accepted only if it exists and can be read and
                        // written; any exception during the checks leaves it rejected.
                        Uri rootUri = DirectoryPicker.processUri(this, data);
                        FileWrapper root = new FileWrapper(getApplicationContext(), rootUri);
                        boolean validUri = false;

                        try {
                            validUri = root.exists() && root.canRead() && root.canWrite();
                        } catch (Exception ex) {
                            Log.e(getClass().getName(), Log.getStackTraceString(ex));
                        }

                        if (validUri) {

                            // Stored as a URI string, which download() and viewDownloadDirectory()
                            // read back from the same key.
                            preferences.edit().putString(getString(R.string.pref_key_download_dir), rootUri.toString()).apply();

                            // Resumes the download that started the picker. The bounds check is
                            // needed because the list may have shrunk while the picker was open,
                            // for example after a new search.
                            if (selectedIndexTemp >= 0 && selectedIndexTemp < audioSources.size()) {
                                download(selectedIndexTemp);
                            }

                        } else {
                            Toasted.showText(getApplicationContext(), getString(R.string.err_invalid_dir), Toast.LENGTH_SHORT);
                        }
                    }
                }
                // Any result clears the pending index, whether the directory was accepted, refused
                // or none was picked.
                selectedIndexTemp = -1;

                break;
        }
    }

    /**
     * Starts a download only when the stored folder passes the exists, read and write checks.
     * Otherwise it remembers the index and offers the directory picker, and onActivityResult
     * retries the download once a valid folder is chosen.
     */
    private void download(int index) {
        if (index >= 0 && index < audioSources.size()) {
            // When no folder has been chosen yet this is null; a failure while checking it only
            // leaves validUri false, which leads to the picker prompt.
            String downloadDirStr = preferences.getString(getString(R.string.pref_key_download_dir), null);
            FileWrapper downloadsDir = new FileWrapper(getApplicationContext(), downloadDirStr);
            AudioSource audioSource = audioSources.get(index);
            boolean validUri = false;

            try {
                validUri = downloadsDir.exists() && downloadsDir.canRead() && downloadsDir.canWrite();
            } catch (Exception ex) {
                Log.e(getClass().getName(), Log.getStackTraceString(ex));
            }

            // The interstitial is shown only when the download is actually about to start, not
            // when the picker prompt follows.
            if (AppUtil.hasRWPermissions(this) && validUri) {
                advInterstitial00.show();
            }

            if (validUri) {
                // The service receives the action, the chosen AudioSource and the folder string,
                // and is started as a foreground service so it can keep downloading after the
                // screen is left.
                Intent serviceIntent = new Intent(getApplicationContext(), DownloadService.class);
                serviceIntent.putExtra(DownloadService.DS_ACTION, DownloadService.ACTION_DOWNLOAD);
                serviceIntent.putExtra(DownloadService.DS_DOWNLOAD_SOURCE, audioSource);
                serviceIntent.putExtra(DownloadService.DS_DOWNLOAD_DIR, downloadDirStr);

                ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);
            } else {
                // The neutral button closes the dialog without cancelling it, so the index
                // survives into onActivityResult; only a cancel clears it here.
                selectedIndexTemp = index;

                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.download_dir))
                        .setMessage(getString(R.string.download_dir_select_warn))
                        .setNeutralButton(getString(R.string.select), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DirectoryPicker.choose(MainActivity.this, REQUEST_CODE_DIR_SELECT, null);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                selectedIndexTemp = -1;
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Opens the player on the current list without the sentinel. Because the sentinel is always
     * the last element, removing it leaves the indices of the real rows unchanged, so the same
     * index still points at the tapped item.
     */
    private void play(int index) {
        if (index >= 0 && index < audioSources.size()) {
            ArrayList<AudioSource> list = new ArrayList<>(audioSources);
            list.remove(loadMoreItem);

            Intent playerActivityIntent = new Intent(getApplicationContext(), AudioPlayerActivity.class);
            playerActivityIntent.setAction(AudioPlayerActivity.ACTION_PLAY_LIST);
            playerActivityIntent.putExtra(AudioPlayerActivity.PARAM_AUDIO_SOURCE_LIST, list);
            playerActivityIntent.putExtra(AudioPlayerActivity.PARAM_AUDIO_SOURCE_LIST_INDEX, index);
            startActivity(playerActivityIntent);
        }
    }

    /**
     * Uses the same folder checks as download(): a valid folder is opened in the directory viewer,
     * otherwise the picker is offered. Since no index is pending, onActivityResult then only
     * stores the folder.
     */
    private void viewDownloadDirectory() {
        String downloadDirStr = preferences.getString(getString(R.string.pref_key_download_dir), null);
        FileWrapper downloadsDir = new FileWrapper(getApplicationContext(), downloadDirStr);
        boolean validUri = false;

        try {
            validUri = downloadsDir.exists() && downloadsDir.canRead() && downloadsDir.canWrite();
        } catch (Exception ex) {
            Log.e(getClass().getName(), Log.getStackTraceString(ex));
        }

        if (validUri) {
            DirectoryView.view(this, Uri.parse(downloadDirStr), getString(R.string.downloads), true);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.download_dir))
                    .setMessage(getString(R.string.view_dir_select_warn))
                    .setNeutralButton(getString(R.string.select), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DirectoryPicker.choose(MainActivity.this, REQUEST_CODE_DIR_SELECT, null);
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // History is written every time the screen stops, including after the clear in
        // onPostResume.
        searchHistory.saveHistory(getApplicationContext());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens settings directly and the event is consumed instead of
        // opening the overflow menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));

            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main_menu, menu);

        actionSearch = menu.findItem(R.id.actionSearch);
        final MenuItem actionHistory = menu.findItem(R.id.actionHistory);
        final MenuItem actionSettings = menu.findItem(R.id.actionSettings);
        final MenuItem actionPlayer = menu.findItem(R.id.actionPlayer);
        final MenuItem actionDownloads = menu.findItem(R.id.actionDownloads);
        final MenuItem actionAbout = menu.findItem(R.id.actionAbout);

        searchView = (SearchView) actionSearch.getActionView();
        // Lets the expanded search view use the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(true);

        // The history submenu is rebuilt from the current list on each tap, and its entries share
        // one group id so that a selection is routed back into the search view. An empty history
        // clears the submenu and shows a message instead.
        actionHistory.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                List<String> history = searchHistory.getHistory();

                if (history.size() > 0) {
                    item.getSubMenu().clear();

                    for (int i = 0; i < history.size(); i++) {
                        item.getSubMenu().add(MENU_GROUP_SEARCH_HISTORY, 0, 0, history.get(i));
                    }

                    return true;
                } else {
                    item.getSubMenu().clear();

                    Toasted.showText(getApplicationContext(), getString(R.string.no_search_history_available), Toast.LENGTH_SHORT);

                    return true;
                }
            }
        });

        // While searching, only the history item is visible; collapsing restores the other items.
        // Both changes are deferred with post so that they run after the expand or collapse
        // handling has finished.
        actionSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchView.post(new Runnable() {
                    @Override
                    public void run() {
                        actionHistory.setVisible(true);
                        actionSettings.setVisible(false);
                        actionPlayer.setVisible(false);
                        actionDownloads.setVisible(false);
                        actionAbout.setVisible(false);

                        // Retain the previous search query
                        searchView.setQuery(searchConnector.getCurrentSearch(), false);
                    }
                });

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchView.post(new Runnable() {
                    @Override
                    public void run() {
                        actionHistory.setVisible(false);
                        actionSettings.setVisible(true);
                        actionPlayer.setVisible(true);
                        actionDownloads.setVisible(true);
                        actionAbout.setVisible(true);
                    }
                });

                return true;
            }
        });


        // Only submission starts a search; text changes are left to the default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Setting the query with submit set to true fires onQueryTextSubmit, so a history entry
        // runs the same search() path as typed input.
        if (item.getGroupId() == MENU_GROUP_SEARCH_HISTORY) {
            String query = String.valueOf(item.getTitle());

            searchView.setQuery(query, true);
        }

        if (item.getItemId() == R.id.actionPlayer) {

            startActivity(new Intent(MainActivity.this, AudioPlayerActivity.class));
        } else if (item.getItemId() == R.id.actionSettings) {

            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        } else if (item.getItemId() == R.id.actionDownloads) {

            if (AppUtil.hasRWPermissions(MainActivity.this)) {
                viewDownloadDirectory();
            } else {
                AppUtil.requestRWPermissions(MainActivity.this, REQUEST_CODE_PERMISSIONS);
            }
        } else if (item.getItemId() == R.id.actionAbout) {

            startActivity(new Intent(MainActivity.this, AboutActivity.class));
        }

        return false;
    }

    /**
     * Shows the wait dialog, which the connector callbacks dismiss, starts the search, records the
     * keywords in the history, and collapses the search view, which restores the normal menu
     * items.
     */
    private void search(final String keywords) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                waitDialog.show();

                searchConnector.search(keywords);
                searchHistory.search(keywords);
                actionSearch.collapseActionView();
            }
        });
    }

    private void updateADL() {
        // Each outcome of the update closes the wait dialog opened in onStart; errors are also
        // logged.
        ADL.getInstance().updateADL(this, new ADLUpdater.UpdateCallback() {
            @Override
            public void onStart() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        waitDialog.show();
                    }
                });
            }

            @Override
            public void onUpToDate() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        waitDialog.dismiss();
                    }
                });
            }

            @Override
            public void onSuccess() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        waitDialog.dismiss();
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        waitDialog.dismiss();
                    }
                });

                Log.e("ADLUpdate", Log.getStackTraceString(ex));
            }
        });
    }
}
