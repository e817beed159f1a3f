/*
 * Keeps an in-memory map from audio URLs to cached files for one named cache file, and drives
 * separate services that download, save, load and update that map, talking to them through Intents
 * and local broadcasts. Requests arrive through onStartCommand actions or through the public
 * methods a bound client reaches via LocalBinder. enqueueDownload marks a URL QUEUED, starts
 * FileDownloader, raises activeDownloadCount and shows a foreground notification; the four inner
 * receivers turn the helpers' replies into status changes and re-broadcast AudioCache events. Each
 * finished, cancelled or failed pending download lowers the count, and at zero the service saves
 * if changed and leaves the foreground. A static registry holds maps by cache file name, while
 * savingFileName, loadingFileName and pendingFileName keep at most one save and one load per name
 * in flight, and lastChangeTime against lastSaveTime decides whether a save is due.
 */
package com.taldevo.alwabaasabyan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl, and onBind hands the instance out through LocalBinder, so bound
 * clients call the public methods below directly rather than through Intents.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Process-wide registry from cache file name to its AudioCacheMap. Because it is static, every
     * instance of this service and every caller of getCacheMap shares it. It is created lazily by
     * registerCacheMap, and entries are dropped only by passing a null map there or by the merge
     * branch of the loader receiver.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file the current map belongs to. An empty value means no file has been
     * chosen yet, which setCurrentFile treats as a request to merge the unnamed entries into the
     * first file chosen.
     */
    private String currentFileName;
    /**
     * Name currently being written by AudioCacheSaver, or empty. startSaver refuses a second save
     * of the same name until the saver receiver clears this on SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;
    /**
     * Name currently being read by AudioCacheLoader, or empty. startLoader refuses a duplicate
     * request for the same name, and the loader receiver clears it when the load finishes, is
     * cancelled or fails.
     */
    private String loadingFileName;
    /**
     * File name waiting to be loaded once the running save ends. The saver receiver starts its
     * load on any save outcome, and startLoader clears it when that name is loaded directly.
     */
    private String pendingFileName;
    /**
     * Shared by every map this service makes current, so deletions reported by a map become
     * DELETED broadcasts, or ERROR broadcasts with a message, keyed by the URL.
     */
    private AudioCacheMap.ItemDeleteListener deleteListener;
    private AudioCacheMap currentCache;
    /**
     * Attached to whichever map is current. It stamps lastChangeTime, re-broadcasts STATUS_CHANGE
     * and then forwards the change to externalStatusListener.
     */
    private StatusListener internalStatusListener;
    /**
     * Optional extra listener, called after the STATUS_CHANGE broadcast. The status listener
     * copies it into a local before the null check, so the call uses the same reference that was
     * checked.
     */
    private StatusListener externalStatusListener;
    /**
     * Receivers for the four helper services. Each one is created and registered once in onCreate
     * and unregistered and nulled in onDestroy, and the null checks in onCreate keep a receiver
     * from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Process-local broadcast channel, used both for the helpers' events and for this service's
     * own AudioCache broadcasts. It is assigned in onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * URLs whose downloads this instance started or saw start. The set is allocated on the first
     * add and set back to null whenever it becomes empty, so null means that nothing is pending.
     */
    private Set<String> pendingUrls;
    /**
     * hasUnsavedChanges compares this field with lastChangeTime. For example, a status change at
     * 5000 ms after a save at 4000 ms gives 5000 > 4000, so a save is due. Only a SAVED reply
     * advances it.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per started download in showForegroundNotification and lowered once per end
     * event of a counted download. Reaching zero triggers saveIfChanged and removes the foreground
     * notification. Each decrement clamps the value at zero, so surplus end events cannot push it
     * negative.
     */
    private int activeDownloadCount;

    /**
     * Builds the delete and status listeners and a first map before onCreate runs. That map only
     * gets its status listener in onCreate, and the status listener sends through
     * broadcastManager, which onCreate assigns.
     */
    public AudioCacheService() {
        currentFileName = "";
        pendingFileName = "";
        deleteListener = new AudioCacheMap.ItemDeleteListener() {
            @Override
            public final void onItemDeleted(String fromUri, String path, boolean ok) {
                if (ok) {
                    broadcastDeleted(fromUri, path);
                }
                else {
                    // A failed deletion is reported as an ERROR broadcast whose FILE extra is the
                    // URL and whose message names the path.
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

        // Create cache map
        this.currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

        // Listen for item status changes in the cache map
        internalStatusListener = new StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
                // Any status change counts as an unsaved change, so the next saveIfChanged or
                // ONLY_IF_CHANGED save writes the map out.
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.taldevo.alwabaasabyan.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.taldevo.alwabaasabyan.extra.STATUS", status.name());
                intent.putExtra("com.taldevo.alwabaasabyan.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
                StatusListener externalListener = externalStatusListener;
                if (externalListener != null) {
                    externalListener.onStatusChanged(key, status);
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service, which gives the client the
        // AudioCacheControl methods.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter;
        // Must be assigned before any receiver registration below and before any status broadcast
        // is sent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // For Android 8.0/API26+ we need to set up a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the id passed to NotificationCompat.Builder
            // in getNotificationBuilder. Low importance, with lights, vibration and badge turned
            // off, keeps progress updates quiet.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a map that was nulled in onDestroy or that is the shared EMPTY placeholder, so
        // the status listener assigned next is never attached to EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = internalStatusListener;
        // Download service
        if (downloaderReceiver == null) {
            // Lists every FileDownloader event that FileDownloaderReceiver handles. The default
            // category in the filter matches the one each sender adds.
            filter = new IntentFilter("com.taldevo.alwabaasabyan.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.taldevo.alwabaasabyan.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.taldevo.alwabaasabyan.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.taldevo.alwabaasabyan.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.taldevo.alwabaasabyan.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Cache file saving
        if (saverReceiver == null) {
            filter = new IntentFilter("com.taldevo.alwabaasabyan.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.taldevo.alwabaasabyan.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.taldevo.alwabaasabyan.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first startSaver call for any name is
                // accepted.
                savingFileName = "";
            }
        }
        // Cache file loading
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.taldevo.alwabaasabyan.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.taldevo.alwabaasabyan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.taldevo.alwabaasabyan.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.taldevo.alwabaasabyan.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        // Post-download processing
        if (updaterReceiver == null) {
            // Replies from AudioCacheUpdater, which records downloads that were made for a cache
            // file other than the current one.
            filter = new IntentFilter("com.taldevo.alwabaasabyan.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.taldevo.alwabaasabyan.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.taldevo.alwabaasabyan.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the Intent action. For SAVE_CACHE and LOAD_CACHE, a missing or empty FILENAME
     * extra falls back to currentFileName; if both are empty, startSaver or startLoader ignores
     * the empty path.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.taldevo.alwabaasabyan.AudioCache.action.START")) {
            // Start the service
        } else if (action.equals("com.taldevo.alwabaasabyan.AudioCache.action.SAVE_CACHE")) {
            // Save cache contents
            String path = intent.getStringExtra("com.taldevo.alwabaasabyan.extra.FILENAME");
            if (path == null || path.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    path = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true. Without
            // the extra, the default of false makes the save run unconditionally.
            if (!intent.getBooleanExtra("com.taldevo.alwabaasabyan.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(path);
            }
        } else if (action.equals("com.taldevo.alwabaasabyan.AudioCache.action.LOAD_CACHE")) {
            // Load cache contents
            String path = intent.getStringExtra("com.taldevo.alwabaasabyan.extra.FILENAME");
            if (path == null || path.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    path = currentFileName;
                }
            }
            startLoader(path);
        } else if (action.equals("com.taldevo.alwabaasabyan.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.taldevo.alwabaasabyan.AudioCache.action.DOWNLOAD")) {
            // Take arguments and process
            String fromUri = intent.getStringExtra("com.taldevo.alwabaasabyan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.taldevo.alwabaasabyan.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.taldevo.alwabaasabyan.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.taldevo.alwabaasabyan.extra.AUTOPLAY_INTENT");
            // The FROM_URI, OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT extras map directly onto the
            // arguments of enqueueDownload.
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.taldevo.alwabaasabyan.AudioCache.action.DELETE")) {
            // Take arguments and process
            String fromUri = intent.getStringExtra("com.taldevo.alwabaasabyan.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // START_NOT_STICKY: if the system kills the process, the service is not restarted with a
        // null Intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * Counts the new download and puts the service in the foreground under the notification id
     * that the PROGRESS handler later updates and stopForeground removes.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Used after the last download ends and in onDestroy, so the map is written only when a status
     * change happened after the last successful save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /** Save cache */
    private void saveCache(String path) {
        startSaver(path, currentCache);
    }

    /**
     * Registers the map under the path before starting AudioCacheSaver, so the map can be found by
     * name through getCacheMap, since the saver's Intent carries only the file name. A request for
     * a name that is already being saved is dropped. ContextCompat.startForegroundService is used
     * so the start is allowed on API 26 and later.
     */
    private void startSaver(String path, AudioCacheMap cache) {
        if (path != null && path.length() > 0 && cache != null && !path.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(path, cache);
            intent.putExtra("com.taldevo.alwabaasabyan.extra.FILENAME", path);
            savingFileName = path;
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(String path) {
        // Empty names and the name already being loaded are ignored. Loading the name that was
        // waiting in pendingFileName satisfies it, so that field is cleared.
        if (path != null && path.length() > 0 && !path.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.taldevo.alwabaasabyan.extra.FILENAME", path);
            loadingFileName = path;
            startService(intent);
            if (path.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * A null map removes the entry for the path, while a null or empty path does nothing. The
     * second null check always passes once the lazy creation has run.
     */
    public static void registerCacheMap(String path, AudioCacheMap cache) {
        if (path != null && path.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(path, cache);
                } else {
                    cacheMaps.remove(path);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null path, before any registration has happened, or when no map
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String path) {
        AudioCacheMap cache = null;
        if (path != null && path.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(path);
        }
        return cache;
    }

    /** Attempt to merge a cache from disk with the in-memory cache */
    public final void mergeAndDelete(String path) {
        if (path.length() > 0) {
            boolean notFound = false;
            SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + path, false);
            }
            if (!notFound) {
                if (!path.equals(currentFileName)) {
                    // Load the file for merging; the loaded broadcast triggers the merge and deletion
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.taldevo.alwabaasabyan.extra.FILENAME", path);
                    intent.putExtra("com.taldevo.alwabaasabyan.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * When no map is registered for the name, it starts from a new empty map registered under that
     * name and asks startLoader to read the file. Otherwise it reuses the registered map, and when
     * merge is set it folds the old current map into it. In both cases the listeners move to the
     * new current map and currentFileName changes.
     */
    private void switchCurrentCache(String path, boolean merge) {
        AudioCacheMap cache = getCacheMap(path);
        if (cache == null) {
            // No cache map in memory for the given file, so load it
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = internalStatusListener;
            registerCacheMap(path, currentCache);
            startLoader(path);
        } else {
            // Switch to the corresponding cache map in memory
            cache.deleteListener = deleteListener;
            cache.statusListener = internalStatusListener;
            // Merging is skipped when the registered map already is the current map, so a map is
            // never merged into itself.
            if (merge && currentCache != null && cache != currentCache) {
                // Merge the old map into this one
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = path;
    }

    /**
     * Handles three cases. The same name returns at once. An empty current name merges the unnamed
     * entries into the new file's map. Any other name first registers and saves the old map under
     * its own name, then switches without merging. For example, switching from "a" to "b" starts a
     * save of "a" and then reuses or loads "b". With no current map it switches directly without
     * merging.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    // Already set
                    return;
                }
                // Entries gathered before any file was chosen are carried into the first file
                // instead of being saved under an empty name.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // Merge the current entries into the new one
                    switchCurrentCache(fileName, true);
                    return;
                }
                // Register and save the current one
                registerCacheMap(currentFileName, currentCache);
                saveCache(currentFileName);
            }
            switchCurrentCache(fileName, false);
        }
    }

    private boolean hasUnsavedChanges() {
        // True only when some status changed after the last SAVED reply. Cancelled or failed saves
        // never advance lastSaveTime.
        return lastChangeTime > lastSaveTime;
    }

    private void addPendingUrl(final String url) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Any null argument or an unallocated set gives false.
     */
    final boolean isPendingUrl(final String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    public final boolean download(final String fromUri) {
        // A plain download without overwrite or autoplay, so an existing cached file is reported
        // instead of downloaded again.
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused, so the initial foreground notification and the later PROGRESS updates
     * all come from the same builder. setOnlyAlertOnce keeps those updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /** Enqueue a download; returns true if it was queued, is already pending or is already in the cache */
    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A URL that is already downloading counts as success, with no second download,
        // notification or count increment.
        if (isPendingUrl(url)) { return true; }
        if (currentCache != null && url != null && url.length() > 0) {
            // Without overwrite, an entry whose file still exists on disk is marked READY and
            // reported as ALREADY_IN_CACHE. An entry whose file has gone falls through to a fresh
            // download.
            if (!overwrite && currentCache.hasCacheEntry(url)) {
                String path = currentCache.getCachePath(url);
                if ((new File(path)).exists()) {
                    // URL exists in the cache so return the path to the cached file and mark it as ready
                    currentCache.setCacheStatus(url, CacheItem.CacheStatus.READY);
                    broadcastAlreadyCached(url, path);
                    return true;
                }
            }
            // When NetworkUtils.isAvailable reports false, the method returns false and leaves the
            // item's status unchanged.
            if (NetworkUtils.isAvailable()) {
                // Add to queue
                currentCache.setCacheStatus(url, CacheItem.CacheStatus.QUEUED);
                (new File(currentCache.getCacheDirectory())).mkdirs();
                // Generate an output path for the file
                String path = currentCache.generateCachePath(url);
                // The generated path is stored before the Intent is built, so the TO_PATH read
                // back just below is that new path.
                currentCache.setCachePath(url, path);
                // Start the download
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.taldevo.alwabaasabyan.extra.FROM_URI", url);
                intent.putExtra("com.taldevo.alwabaasabyan.extra.TO_PATH", currentCache.getCachePath(url));
                intent.putExtra("com.taldevo.alwabaasabyan.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.taldevo.alwabaasabyan.extra.AUTOPLAY", autoPlay);
                // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME extra in the
                // downloader's broadcasts with currentFileName to decide whether a result belongs
                // to the current map, so the name in force at enqueue time is recorded here.
                intent.putExtra("com.taldevo.alwabaasabyan.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.taldevo.alwabaasabyan.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.taldevo.alwabaasabyan.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The downloader is always told not to overwrite; this method's own overwrite
                // argument only decides whether the cached-file check above is bypassed.
                intent.putExtra("com.taldevo.alwabaasabyan.extra.OVERWRITE", false);
                ArrayList<String> mimes = new ArrayList<>();
                mimes.add("text/html");
                intent.putStringArrayListExtra("com.taldevo.alwabaasabyan.extra.UNACCEPTABLE_MIME_TYPES", mimes);
                // The notification is shown and activeDownloadCount raised only for a download
                // that starts, since only its end lowers the count again.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Add to pending URLs
                addPendingUrl(url);
                return true;
            }
        }
        return false;
    }

    /** Cancel download */
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items are cancelled. The pending set and the download count
        // change only when FileDownloaderReceiver receives the matching CANCELLED broadcast.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheStatus status = currentCache.getCacheStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                // Start the downloader service with a cancel action
                Intent intent = new Intent("com.taldevo.alwabaasabyan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.taldevo.alwabaasabyan.extra.FROM_URI", fromUri);
                intent.putExtra("com.taldevo.alwabaasabyan.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.taldevo.alwabaasabyan.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /** Delete cache */
    public final boolean deleteCache(final String uri) {
        // Returns true whenever the URL has an entry, even when its path is empty or the file
        // deletion later fails; the outcome of the deletion comes through the callback. If the
        // file is already missing, the entry is marked not cached and READY at once, with no
        // DELETED broadcast.
        if (currentCache != null && uri != null && uri.length() > 0) {
            if (currentCache.hasCacheEntry(uri)) {
                final String path = currentCache.getCachePath(uri);
                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        // Delete the file in a worker thread
                        (new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean succeeded) {
                                if (succeeded) {
                                    // On success the entry is kept but marked not cached and
                                    // READY, and DELETED is broadcast with the old path.
                                    currentCache.setCacheFlag(uri, false);
                                    currentCache.setCacheStatus(uri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    // Error
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        })).execute(path);
                    } else {
                        // File didn't exist
                        currentCache.setCacheFlag(uri, false);
                        currentCache.setCacheStatus(uri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /** Gets the path to the cache folder for the current cache file */
    public final String getCacheDirectory() {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getCacheDirectory();
        }
        return path;
    }

    /** Get an item in the cache */
    public final CacheItem getCacheItem(final String uri) {
        // Returns CacheItem.empty() rather than null when no map exists, so callers need no null
        // check.
        if (currentCache != null) {
            return currentCache.getCacheItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean isCached(final String uri) {
        boolean cached = false;
        if (currentCache != null) {
            cached = currentCache.isCached(uri);
        }
        return cached;
    }
    public final boolean hasCacheEntry(final String uri) {
        boolean hasEntry = false;
        if (currentCache != null) {
            hasEntry = currentCache.hasCacheEntry(uri);
        }
        return hasEntry;
    }

    /**
     * This setter and the three below do nothing when there is no current map.
     */
    public final void setCacheFlag(final String uri, boolean value) {
        if (currentCache != null) {
            currentCache.setCacheFlag(uri, value);
        }
    }

    public final void setCacheProgress(final String uri, int value) {
        if (currentCache != null) {
            currentCache.setCacheProgress(uri, value);
        }
    }

    public final void setCacheStatus(final String uri, final CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setCacheStatus(uri, status);
        }
    }

    public final void setCacheProgressStatus(final String uri, int value, final CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setCacheProgressStatus(uri, value, status);
        }
    }

    /** Gets the path to the cached file for a URL */
    public final String getCachePath(final String uri) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getCachePath(uri);
        }
        return path;
    }

    /** Gets the path to a cached file */
    public final String getCacheFilePath(final String path) {
        String resolved = "";
        if (currentCache != null) {
            resolved = currentCache.getCacheFilePath(path);
        }
        return resolved;
    }

    /**
     * The receivers are unregistered first, so the SAVED reply to the save started below is not
     * handled by this instance. The map is detached from its listeners but stays in cacheMaps if
     * it was registered there.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after savingFileName has been reset, so a save of the same name that is still in
        // flight does not block this final save.
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
            currentCache = null;
        }
        super.onDestroy();
    }

    /**
     * Also sent for downloads completed for another cache file, through AudioCacheUpdaterReceiver,
     * and in that case the current map is not updated.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.taldevo.alwabaasabyan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldevo.alwabaasabyan.extra.FROM_URI", fromUri);
        intent.putExtra("com.taldevo.alwabaasabyan.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells clients that no download was started because the file already existed at toPath.
     */
    private void broadcastAlreadyCached(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.taldevo.alwabaasabyan.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldevo.alwabaasabyan.extra.FROM_URI", fromUri);
        intent.putExtra("com.taldevo.alwabaasabyan.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both after a normal load of the current file and after a merge load, with the loaded
     * file name.
     */
    final void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.taldevo.alwabaasabyan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldevo.alwabaasabyan.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves; the FILENAME extra tells them apart only by
     * name.
     */
    final void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.taldevo.alwabaasabyan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldevo.alwabaasabyan.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.taldevo.alwabaasabyan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldevo.alwabaasabyan.extra.FROM_URI", fromUri);
        intent.putExtra("com.taldevo.alwabaasabyan.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message. It is used for downloader errors
     * without text and for failed loads and saves.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.taldevo.alwabaasabyan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldevo.alwabaasabyan.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * fileName carries a URL for download and delete errors, even though the extra is named FILE.
     */
    final void broadcastErrorMessage(final String fileName, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.taldevo.alwabaasabyan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldevo.alwabaasabyan.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.taldevo.alwabaasabyan.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Persists a per-file "notfound_" flag that mergeAndDelete checks, so a file that has already
     * been merged or is missing is not loaded again. apply writes the flag in the background.
     */
    private static void markFileNotFound(Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putBoolean("notfound_" + fileName, true);
                    spe.apply();
                }
            }
        }
    }

    /**
     * The capacity of every AudioCacheMap built in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Handles AudioCacheUpdater replies for downloads made for another cache file. Only SAVED
     * broadcasts DOWNLOADED. All three outcomes release the URL from pendingUrls and lower the
     * download count when the URL was pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            final String url;
            final String path;
            boolean autoPlay;
            PendingIntent autoPlayIntent;
            if ("com.taldevo.alwabaasabyan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                url = i.getStringExtra("com.taldevo.alwabaasabyan.extra.KEY");
                if (url != null && url.length() > 0) {
                    path = i.getStringExtra("com.taldevo.alwabaasabyan.extra.PATH");
                    autoPlay = i.getBooleanExtra("com.taldevo.alwabaasabyan.extra.AUTOPLAY", false);
                    autoPlayIntent = null;
                    // Autoplay is triggered here, after the updater has recorded the file. A
                    // PendingIntent that was already cancelled is ignored.
                    if (autoPlay) {
                        autoPlayIntent = i.getParcelableExtra("com.taldevo.alwabaasabyan.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // The count is lowered only for URLs this instance had pending, which matches
                    // the increment made when it started the download.
                    if (isPendingUrl(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(url, path);

                        // Pairs with the increment in showForegroundNotification. The last
                        // outstanding download saves the map and removes the notification.
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Not pending here, so the count is left alone, but listeners still learn
                        // the file's path.
                        broadcastDownloaded(url, path);
                    }
                }
                return;
            }
            if ("com.taldevo.alwabaasabyan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                url = i.getStringExtra("com.taldevo.alwabaasabyan.extra.KEY");
                if (url != null && url.length() > 0 && isPendingUrl(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.taldevo.alwabaasabyan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                url = i.getStringExtra("com.taldevo.alwabaasabyan.extra.KEY");
                if (url != null && url.length() > 0 && isPendingUrl(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /** Receiver for downloader notifications */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            String cacheFileName = i.getStringExtra("com.taldevo.alwabaasabyan.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME extra makes isCurrent false, so such events depend
            // only on the isCached check.
            final boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);
            String url;
            if ("com.taldevo.alwabaasabyan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                url = i.getStringExtra("com.taldevo.alwabaasabyan.extra.FROM_URI");
                // Adding the URL to pendingUrls here makes its later DOWNLOADED, CANCELLED or
                // ERROR event release it, even when the download was not started by
                // enqueueDownload.
                if (url != null && url.length() > 0 && (isCurrent || currentCache.isCached(url))) {
                    String outPath = i.getStringExtra("com.taldevo.alwabaasabyan.extra.TO_PATH");
                    currentCache.setCacheStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingUrl(url);
                    // Pass on the notification
                    Intent intent = new Intent();
                    intent.setAction("com.taldevo.alwabaasabyan.AudioCache.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.taldevo.alwabaasabyan.extra.FROM_URI", url);
                    intent.putExtra("com.taldevo.alwabaasabyan.extra.TO_PATH", outPath);
                    broadcastManager.sendBroadcast(intent);
                }
            }
            if ("com.taldevo.alwabaasabyan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                url = i.getStringExtra("com.taldevo.alwabaasabyan.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || currentCache.isCached(url)) {
                        final String path = i.getStringExtra("com.taldevo.alwabaasabyan.extra.TO_PATH");
                        // Marks the entry as holding a file before the status changes, so
                        // listeners reacting to DOWNLOADED see it as cached.
                        currentCache.setCacheFlag(url, true);
                        currentCache.setCacheStatus(url, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoPlay = i.getBooleanExtra("com.taldevo.alwabaasabyan.extra.AUTOPLAY", false);
                        PendingIntent autoPlayIntent = null;
                        if (autoPlay) {
                            autoPlayIntent = i.getParcelableExtra("com.taldevo.alwabaasabyan.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // wasPending is read before the URL is removed. The count is lowered only
                        // for the current file or for a URL pending here, so downloads this
                        // instance never counted leave it untouched.
                        final boolean wasPending = isPendingUrl(url);
                        boolean downloadComplete = isCurrent || wasPending;

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Broadcast before the count check, so clients learn about the file before
                        // any final save starts.
                        broadcastDownloaded(url, path);

                        if (downloadComplete) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above also ran, for example when the URL is cached
                    // in the current map but the download belonged to another file. That other
                    // file's map is updated by AudioCacheUpdater, whose reply arrives at
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        // Download was started for another cache file, so let AudioCacheUpdater record it there
                        String path = i.getStringExtra("com.taldevo.alwabaasabyan.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty()) {
                            if (url != null && !url.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    // Start AudioCacheUpdater for further processing
                                    final Intent intent = new Intent("com.taldevo.alwabaasabyan.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (i != null) {
                                        // Every downloader extra, AUTOPLAY and AUTOPLAY_INTENT
                                        // included, is copied first, and the three puts below then
                                        // set the keys the updater reads.
                                        intent.putExtras(i.getExtras());
                                    }
                                    intent.putExtra("com.taldevo.alwabaasabyan.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                                    intent.putExtra("com.taldevo.alwabaasabyan.extra.KEY", url);
                                    intent.putExtra("com.taldevo.alwabaasabyan.extra.PATH", path);
                                    // Started as a foreground service through ContextCompat, as
                                    // the saver is, so the start is allowed on API 26 and later.
                                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent);
                                }
                            }
                        }
                    }
                }
                return;
            }
            if ("com.taldevo.alwabaasabyan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                url = i.getStringExtra("com.taldevo.alwabaasabyan.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || currentCache.isCached(url))) {
                    long progressBytes = i.getLongExtra("com.taldevo.alwabaasabyan.extra.PROGRESS_BYTES", 0);
                    long totalBytes = i.getLongExtra("com.taldevo.alwabaasabyan.extra.TOTAL_BYTES", 0);
                    // Show file size progress in the notification
                    String fileName = "";
                    String path = i.getStringExtra("com.taldevo.alwabaasabyan.extra.TO_PATH");
                    if (path != null) {
                        // Takes the last path segment for the notification text, trying '/' and
                        // then '\\'. For example, "/data/cache/a1.mp3" gives "a1.mp3", and a path
                        // with neither separator is shown whole.
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            fileName = path.substring(index + 1);
                        } else {
                            fileName = path;
                        }
                    }
                    // Reusing the builder and the foreground notification id replaces the
                    // notification in place instead of adding a new one.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.taldevo.alwabaasabyan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                url = i.getStringExtra("com.taldevo.alwabaasabyan.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || currentCache.isCached(url))) {
                    currentCache.setCacheStatus(url, CacheItem.CacheStatus.CANCELLED);
                    // Only downloads counted by this instance lower the count, using the same test
                    // as the DOWNLOADED branch.
                    if (isCurrent || isPendingUrl(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.taldevo.alwabaasabyan.FileDownloader.broadcast.ERROR".equals(action)) {
                url = i.getStringExtra("com.taldevo.alwabaasabyan.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || currentCache.isCached(url))) {
                    // The status is set before the error broadcast, so listeners that query the
                    // item see ERROR.
                    currentCache.setCacheStatus(url, CacheItem.CacheStatus.ERROR);
                    String message = i.getStringExtra("com.taldevo.alwabaasabyan.extra.ERROR_MESSAGE");
                    // An error that comes with a message is forwarded with the URL as FILE. One
                    // without a message falls back to the bare ERROR broadcast.
                    if (message != null && message.length() > 0) {
                        // Forward the error with its message
                        broadcastErrorMessage(url, message);
                    } else {
                        // Forward the error
                        broadcastError();
                    }
                    if (isCurrent || isPendingUrl(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader replies in two modes, selected by MERGE_AND_DELETE: a merge load
     * started by mergeAndDelete, and a normal load started by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            String path;
            if ("com.taldevo.alwabaasabyan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                path = i.getStringExtra("com.taldevo.alwabaasabyan.extra.FILENAME");
                if (path != null && path.length() > 0) {
                    // Merge mode looks up the map registered under the loaded name. If none is
                    // registered, or the name is the current file, nothing changes and no LOADED
                    // broadcast is sent.
                    if (i.getBooleanExtra("com.taldevo.alwabaasabyan.extra.MERGE_AND_DELETE", false)) {
                        boolean loaded = false;
                        if (path.length() > 0 && !path.equals(currentFileName)) {
                            AudioCacheMap cache = getCacheMap(path);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = internalStatusListener;
                                if (cache != currentCache && currentCache != null) {
                                    // Merge the current map into the loaded one
                                    cache.merge(currentCache);
                                }
                                // currentFileName does not change, so the merged map takes the old
                                // map's place under the current name in the registry.
                                currentCache = cache;
                                AudioCacheService.registerCacheMap(currentFileName, currentCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where the source file is looked for.
                                // The deletion result is ignored.
                                File f = getFileStreamPath(path);
                                if (f.exists()) {
                                    // Delete the file
                                    (new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean ok) {
                                        }
                                    })).execute(f.getAbsolutePath());
                                }
                                // Flagging the source as not found, and dropping its registry
                                // entry, keeps mergeAndDelete from merging the same file a second
                                // time.
                                markFileNotFound(AudioCacheService.this, path);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(path);
                                }
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // Marks the merged map as unsaved, so the next saveIfChanged writes
                            // the combined entries.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(path);
                        }
                        return;
                    }
                    // A normal load is applied only while its file is still current. A result for
                    // a name that has since been switched away from is ignored.
                    if (path.equals(currentFileName)) {
                        // With a map registered under the path, switchCurrentCache reuses it and
                        // merges in any entries gathered in the meantime, skipping the merge when
                        // it is already the current map.
                        switchCurrentCache(path, true);
                        // Clear pendingFileName if it's now been loaded
                        if (path.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(path);
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.taldevo.alwabaasabyan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                path = i.getStringExtra("com.taldevo.alwabaasabyan.extra.FILENAME");
                // Only the load this instance is tracking is reported, which ignores replies to
                // merge loads.
                if (path != null && path.equals(loadingFileName)) {
                    broadcastCancelled(path);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.taldevo.alwabaasabyan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                path = i.getStringExtra("com.taldevo.alwabaasabyan.extra.FILENAME");
                // In merge mode, recording the file as not found stops mergeAndDelete from trying
                // it again. In a normal load, a missing file for the name being loaded becomes an
                // ERROR broadcast.
                if (i.getBooleanExtra("com.taldevo.alwabaasabyan.extra.MERGE_AND_DELETE", false)) {
                    markFileNotFound(AudioCacheService.this, path);
                } else {
                    if (path != null && path.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.taldevo.alwabaasabyan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                path = i.getStringExtra("com.taldevo.alwabaasabyan.extra.FILENAME");
                // Errors in merge loads are not broadcast, and they leave no not-found flag, so a
                // later mergeAndDelete may try the file again.
                if (!i.getBooleanExtra("com.taldevo.alwabaasabyan.extra.MERGE_AND_DELETE", false)) {
                    if (path != null && path.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Matches replies against savingFileName, so only the save this instance started is handled.
     * Every outcome clears savingFileName and then starts the load that was waiting in
     * pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            String path;
            if ("com.taldevo.alwabaasabyan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                path = i.getStringExtra("com.taldevo.alwabaasabyan.extra.FILENAME");
                if (path != null && path.equals(savingFileName)) {
                    // Only SAVED advances lastSaveTime. After a cancelled or failed save,
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    // Re-broadcast
                    Intent intent = new Intent();
                    intent.setAction("com.taldevo.alwabaasabyan.AudioCache.broadcast.SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.taldevo.alwabaasabyan.extra.FILENAME", path);
                    broadcastManager.sendBroadcast(intent);
                    savingFileName = "";
                    // If there is a pending file to be loaded, load it now
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // startLoader already clears pendingFileName for this name. The reset that
                        // follows also covers the case where startLoader declined, for example
                        // because that name was already loading.
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.taldevo.alwabaasabyan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                path = i.getStringExtra("com.taldevo.alwabaasabyan.extra.FILENAME");
                if (path != null && path.equals(savingFileName)) {
                    // Re-broadcast
                    broadcastCancelled(path);
                    savingFileName = "";
                    // If there is a pending file to be loaded, load it now
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.taldevo.alwabaasabyan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                path = i.getStringExtra("com.taldevo.alwabaasabyan.extra.FILENAME");
                if (path != null && path.equals(savingFileName)) {
                    // Re-broadcast
                    broadcastError();
                    savingFileName = "";
                    // If there is a pending file to be loaded, load it now
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

}
