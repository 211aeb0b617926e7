/*
 * Keeps a map of cached audio items for one current cache file, starts downloads and the loading
 * and saving of such maps in separate services, and turns the local broadcasts from those services
 * back into map updates and its own AudioCache broadcasts. Requests arrive as onStartCommand
 * intents or as direct calls on a bound instance. They leave as intents to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, and results come back through the four
 * inner receivers that onCreate registers. A static registry maps each cache file name to its map.
 * Status changes stamp lastChangeTime and confirmed saves stamp lastSaveTime, so a save is due
 * whenever the first is newer. A counter keeps the download notification in the foreground until
 * the last tracked download ends, and then any unsaved changes are saved.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The static registry is the only state shared beyond one instance; every other field is instance
 * state driven by the intents and broadcasts handled below.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
   /**
    * Shared by all instances and created on the first registerMap call. Until then it is null and
    * getMap returns null for every name. ConcurrentHashMap rejects null keys and values.
    */
   private static Map<String,AudioCacheMap> audioCacheMaps;
   /**
    * The map that every item method below reads and writes. switchToFile and the merge-and-delete
    * load replace it, and onDestroy sets it to null, after which the accessors fall back to empty
    * results.
    */
   private AudioCacheMap audioCacheMap;
   /**
    * Optional extra callback. statusChangeListener forwards each status change to it after
    * broadcasting, and skips it while it is null.
    */
   private CacheStatusListener.CacheStatusCallback statusListener;
   /**
    * Installed as the statusListener of each map made current, so every item status change stamps
    * lastChangeTime and goes out as a STATUS_CHANGE broadcast.
    */
   private CacheStatusListener.CacheStatusCallback statusChangeListener;
   /**
    * Installed as the removalListener of maps made current. It turns each removal a map reports
    * into a DELETED broadcast or into an error broadcast that names the path.
    */
   private AudioCacheMap.RemovalListener mapRemovalListener;
   /**
    * Millisecond stamps compared by hasUnsavedChanges. Both start at 0, so nothing counts as
    * unsaved until the first status change or the first loaded file.
    */
   private long lastChangeTime;
   private long lastSaveTime;
   /**
    * Name of the cache file whose map is current. "" means none has been chosen yet, and
    * setCurrentFile then merges entries instead of saving first.
    */
   private String currentFilename;
   /**
    * A file name to load once the running save ends. The saver receiver loads and clears it on
    * SAVED, CANCELLED or ERROR for the pending save, and loadFile clears it when that same file is
    * loaded directly.
    */
   private String queuedFilename;
   /**
    * Name the running save was started for. While it is set, a save of the same name is dropped,
    * and only a saver broadcast carrying this exact name is acted on; "" means no save is running.
    */
   private String pendingSaveFilename;
   /**
    * Same rule for loads: duplicate loads of this name are dropped, and loader CANCELLED and error
    * results for other names are ignored.
    */
   private String pendingLoadFilename;
   /**
    * URIs whose downloads are tracked as running. The set goes back to null when its last entry is
    * removed, so null and empty mean the same and every reader checks for null.
    */
   private Set<String> pendingDownloads;
   /**
    * Set in onCreate and used to post download progress under the foreground notification's id.
    */
   private NotificationManager notificationManager;
   private NotificationCompat.Builder notificationBuilder;
   /**
    * Counts downloads started by startDownload that still hold the foreground notification. Each
    * start adds one, and each finished, cancelled or failed pending download takes one off. The
    * notification is removed only when the count reaches 0.
    */
   private int foregroundCount;
   /**
    * Set in onCreate. Every broadcast method and statusChangeListener send through it, and the
    * receivers are registered on it, so they hear only broadcasts sent inside this app's process.
    */
   LocalBroadcastManager localBroadcastManager;
   /**
    * Each receiver field is null until onCreate registers it and null again after onDestroy
    * unregisters it, which keeps registration to one per life of the service.
    */
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;

   /**
    * Builds both listeners and a first map. This map gets its statusListener only in onCreate.
    */
   public AudioCacheService() {
      this.audioCacheMap = null;
      this.currentFilename = "";
      this.queuedFilename = "";
      this.pendingSaveFilename = null;
      this.pendingLoadFilename = null;
      this.downloaderReceiver = null;
      this.saverReceiver = null;
      this.loaderReceiver = null;
      this.updaterReceiver = null;
      this.mapRemovalListener = new AudioCacheMap.RemovalListener() {
         @Override
         public final void onRemoved(String uri, String path, boolean deleted) {
            // A false flag is reported as an error whose message names the path, using a formatted
            // string resource.
            if (deleted) {
               AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
               AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }

         }
      };
      // A map exists before onCreate runs. onCreate keeps it unless it is null or the shared EMPTY
      // map.
      this.audioCacheMap = new AudioCacheMap(getDefaultCacheSize(), this.mapRemovalListener);
      this.statusChangeListener = new CacheStatusListener.CacheStatusCallback() {
         @Override
         public final void onStatusChanged(String file, CacheItem.CacheState status) {
            // Stamping here makes hasUnsavedChanges true until a later SAVED broadcast stamps
            // lastSaveTime.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            // The status travels as its enum name, so a receiver can rebuild it with
            // CacheState.valueOf.
            intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.STATUS", status.name());
            intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FILE", file);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
               AudioCacheService.this.statusListener.onStatusChanged(file, status);
            }
         }
      };
   }

   /**
    * Dispatches on the action. SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE are handled, START and
    * SET_ITEM do nothing more, and any other action is ignored.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String action = intent.getAction();
      // START and SET_ITEM only need the service to be running
      if (!action.equals("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.action.START")) {
         if (action.equals("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. With no extra and
            // currentFilename "a", saveCache("a") runs; if both are empty, saveFile drops the
            // request.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
               filename = this.currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save is skipped when lastChangeTime is not newer than
            // lastSaveTime. Without the flag, the save runs every time.
            if (!intent.getBooleanExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
               this.saveCache(filename);
            }
         } else if (action.equals("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FILENAME");
            // Same fallback as SAVE_CACHE. An empty result is dropped inside loadFile.
            this.loadFile((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0 ? this.currentFilename : filename);
         } else if (!action.equals("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.action.DOWNLOAD")) {
               // Missing boolean extras read as false and a missing AUTOPLAY_INTENT reads as null,
               // so a bare DOWNLOAD intent behaves like download(uri).
               this.startDownload(intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI"),
                     intent.getBooleanExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.OVERWRITE", false),
                     intent.getBooleanExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.AUTOPLAY", false),
                     intent.getParcelableExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.action.DELETE")) {
               // The boolean result of deleteCache is dropped here. Intent callers learn the
               // outcome only from the DELETED or error broadcast.
               this.deleteCache(intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI"));
            }
         }
      }

      // START_NOT_STICKY: after the process is killed, the system does not restart the service on
      // its own unless start intents are still pending.
      return START_NOT_STICKY;
   }

   /**
    * Each bind returns a new ServiceBinder wrapped around this instance.
    */
   public IBinder onBind(Intent intent) {
      return new ServiceBinder<>(this);
   }

   /**
    * Saves under currentFilename only when a status change is newer than the last confirmed save.
    * Called when the last tracked download ends and from onDestroy.
    */
   private void saveIfChanged() {
      if (this.hasUnsavedChanges()) {
         this.saveFile(this.currentFilename, this.audioCacheMap);
      }

   }

   /**
    * Saves the current map under the given name, which can differ from currentFilename when
    * SAVE_CACHE named another file.
    */
   private void saveCache(String filename) {
      this.saveFile(filename, this.audioCacheMap);
   }

   /**
    * Drops null or empty names and a null map. The name stays in pendingSaveFilename until the
    * saver receiver sees a result for it, so repeated requests in between start only one save.
    */
   private void saveFile(String filename, AudioCacheMap cacheMap) {
      if (filename != null && filename.length() > 0 && cacheMap != null) {
         if (filename.equals(this.pendingSaveFilename)) {
            return;
         }

         Intent intent = new Intent(this, AudioCacheSaver.class);
         // The map is registered before the saver is started, so getMap(filename) already returns
         // this map when the start request goes out.
         registerMap(filename, cacheMap);
         intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FILENAME", filename);
         this.pendingSaveFilename = filename;
         // On API 26 and above ContextCompat starts it as a foreground service; below that, it
         // starts as a plain started service.
         ContextCompat.startForegroundService(this, intent);
      }

   }

   /**
    * Starts an asynchronous load with a plain startService. The result comes back to
    * AudioCacheLoaderReceiver, and pendingLoadFilename holds the name until then.
    */
   final void loadFile(String filename) {
      if (filename != null && filename.length() > 0) {
         if (filename.equals(this.pendingLoadFilename)) {
            return;
         }

         Intent intent = new Intent(this, AudioCacheLoader.class);
         intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FILENAME", filename);
         this.pendingLoadFilename = filename;
         this.startService(intent);
         // A direct load of the queued file makes the queued entry redundant, so it is cleared to
         // keep the saver receiver from loading it a second time.
         if (filename.equals(this.queuedFilename)) {
            this.queuedFilename = "";
         }
      }

   }

   /**
    * A null map unregisters the name, since ConcurrentHashMap refuses null values. Null or empty
    * names are ignored.
    */
   public static void registerMap(String filename, AudioCacheMap cacheMap) {
      if (filename != null && filename.length() > 0) {
         if (audioCacheMaps == null) {
            audioCacheMaps = new ConcurrentHashMap<>();
         }

         if (audioCacheMaps != null) {
            if (cacheMap != null) {
               audioCacheMaps.put(filename, cacheMap);
            } else {
               audioCacheMaps.remove(filename);
            }

         }
      }
   }

   /**
    * Returns null for a null or empty name, before any registration, or for an unknown name.
    */
   public static AudioCacheMap getMap(String filename) {
      AudioCacheMap cacheMap = null;
      if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
         cacheMap = audioCacheMaps.get(filename);
      }

      return cacheMap;
   }

   /**
    * filename must not be null. Files already marked not found and the current file are skipped.
    * Otherwise the loader runs with MERGE_AND_DELETE, and AudioCacheLoaderReceiver merges the
    * result into the current state and removes the file.
    */
   public final void mergeAndDeleteCache(String filename) {
      if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(this.currentFilename)) {
         Intent intent = new Intent(this, AudioCacheLoader.class);
         intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FILENAME", filename);
         intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.MERGE_AND_DELETE", true);
         this.startService(intent);
      }

   }

   /**
    * Registers the current map under its own name first, so a later switch back finds it through
    * getMap instead of loading the file again, then starts a save.
    */
   private void flushCurrent() {
      registerMap(this.currentFilename, this.audioCacheMap);
      this.saveCache(this.currentFilename);
   }

   /**
    * With no registered map, a fresh map (with merge set, holding the entries of the map being
    * left) is made current and registered, and the file is loaded asynchronously. An existing map
    * gets this service's listeners, and with merge set it takes in the entries of the map being
    * left.
    */
   private void switchToFile(String filename, boolean merge) {
      AudioCacheMap cacheMap = getMap(filename);
      if (cacheMap == null) {
         AudioCacheMap leftMap = this.audioCacheMap;
         this.audioCacheMap = new AudioCacheMap(getDefaultCacheSize(), this.mapRemovalListener);
         if (merge && leftMap != null) {
            this.audioCacheMap.merge(leftMap);
         }
         // Only the status listener is set here; the removal listener was given to the
         // constructor.
         this.audioCacheMap.statusListener = this.statusChangeListener;
         registerMap(filename, this.audioCacheMap);
         // The load is asynchronous. Its LOADED broadcast for this name calls switchToFile again,
         // which then takes the branch below for the map registered here.
         this.loadFile(filename);
      } else {
         cacheMap.removalListener = this.mapRemovalListener;
         cacheMap.statusListener = this.statusChangeListener;
         // The identity check stops a map from merging into itself when the registered map is
         // already current.
         if (merge && this.audioCacheMap != null && cacheMap != this.audioCacheMap) {
            cacheMap.merge(this.audioCacheMap);
         }

         this.audioCacheMap = cacheMap;
      }

      // Set last, after the map swap, so on return currentFilename names the map just made
      // current.
      this.currentFilename = filename;
   }

   /**
    * filename must not be null; an empty name or the current name does nothing. With current ""
    * and a map present, switchToFile(name, true) takes over entries gathered before any file was
    * chosen. Switching from "a" to "b" registers and saves "a", then calls switchToFile("b",
    * false). With no map at all, it calls switchToFile(name, false).
    */
   public final void setCurrentFile(String filename) {
      if (filename.length() > 0) {
         if (this.audioCacheMap != null) {
            if (filename.equals(this.currentFilename)) {
               return;
            }

            if (this.currentFilename != null && this.currentFilename.length() > 0) {
               // flushCurrent only starts the save. The switch below goes ahead without waiting
               // for SAVED.
               this.flushCurrent();
            } else {
               this.switchToFile(filename, true);
               return;
            }
         }

         this.switchToFile(filename, false);
      }

   }

   /**
    * Equal stamps count as saved, so the initial pair of zeros means no changes.
    */
   private boolean hasUnsavedChanges() {
      return this.lastChangeTime > this.lastSaveTime;
   }

   public void onCreate() {
      super.onCreate();
      // Must come before anything that broadcasts, including status changes from the map set up
      // below.
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      // Hands ConnectivityUtil this context; startDownload and deleteCache consult it later
      // through isDownloadAllowed.
      ConnectivityUtil.setContext(this);
      // The cache directory is static on AudioCacheMap and lies in "audio_cache" under the app's
      // private files directory.
      AudioCacheMap.setCacheDir(new File(this.getFilesDir(), "audio_cache").getPath());
      // "notification" is the NOTIFICATION_SERVICE name.
      this.notificationManager = (NotificationManager)this.getSystemService("notification");
      // IMPORTANCE_LOW gives a silent channel, and VISIBILITY_SECRET hides it on the lock screen.
      // Channels exist only from API 26.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         // The id "audio_cache" is the channel that getNotificationBuilder posts to.
         NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);
         this.notificationManager.createNotificationChannel(channel);
      }

      // Replaces a missing map or the shared EMPTY one, so item calls do not write into EMPTY.
      if (this.audioCacheMap == null || this.audioCacheMap == AudioCacheMap.EMPTY) {
         this.audioCacheMap = new AudioCacheMap(getDefaultCacheSize(), this.mapRemovalListener);
      }

      // The constructor's map gets its status listener only here.
      this.audioCacheMap.statusListener = this.statusChangeListener;
      IntentFilter filter;
      // Each block registers its receiver once, guarded by its null field. Each filter lists the
      // actions of one helper service.
      if (this.downloaderReceiver == null) {
         filter = new IntentFilter("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.FileDownloader.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.downloaderReceiver = new FileDownloaderReceiver();
         if (this.downloaderReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
         }
      }

      if (this.saverReceiver == null) {
         filter = new IntentFilter("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.saverReceiver = new AudioCacheSaverReceiver();
         if (this.saverReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
            // Registering resets the in-flight save name, so no save counts as running.
            this.pendingSaveFilename = "";
         }
      }

      if (this.loaderReceiver == null) {
         filter = new IntentFilter("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.loaderReceiver = new AudioCacheLoaderReceiver();
         if (this.loaderReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
            // Same reset for loads.
            this.pendingLoadFilename = "";
         }
      }

      if (this.updaterReceiver == null) {
         // AudioCacheUpdater reports results for downloads made for a cache file other than the
         // current one.
         filter = new IntentFilter("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCacheUpdater.broadcast.SAVED");
         filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCacheUpdater.broadcast.CANCELLED");
         filter.addAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCacheUpdater.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.updaterReceiver = new AudioCacheUpdaterReceiver();
         if (this.updaterReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
         }

      }
   }

   /**
    * Receivers are removed before the final save, so that save's SAVED broadcast does not reach
    * this instance.
    */
   public void onDestroy() {
      if (this.downloaderReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
         this.downloaderReceiver = null;
      }

      if (this.saverReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
         this.saverReceiver = null;
         this.pendingSaveFilename = "";
      }

      if (this.loaderReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
         this.loaderReceiver = null;
         this.pendingLoadFilename = "";
      }

      if (this.updaterReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
         this.updaterReceiver = null;
      }

      // Starts a save of the current map only if it has unsaved changes.
      this.saveIfChanged();
      if (this.audioCacheMap != null) {
         // The map can stay reachable through the static registry, so its listeners are detached
         // to stop it calling back into this destroyed service.
         this.audioCacheMap.statusListener = null;
         this.audioCacheMap.removalListener = null;
      }

      this.audioCacheMap = null;
      super.onDestroy();
   }

   /**
    * Returning true makes the system call onRebind when clients bind again later.
    */
   public boolean onUnbind(Intent intent) {
      return true;
   }

   public void onTaskRemoved(Intent rootIntent) {
      super.onTaskRemoved(rootIntent);
   }

   public void onLowMemory() {
      super.onLowMemory();
   }

   /**
    * ArraySet keeps one entry per URI, so a URI added twice needs only one removal.
    */
   private void addPendingDownload(String fromURI) {
      if (this.pendingDownloads == null) {
         this.pendingDownloads = new ArraySet<>();
      }

      this.pendingDownloads.add(fromURI);
   }

   /**
    * A null URI or a null set gives false.
    */
   final boolean isPendingDownload(String fromURI) {
      boolean pending = false;
      if (this.pendingDownloads != null && fromURI != null && this.pendingDownloads.contains(fromURI)) {
         pending = true;
      }

      return pending;
   }

   /**
    * Same as a DOWNLOAD intent without overwrite, autoplay or an autoplay intent.
    */
   public final boolean download(String fromURI) {
      return this.startDownload(fromURI, false, false, null);
   }

   /**
    * Built once and reused, so a progress bar set by a PROGRESS update stays on later
    * notifications until it is set again. setOngoing keeps the notification from being swiped
    * away, and setOnlyAlertOnce stops repeated updates from alerting.
    */
   private NotificationCompat.Builder getNotificationBuilder() {
      if (this.notificationBuilder == null) {
         this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
      }

      return this.notificationBuilder;
   }

   /**
    * Every start adds to foregroundCount but reposts under the same notification id, so several
    * downloads share one notification.
    */
   private void startDownloadForeground(Notification notification) {
      ++this.foregroundCount;
      this.startForeground(R.id.audio_download_notification, notification);
   }

   /**
    * Returns true if the URI is already pending, is already cached with its file on disk, or a new
    * download was started. Returns false for a null map, a null or empty URI, or when
    * ConnectivityUtil disallows downloads.
    */
   public final boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
      if (this.isPendingDownload(fromURI)) {
         return true;
      } else {
         if (this.audioCacheMap != null && fromURI != null && fromURI.length() > 0) {
            // overwrite skips this check and downloads again even when the item is cached.
            if (!overwrite && this.audioCacheMap.isCached(fromURI)) {
               String filePath = this.audioCacheMap.getFilePath(fromURI);
               // A cached entry whose file is gone falls through to a fresh download instead of
               // reporting READY.
               if (new File(filePath).exists()) {
                  this.audioCacheMap.setStatus(fromURI, CacheItem.CacheState.READY);
                  this.broadcastAlreadyInCache(fromURI, filePath);
                  return true;
               }
            }

            if (ConnectivityUtil.isDownloadAllowed()) {
               // The foreground notification and its count are set up before the downloader is
               // started, and its text is cleared for the new download.
               this.startDownloadForeground(getNotificationBuilder().setContentText("").build());
               this.audioCacheMap.setStatus(fromURI, CacheItem.CacheState.QUEUED);
               // mkdirs returns false when the directory already exists; the result is not needed.
               new File(this.audioCacheMap.getCacheDir()).mkdirs();
               // The name is stored before getFilePath is read below, so TO_PATH points at the
               // newly generated name.
               String fileName = this.audioCacheMap.generateFileName(fromURI);
               this.audioCacheMap.setFileName(fromURI, fileName);
               Intent intent = new Intent(this, FileDownloader.class);
               intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI", fromURI);
               intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TO_PATH", this.audioCacheMap.getFilePath(fromURI));
               intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.ACCEPT_HEADER", "audio/*");
               intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.AUTOPLAY", autoplay);
               // FileDownloaderReceiver compares this with currentFilename. If the current file
               // has changed by the time the download ends, the result is sent to
               // AudioCacheUpdater for this file instead.
               intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
               intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TIMESTAMP", System.currentTimeMillis());
               if (autoplayIntent != null) {
                  intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.AUTOPLAY_INTENT", autoplayIntent);
               }

               intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.OVERWRITE", overwrite);
               ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
               unacceptableMimeTypes.add("text/html");
               intent.putStringArrayListExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
               this.startService(intent);
               // Once the URI is marked pending, later calls for the same URI return true at once
               // without starting a second download.
               this.addPendingDownload(fromURI);
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Only QUEUED or DOWNLOADING items get a CANCEL request. Map state and foregroundCount change
    * later, when FileDownloaderReceiver gets the CANCELLED broadcast.
    */
   public final void cancelDownload(String fromURI) {
      if (this.audioCacheMap != null && fromURI != null && fromURI.length() > 0) {
         CacheItem.CacheState status = this.audioCacheMap.getStatus(fromURI);
         if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI", fromURI);
            intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
            this.startService(intent);
         }

      }
   }

   /**
    * Returns true once the URI is cached in the current map and downloads are allowed, even before
    * deletion finishes and even when the path is empty; returns false otherwise. The delete runs
    * in a FileDeleteTask.
    */
   public final boolean deleteCache(final String fromURI) {
      if (this.audioCacheMap != null && fromURI != null && fromURI.length() > 0 && ConnectivityUtil.isDownloadAllowed() && this.audioCacheMap.isCached(fromURI)) {
         final String cachePath = this.audioCacheMap.getFilePath(fromURI);
         if (cachePath != null && cachePath.length() > 0) {
            File cacheFile = new File(cachePath);
            if (cacheFile.exists()) {
               FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                  @Override
                  public final void onResult(boolean result) {
                     if (result) {
                        // On success the item is unpinned and set READY; it stays in the map.
                        AudioCacheService.this.audioCacheMap.setPinned(fromURI, false);
                        AudioCacheService.this.audioCacheMap.setStatus(fromURI, CacheItem.CacheState.READY);
                        AudioCacheService.this.broadcastDeleted(fromURI, cachePath);
                     } else {
                        AudioCacheService.this.broadcastErrorMessage(fromURI, AudioCacheService.this.getString(R.string.unable_to_delete_file, cachePath));
                     }

                  }
               });
               deleteTask.execute(cachePath);
            } else {
               // A file that is already gone is treated as deleted, without a DELETED broadcast.
               this.audioCacheMap.setPinned(fromURI, false);
               this.audioCacheMap.setStatus(fromURI, CacheItem.CacheState.READY);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Also sent by AudioCacheUpdaterReceiver for downloads recorded in another cache file.
    */
   final void broadcastDownloaded(String fromURI, String toPath) {
      Intent intent = new Intent();
      intent.setAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI", fromURI);
      intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TO_PATH", toPath);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Sent by startDownload when an existing file makes a download unnecessary.
    */
   private void broadcastAlreadyInCache(String fromURI, String toPath) {
      Intent intent = new Intent();
      intent.setAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.broadcast.ALREADY_IN_CACHE");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI", fromURI);
      intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TO_PATH", toPath);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   final void broadcastLoaded(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.broadcast.LOADED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FILENAME", filename);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * The same CANCELLED broadcast serves both cancelled loads and cancelled saves; only FILENAME
    * tells them apart.
    */
   final void broadcastCancelled(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.broadcast.CANCELLED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FILENAME", filename);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   final void broadcastDeleted(String fromURI, String toPath) {
      Intent intent = new Intent();
      intent.setAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.broadcast.DELETED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI", fromURI);
      intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TO_PATH", toPath);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Carries an empty FILE and no ERROR_MESSAGE, which sets it apart from broadcastErrorMessage.
    */
   final void broadcastError() {
      Intent intent = new Intent();
      intent.setAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FILE", "");
      this.localBroadcastManager.sendBroadcast(intent);
   }

   final void broadcastErrorMessage(String file, String message) {
      Intent intent = new Intent();
      intent.setAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.ERROR_MESSAGE", message);
      intent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FILE", file);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * These accessors pass through to the current map and fall back to "", CacheItem.empty() or
    * false once onDestroy has cleared it.
    */
   public final String getAudioCacheDir() {
      return this.audioCacheMap != null ? this.audioCacheMap.getCacheDir() : "";
   }

   public final CacheItem getItem(String fromURI) {
      return this.audioCacheMap != null ? this.audioCacheMap.getItem(fromURI) : CacheItem.empty();
   }

   public final boolean hasFile(String fromURI) {
      return this.audioCacheMap != null ? this.audioCacheMap.hasFile(fromURI) : false;
   }

   public final boolean isCached(String fromURI) {
      return this.audioCacheMap != null ? this.audioCacheMap.isCached(fromURI) : false;
   }

   public final void setPinned(String fromURI, boolean pinned) {
      if (this.audioCacheMap != null) {
         this.audioCacheMap.setPinned(fromURI, pinned);
      }

   }

   public final void setProgress(String fromURI, int progress) {
      if (this.audioCacheMap != null) {
         this.audioCacheMap.setProgress(fromURI, progress);
      }

   }

   public final void setStatus(String fromURI, CacheItem.CacheState newStatus) {
      if (this.audioCacheMap != null) {
         this.audioCacheMap.setStatus(fromURI, newStatus);
      }

   }

   public final void updateProgress(String fromURI, int progress, CacheItem.CacheState cacheStatus) {
      if (this.audioCacheMap != null) {
         this.audioCacheMap.updateProgress(fromURI, progress, cacheStatus);
      }

   }

   public final String getFilePath(String fromURI) {
      return this.audioCacheMap != null ? this.audioCacheMap.getFilePath(fromURI) : "";
   }

   public final String getTempPath(String fromURI) {
      return this.audioCacheMap != null ? this.audioCacheMap.getTempPath(fromURI) : "";
   }

   /**
    * Stores true under "notfound_" plus the name in the private "AudioCacheService" preferences;
    * apply writes asynchronously. mergeAndDeleteCache checks this flag to skip the file.
    */
   private static void setNotFound(Context context, String filename) {
      if (filename != null && filename.length() > 0) {
         SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putBoolean("notfound_" + filename, true);
               editor.apply();
            }

         }
      }
   }

   /**
    * False for a null or empty name or for a name never marked.
    */
   private static boolean isNotFound(Context context, String filename) {
      boolean notFound = false;
      if (filename != null && filename.length() > 0) {
         SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if (prefs != null) {
            notFound = prefs.getBoolean("notfound_" + filename, false);
         }
      }

      return notFound;
   }

   /**
    * Initial size argument for every map this service creates.
    */
   static int getDefaultCacheSize() {
      return 1024;
   }

   /**
    * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
    * that finished for a cache file other than the current one. Only SAVED is broadcast onward;
    * CANCELLED and ERROR just release the tracked download.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            // KEY holds the download's source URI, as FileDownloaderReceiver sets it.
            String fromURI = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.KEY");
            if (fromURI != null && fromURI.length() > 0) {
               String toPath = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PATH");
               if (intent.getBooleanExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.AUTOPLAY", false)) {
                  PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.AUTOPLAY_INTENT");
                  if (autoplayIntent != null) {
                     try {
                        // A cancelled PendingIntent only means autoplay is skipped.
                        autoplayIntent.send();
                     } catch (PendingIntent.CanceledException ignored) {
                     }
                  }
               }

               // A tracked download is released here: removed from the set, broadcast and counted
               // down. The return then skips the second broadcast below.
               if (AudioCacheService.this.isPendingDownload(fromURI)) {
                  if (AudioCacheService.this.pendingDownloads != null) {
                     AudioCacheService.this.pendingDownloads.remove(fromURI);
                     if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                     }
                  }

                  AudioCacheService.this.broadcastDownloaded(fromURI, toPath);
                  AudioCacheService.this.foregroundCount--;
                  // Clamped at 0 so extra results cannot drive the count negative. At 0, unsaved
                  // changes are saved and stopForeground(true) removes the notification.
                  if (AudioCacheService.this.foregroundCount <= 0) {
                     AudioCacheService.this.foregroundCount = 0;
                     AudioCacheService.this.saveIfChanged();
                     AudioCacheService.this.stopForeground(true);
                  }

                  return;
               }

               // An untracked URI still gets a DOWNLOADED broadcast, with no change to the count.
               AudioCacheService.this.broadcastDownloaded(fromURI, toPath);
            }
         } else {
            String fromURI;
            // A cancelled update sends no broadcast; only the tracking is released.
            if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
               fromURI = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.KEY");
               if (fromURI != null && fromURI.length() > 0 && AudioCacheService.this.isPendingDownload(fromURI)) {
                  if (AudioCacheService.this.pendingDownloads != null) {
                     AudioCacheService.this.pendingDownloads.remove(fromURI);
                     if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                     }
                  }

                  AudioCacheService.this.foregroundCount--;
                  if (AudioCacheService.this.foregroundCount <= 0) {
                     AudioCacheService.this.foregroundCount = 0;
                     AudioCacheService.this.saveIfChanged();
                     AudioCacheService.this.stopForeground(true);
                  }
               }
            } else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
               fromURI = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.KEY");
               if (fromURI != null && fromURI.length() > 0 && AudioCacheService.this.isPendingDownload(fromURI)) {
                  if (AudioCacheService.this.pendingDownloads != null) {
                     AudioCacheService.this.pendingDownloads.remove(fromURI);
                     if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                     }
                  }

                  AudioCacheService.this.foregroundCount--;
                  if (AudioCacheService.this.foregroundCount <= 0) {
                     AudioCacheService.this.foregroundCount = 0;
                     AudioCacheService.this.saveIfChanged();
                     AudioCacheService.this.stopForeground(true);
                  }
               }
            }
         }

      }
   }

   /**
    * Handles AudioCacheLoader results in two modes: normal loads, matched against currentFilename
    * or pendingLoadFilename, and MERGE_AND_DELETE loads started by mergeAndDeleteCache.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FILENAME");
            if (filename != null && filename.length() > 0) {
               String absolutePath;
               // Merge mode acts only when the loaded name is not current and has a registered
               // map; otherwise nothing happens. Example: with current "a" and loaded "b",
               // getMap("b") takes a's entries and is registered as "a". Then b's file is deleted
               // and marked not found, and "b" leaves the registry.
               if (intent.getBooleanExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.MERGE_AND_DELETE", false)) {
                  if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                     AudioCacheMap cacheMap = AudioCacheService.getMap(filename);
                     if (cacheMap != null) {
                        if (cacheMap != null) {
                           cacheMap.removalListener = AudioCacheService.this.mapRemovalListener;
                           cacheMap.statusListener = AudioCacheService.this.statusChangeListener;
                           if (cacheMap != AudioCacheService.this.audioCacheMap && AudioCacheService.this.audioCacheMap != null) {
                              cacheMap.merge(AudioCacheService.this.audioCacheMap);
                           }

                           AudioCacheService.this.audioCacheMap = cacheMap;
                           // Registered under the current name, so getMap(currentFilename) returns
                           // the merged map.
                           AudioCacheService.registerMap(AudioCacheService.this.currentFilename, AudioCacheService.this.audioCacheMap);
                        }

                        // getFileStreamPath resolves the name inside the app's private files
                        // directory.
                        File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                        absolutePath = cacheFile.getAbsolutePath();
                        if (cacheFile.exists()) {
                           FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                              @Override
                              public final void onResult(boolean result) {
                                 // the merged file's deletion result is not used
                              }
                           });
                           deleteTask.execute(absolutePath);
                        }

                        // Marked not found so mergeAndDeleteCache skips this name from now on.
                        AudioCacheService.setNotFound(AudioCacheService.this, filename);
                        if (filename != null && filename.length() > 0 && AudioCacheService.audioCacheMaps != null) {
                           AudioCacheService.audioCacheMaps.remove(filename);
                        }

                        // The merge counts as a change, so the next saveIfChanged writes it.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        return;
                     }
                  }
               } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                  AudioCacheService.this.switchToFile(filename, true);
                  if (filename.equals(AudioCacheService.this.queuedFilename)) {
                     AudioCacheService.this.queuedFilename = "";
                  }

                  // As in merge mode, the loaded result counts as unsaved.
                  AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                  AudioCacheService.this.broadcastLoaded(filename);
                  // Cleared whether or not this name was the pending one.
                  AudioCacheService.this.pendingLoadFilename = "";
               } else if (filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                  // The load of a file that is not current has finished; clearing its name lets a
                  // later load of that file start.
                  AudioCacheService.this.pendingLoadFilename = "";
               }
            }
         } else {
            String filename;
            if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
               filename = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FILENAME");
               // Cancel results for names other than the pending load are dropped.
               if (filename != null && filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                  AudioCacheService.this.broadcastCancelled(filename);
                  AudioCacheService.this.pendingLoadFilename = "";
               }
            } else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
               filename = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FILENAME");
               // A missing file in merge mode is only flagged, so it is skipped by later merges; a
               // missing file in a normal pending load is reported as an error.
               if (intent.getBooleanExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.MERGE_AND_DELETE", false)) {
                  AudioCacheService.setNotFound(AudioCacheService.this, filename);
               } else if (filename != null && filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                  AudioCacheService.this.broadcastError();
                  AudioCacheService.this.pendingLoadFilename = "";
               }
            } else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
               filename = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FILENAME");
               // Errors in merge mode are dropped without a broadcast.
               if (!intent.getBooleanExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                  AudioCacheService.this.broadcastError();
                  AudioCacheService.this.pendingLoadFilename = "";
               }
            }
         }

      }
   }

   /**
    * Handles AudioCacheSaver results for the pending save only. Each result clears
    * pendingSaveFilename and then loads any queued file, so a queued load starts only after the
    * save it waited on has ended.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FILENAME");
            if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFilename)) {
               // Stamping lastSaveTime makes hasUnsavedChanges false until the next change.
               AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
               Intent savedIntent = new Intent();
               savedIntent.setAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.broadcast.SAVED");
               savedIntent.addCategory("android.intent.category.DEFAULT");
               savedIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FILENAME", filename);
               AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
               // Cleared before loadFile below, the same order used in the other branches.
               AudioCacheService.this.pendingSaveFilename = "";
               if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                  AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                  AudioCacheService.this.queuedFilename = "";
               }
            }
         } else {
            String filename;
            if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
               filename = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FILENAME");
               if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFilename)) {
                  // A cancelled or failed save leaves lastSaveTime unchanged, so the changes still
                  // count as unsaved.
                  AudioCacheService.this.broadcastCancelled(filename);
                  AudioCacheService.this.pendingSaveFilename = "";
                  if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                     AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                     AudioCacheService.this.queuedFilename = "";
                  }
               }
            } else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
               filename = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FILENAME");
               if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFilename)) {
                  AudioCacheService.this.broadcastError();
                  AudioCacheService.this.pendingSaveFilename = "";
                  if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                     AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                     AudioCacheService.this.queuedFilename = "";
                  }
               }
            }
         }

      }
   }

   /**
    * Handles FileDownloader broadcasts. isCurrent tells whether the download was started for the
    * current cache file. Map updates happen when it was, or when the current map already has the
    * URI.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String audioCacheFilename = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.AUDIO_CACHE_FILENAME");
         // A null AUDIO_CACHE_FILENAME makes isCurrent false.
         final boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFilename);
         if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromURI = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI");
            if (fromURI != null && fromURI.length() > 0 && (isCurrent || AudioCacheService.this.audioCacheMap.hasFile(fromURI))) {
               String toPath = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TO_PATH");
               AudioCacheService.this.audioCacheMap.setStatus(fromURI, CacheItem.CacheState.DOWNLOADING);
               // Downloads announced here are tracked too, so their end broadcasts release them.
               AudioCacheService.this.addPendingDownload(fromURI);
               Intent downloadingIntent = new Intent();
               downloadingIntent.setAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.broadcast.DOWNLOADING");
               downloadingIntent.addCategory("android.intent.category.DEFAULT");
               downloadingIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI", fromURI);
               downloadingIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TO_PATH", toPath);
               AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
            }
         }

         // This is not an else-if: a DOWNLOADING action also reaches the else chain below, where
         // no branch matches it.
         if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromURI = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI");
            if (fromURI != null && fromURI.length() > 0) {
               if (isCurrent || AudioCacheService.this.audioCacheMap.hasFile(fromURI)) {
                  String toPath = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TO_PATH");
                  AudioCacheService.this.audioCacheMap.setPinned(fromURI, true);
                  AudioCacheService.this.audioCacheMap.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);
                  if (intent.getBooleanExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.AUTOPLAY", false)) {
                     PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.AUTOPLAY_INTENT");
                     if (autoplayIntent != null) {
                        try {
                           autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                     }
                  }

                  // Read before the URI leaves the set below; read afterwards, it would be false
                  // for every non-current download.
                  boolean itemPendingDownload = isCurrent || AudioCacheService.this.isPendingDownload(fromURI);

                  if (AudioCacheService.this.pendingDownloads != null) {
                     AudioCacheService.this.pendingDownloads.remove(fromURI);
                     if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                     }
                  }

                  AudioCacheService.this.broadcastDownloaded(fromURI, toPath);
                  // Counted down only for downloads that were tracked or belong to the current
                  // file, clamped at 0 as in the updater receiver.
                  if (itemPendingDownload) {
                     AudioCacheService.this.foregroundCount--;
                     if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                     }
                  }
               }

               // a download for another cache file is recorded by the updater service
               if (!isCurrent) {
                  // Forwards all original extras plus the cache file name, KEY and PATH to
                  // AudioCacheUpdater, whose results return through AudioCacheUpdaterReceiver. A
                  // URI that is also in the current map has already been updated above.
                  String toPath = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TO_PATH");
                  if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                     if (fromURI != null && !fromURI.isEmpty()) {
                        if (toPath != null && !toPath.isEmpty()) {
                           Intent updaterIntent = new Intent("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                           if (intent != null) {
                              updaterIntent.putExtras(intent.getExtras());
                           }

                           updaterIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                           updaterIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.KEY", fromURI);
                           updaterIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PATH", toPath);
                           ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                     }
                  }
               }
            }
         } else {
            String fromURI;
            if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.FileDownloader.broadcast.PROGRESS".equals(action)) {
               fromURI = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI");
               if (fromURI != null && fromURI.length() > 0 && (isCurrent || AudioCacheService.this.audioCacheMap.hasFile(fromURI))) {
                  long progressBytes = intent.getLongExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.PROGRESS_BYTES", 0L);
                  long totalBytes = intent.getLongExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TOTAL_BYTES", 0L);
                  String toPath = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.TO_PATH");
                  String destFilename = "";
                  if (toPath != null) {
                     // Takes the last path segment for the notification text:
                     // "/x/audio_cache/b.mp3" gives "b.mp3". A backslash is tried only when no
                     // slash exists, and a path with neither is used whole.
                     int separatorIndex = toPath.lastIndexOf('/');
                     if (separatorIndex < 0) {
                        separatorIndex = toPath.lastIndexOf('\\');
                     }

                     if (separatorIndex >= 0) {
                        destFilename = toPath.substring(separatorIndex + 1);
                     } else {
                        destFilename = toPath;
                     }
                  }

                  // Posted under the foreground notification's id, so the existing notification
                  // updates in place. The byte counts are cast to int for setProgress.
                  AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, getNotificationBuilder().setContentText(destFilename).setProgress((int)totalBytes, (int)progressBytes, false).build());
               }
            } else {
               boolean itemPendingDownload;
               if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                  fromURI = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI");
                  if (fromURI != null && fromURI.length() > 0 && (isCurrent || AudioCacheService.this.audioCacheMap.hasFile(fromURI))) {
                     // The status is set even when the download is not tracked; only tracked or
                     // current downloads release the count.
                     AudioCacheService.this.audioCacheMap.setStatus(fromURI, CacheItem.CacheState.CANCELLED);
                     itemPendingDownload = false;
                     if (isCurrent || AudioCacheService.this.isPendingDownload(fromURI)) {
                        itemPendingDownload = true;
                     }

                     if (itemPendingDownload) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                           AudioCacheService.this.pendingDownloads.remove(fromURI);
                           if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                              AudioCacheService.this.pendingDownloads = null;
                           }
                        }

                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                           AudioCacheService.this.foregroundCount = 0;
                           AudioCacheService.this.saveIfChanged();
                           AudioCacheService.this.stopForeground(true);
                        }
                     }
                  }
               } else if ("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.FileDownloader.broadcast.ERROR".equals(action)) {
                  fromURI = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FROM_URI");
                  if (fromURI != null && fromURI.length() > 0 && (isCurrent || AudioCacheService.this.audioCacheMap.hasFile(fromURI))) {
                     AudioCacheService.this.audioCacheMap.setStatus(fromURI, CacheItem.CacheState.ERROR);
                     String errorMessage = intent.getStringExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.ERROR_MESSAGE");
                     // A non-empty ERROR_MESSAGE goes out with the URI as FILE; otherwise the
                     // plain error with an empty FILE is sent.
                     if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.extra.FILE", fromURI);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                     } else {
                        AudioCacheService.this.broadcastError();
                     }

                     // Checked before removal, as in the other end branches.
                     itemPendingDownload = AudioCacheService.this.isPendingDownload(fromURI);
                     if (isCurrent || itemPendingDownload) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                           AudioCacheService.this.pendingDownloads.remove(fromURI);
                           if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                              AudioCacheService.this.pendingDownloads = null;
                           }
                        }

                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                           AudioCacheService.this.foregroundCount = 0;
                           AudioCacheService.this.saveIfChanged();
                           AudioCacheService.this.stopForeground(true);
                        }
                     }
                  }
               }
            }
         }

      }
   }
}
