/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * a field and in private SharedPreferences, so the static query methods can read the last status
 * from outside the service. The loaded or expanded playlist lives in a static field shared across
 * service instances; EXPAND and SAVE work from it, so a LOAD or setCurrentPlaylist must come
 * first. A CANCEL intent is acted on in onStartCommand, before queuing, by flagging the service
 * and cancelling the active loader or expander.
 */
package com.miritix.arielsheney;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio544639_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives a single service instance; LOAD, EXPAND and setCurrentPlaylist replace
   * it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;
  /**
   * These fields are written on the main thread by onStartCommand and onDestroy and read on the
   * worker thread by onHandleIntent; volatile makes those writes visible across the two.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last status, used for the STATUS extra in broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio544639_PlaylistManager()
  {
    super("Audio544639_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this extra
   * gets one day instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.miritix.arielsheney.Audio544639.PlaylistManager.action.LOAD", null, context, Audio544639_PlaylistManager.class);
    intent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing or unreadable, or when the loader reports
   * cancellation or failure; in the last two cases the status is left as the caller set it.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus failure;
      try
      {
        // Age is measured from before loading. Example: maxAge of one day and a timestamp two days
        // old gives age above maxAge, so STALE is set and null is returned.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if ((!loader.isCancelled()) && (!loader.isFailed()))
        {
          long age = now - loader.timestamp;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist before onHandleIntent broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to map a
        // missing file to NOT_FOUND rather than ERROR_LOADING.
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failure);
    }
    return playlist;
  }
  
  /**
   * valueOf needs the stored string to be an exact constant name, which putStatus provides by
   * writing name().
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    SharedPreferences prefs = wrapper.getSharedPreferences("com.miritix.arielsheney.Audio544639.PlaylistManager", Context.MODE_PRIVATE);
    return (prefs != null) && (prefs.contains("STATUS"))
        ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
  }
  
  /**
   * Prefix shared by the action and broadcast names; the extra keys use a shorter prefix without
   * the Audio544639 segment.
   */
  public static String getPrefix()
  {
    return "com.miritix.arielsheney.Audio544639.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist, a null or empty file name, or an IOException during save all end in
   * ERROR_SAVING and an error broadcast; only a completed save broadcasts PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      try
      {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Keeps the field and the persisted copy in step, so broadcasts and the static queries agree.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    putStatus("STATUS", newStatus);
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.miritix.arielsheney.Audio544639.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.FILENAME", fileName);
    broadcaster.sendBroadcast(intent);
  }
  
  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences("com.miritix.arielsheney.Audio544639.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread, so a status read right after this call
        // sees the new value.
        editor.commit();
      }
    }
  }
  
  /**
   * The current status is sent so receivers can tell the cause apart; null file name or id extras
   * are left out.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.miritix.arielsheney.Audio544639.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These helpers read the persisted status, so they report the last recorded step even after the
   * service has been destroyed.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this manager, so it must be set before any intent is handled.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is not interrupted, while a load is marked cancelled; a pending or
    // running expander is also cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isLoading()) || (loader.isSaving()))) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.miritix.arielsheney.Audio544639.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is recorded before the file name is checked, so even an invalid request is
        // visible as a load attempt.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.miritix.arielsheney.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.miritix.arielsheney.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // Cancellation can arrive through onStartCommand while loading runs, so all three flags
        // are checked after it returns.
        if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.miritix.arielsheney.Audio544639.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The shared playlist is replaced only when a load succeeds.
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcaster.sendBroadcast(loadedIntent);
          return;
        }
        // The STATUS extra carries whatever loadPlaylist left, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.miritix.arielsheney.Audio544639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.STATUS", status.name());
        notLoadedIntent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(notLoadedIntent);
        return;
      }
      if ("com.miritix.arielsheney.Audio544639.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        if (source == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = source.id;
        // Each resource id defaults to 0 and is read with getStringArray below, so the intent must
        // supply all four.
        int filesResId = intent.getIntExtra("com.miritix.arielsheney.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.miritix.arielsheney.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.miritix.arielsheney.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.miritix.arielsheney.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.miritix.arielsheney.PlaylistManager.extra.FILENAME");
        // A null file name passes this test and is left for savePlaylist to reject with
        // ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(fileName))
            && (intent.getBooleanExtra("com.miritix.arielsheney.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist playlist = null;
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          return;
        }
        else if (source != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander starts from the source's id and name, and the remaining metadata is
            // copied onto it before expanding.
            expander = new Playlist.PlaylistExpander(source.id, source.name);
            if (expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.author = source.author;
              expander.imageUrl = source.imageUrl;
              expander.description = source.description;
              expander.link = source.link;
              playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A CANCEL handled in onStartCommand during expand marks the expander, and that takes
        // precedence over any result built.
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told before the broadcast and before the shared playlist is replaced.
          AudioService.onPlaylistExpanded(playlist);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.miritix.arielsheney.Audio544639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          expandedIntent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcaster.sendBroadcast(expandedIntent);
          // Saving runs within the same intent, so the status moves from EXPANDED to SAVING and
          // then to SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
          {
            savePlaylist(playlist, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      if ("com.miritix.arielsheney.Audio544639.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVE writes the shared playlist; if none is set, savePlaylist records ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.miritix.arielsheney.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancellation is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
    // while another intent is being handled. The cancelled flag stays set for this instance, and
    // the queued CANCEL intent itself matches no action in onHandleIntent.
    if ((intent != null) && ("com.miritix.arielsheney.Audio544639.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
