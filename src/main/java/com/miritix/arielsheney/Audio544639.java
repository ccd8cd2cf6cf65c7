/*
 * Runs a screen that shows an audio track list and controls playback through a bound AudioService.
 * The list is built directly from resource arrays, or, when it is expandable, it comes from the
 * Audio544639_PlaylistManager service. That service's broadcasts reach PlaylistManagerReceiver,
 * which swaps in the new list and hands it to the playback service through syncServicePlaylist.
 * onStart binds the playback service and registers three local receivers, and onStop undoes both.
 * AudioServiceReceiver mirrors playback broadcasts in the control bar only while the service plays
 * this screen's playlist id. Track context menus share a track, fetch track info into managed
 * dialogs, or set ringtones after two permission steps.
 */
package com.miritix.arielsheney;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener for the control bar buttons and as both item listeners of
 * AudioListAdapter, which is why refreshPlaylistAdapter passes this three times. ServiceConnection
 * callbacks and LocalBroadcastManager receivers run on the main thread, so the fields below are
 * shared without locks. CacheSyncTask.doInBackground is the exception, because it reads them from
 * a worker thread.
 */
public class Audio544639 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
    /**
     * The list on screen. It is replaced as a whole, by the service's own instance in
     * onServiceConnected and by a freshly loaded list in PlaylistManagerReceiver, so a local copy
     * of this reference can go stale after either event. It stays null until onCreate builds a
     * list or a load or expand broadcast arrives, which is why most methods check it.
     */
    private Playlist playlist;
    /**
     * Kept so saveScrollPosition and restoreScrollPosition can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Each receiver is created and registered in onStart, then unregistered and set to null in
     * onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * View references are looked up lazily and cached. onStop clears trackTitleView and seekBar so
     * they are looked up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences on each onStart. The intents built in this class pass
     * player type 0 explicitly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one already
     * shown instead of queuing behind it.
     */
    private Toast toast = null;
    // String resource id of the app label, set from AppInfo.getDefaultId in onCreate.
    int appLabelResId = -1;
    /**
     * Tint for active icons and for the time and title text. applyThemeColors replaces it with its
     * argument, or with the toolbar theme's primary text color when the argument is -1.
     */
    private int iconColor = -536870913;
    /**
     * Tint for the off states of the shuffle and repeat indicators. applyThemeColors derives it
     * from iconColor.
     */
    private int inactiveIconColor = -536870913;
    /**
     * Background of the control bar, taken from the toolbar swatch when a swatch color arrives.
     */
    private int toolbarColor;
    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * All three receivers go through LocalBroadcastManager, so they see only intents sent inside
     * this app.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by every bindService call in onStart or playTrack and cleared only in onStop, because
     * onServiceConnected leaves it set. Together with serviceBound it keeps onStart from binding a
     * second time.
     */
    private boolean serviceBinding = false;
    /**
     * The bound playback service, or null before the first connection and after onDestroy. It is
     * not cleared in onStop or onServiceDisconnected, so a non-null value alone does not prove a
     * live binding.
     */
    private AudioService audioService;
    /**
     * Runs once a bind from onStart or playTrack succeeds. It syncs the controls, reconciles the
     * two playlists, and then performs any autoplay that was waiting for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // audioService may still be null after this cast, which is why every use below checks
            // it first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are synced before the playlist reconciliation, so they reflect the list
            // this screen held until now.
            updateSeekBarState();
            // A service already paused on this playlist starts the blinking time at once, which
            // matches what AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // Three cases. The service already has a non-empty list with the same playlist id: the
            // activity adopts the service's instance so its index and state match playback. The
            // service has no list or an empty one: the activity's list is handed over. The ids
            // differ: neither side changes.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameId(servicePlaylist)) {
                        // From here on, this screen's list and the service's list are the same
                        // object, so index changes made through either are seen by both.
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, takes this screen's list, so later
                    // controls act on it.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An autoplay requested through the AutoPlayTrack intent extra waits here for the
                // service. Unlike the same step in refreshPlaylistAdapter, it plays without
                // checking whether the service is stopped or paused. It is skipped while playlist
                // is still null, which leaves it for refreshPlaylistAdapter once a list arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs whether or not a playlist existed, and reads the stored shuffle and repeat
            // preferences.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceBinding is left true, so onStart does not bind again while the binding waits
            // for the system to reconnect it. onStop still unbinds.
            serviceBound = false;
        }
    };
    private boolean serviceBound = false;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Connection for the download cache service. While audioCacheService is set,
     * onContextItemSelected calls it directly. Otherwise those actions fall back to intents or do
     * nothing, and CacheSyncTask skips its work.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is opened before this screen's own cache file is merged into
            // it.
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio544639_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the cache session keeps it from outliving the connection.
            cacheBound = false;
            cacheSession = null;
        }
    };
    /**
     * Records that a refresh animation was requested before refreshMenuItem existed.
     * onCreateOptionsMenu replays the request, and the flag survives recreation through the saved
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. It is set for expandable lists and is
     * restored from the saved state after recreation.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item whose expanded action view serves as the loading animation. It is null
     * while the menu is not built or when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the track resources describe a list that the playlist manager must load or expand.
     * It gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private CacheSession cacheSession;
    /**
     * Blink phase, read and flipped by the blinkTimer runnable.
     */
    private boolean timeVisible = false;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. onServiceConnected or
     * refreshPlaylistAdapter consumes it, whichever first finds both a playlist and a service, and
     * resets it to -1 so it plays at most once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean pausedByRetain;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide when the title may be replaced or cleared.
     */
    private String statusText;
    /**
     * The running track info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set to null once a result is posted.
     */
    TrackInfoTask infoTask;
    /**
     * True while the track info dialog should be visible. It is saved so a recreated activity
     * keeps filling the dialog, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * A ringtone request waiting on a permission. The type is context menu group 1, 2 or 3, and
     * the item id is a playlist index. Both are -1 when nothing is pending, and every path that
     * finishes or refuses the request resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingItemId = -1;
    /**
     * The content view of the track info dialog. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Cancelled in onStop. Its loop checks isCancelled on each track, so a cancel ends the walk
     * early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The stream address whose status lookup last returned unusable HTML. isNewBadHtml skips a new
     * network lookup for that same address. volatile makes a write from any thread visible to
     * later reads, and the value is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the info dialog text. It is reset to 0 for each new result and restored
     * after recreation.
     */
    int trackInfoScrollY;
    /**
     * The strings for the sections of the track info dialog. In onPrepareDialog a null or empty
     * string hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is fetched behind the progress dialog. It is saved as a
     * parcelable, and a restored non-null value makes onCreate load the playlist with a maximum
     * age of 0.
     */
    AudioItem pendingInfoItem;
    /**
     * These flags start true and are not changed in this class. Each one gates one context menu
     * entry and the matching action in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareMenuIcon = true;
    /**
     * Handler() takes the Looper of the thread that constructs the activity, which is the main
     * thread. Runnables posted from the info lookup paths therefore run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    // Toggles the current time text on and off while playback is paused
    private StatusBlinker blinkTimer = new StatusBlinker(new Runnable() {
        @Override
        public final void run() {
            // The runnable hides and shows the time on alternate ticks. Starting with timeVisible
            // false, the first tick sets INVISIBLE and flips the flag, the second sets VISIBLE,
            // and so on. resetBlink forces the time back to VISIBLE.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Updates the position once a second while playing. Each run reschedules itself on the seek
     * bar only if the service still reports playing, so pausing or stopping ends the loop after at
     * most one more tick. Because onStop sets seekBar to null, the next run also skips the update
     * and does not reschedule.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position. setProgress clamps it to 0, and the time
                // text is reset to match.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio544639.this.progressRunnable, 1000L);
                }
            }
        }
    };
    private static boolean enabled = true;

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not consulted; the permission is checked
     * again directly. If it is now granted, the pending ringtone request moves on to the storage
     * permission step. If not, the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingItemId != -1) {
                    this.setRingtoneWithPermission(this.pendingPermissionType, this.pendingItemId);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts, and any other value throws.
     * setRingtone is the only caller, and every call to setRingtone in this class passes one of
     * these three types.
     */
    private String getRingtoneTypeName(final int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(stringId);
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE means
        // none, which hides the ringtone option and blocks ringtone type 1.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A read-only mount reports a different state, so it counts as not mounted and setRingtone
     * refuses.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text for one item. With title Song, artist A and year Y but no album, the
     * text becomes Song (A, Y); with an album B as well it is Song (A, B, Y). A remote item then
     * gets a space and its address appended. Without a title the address alone is used, and the
     * result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem ad) {
        String trackTitle = "";
        if (ad != null) {
            trackTitle = ad.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                final String artist = ad.artist;
                final String album = ad.album;
                final String year = ad.year;
                final boolean b = artist != null && artist.length() > 0;
                final boolean b2 = album != null && album.length() > 0;
                final boolean b3 = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty. The branch order places a separator only between parts that are
                // present.
                if (b || b2 || b3) {
                    trackTitle += " (";
                    if (b) {
                        trackTitle += artist;
                        if (b2) {
                            trackTitle = trackTitle + ", " + album;
                        }
                        if (b3) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    }
                    else if (b2) {
                        trackTitle += album;
                        if (b3) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    }
                    else if (b3) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // The address is appended only to titled items, because an untitled item already
                // shows the address alone.
                if (ad.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += ad.uri;
                }
            }
            else {
                final String tag = ad.uri;
                if (tag != null && tag.length() > 0) {
                    trackTitle = ad.uri;
                }
            }
        }
        // Without a title or an address the text stays empty, so the callers' fallback applies.
        return trackTitle == null || trackTitle.length() == 0 ? "" : this.getString(R.string.listening_to, new Object[] {
                trackTitle
        });
    }

    @Override
    protected boolean isParentReachable() {
        return Audio544639.parentHelper.isReachable(this, "material");
    }

    /**
     * Called from onCreate with -1 and from onToolbarSwatchReady with that callback's second
     * argument. -1 selects the theme-derived color, and if the toolbar theme attribute is also
     * missing, iconColor keeps its previous value. The views are looked up on every call, so any
     * view the layout lacks is skipped.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            this.iconColor = color;
        }
        else {
            final int e = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (e != 0) {
                this.iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, e));
            }
        }
        // The shuffle and repeat off states use inactiveIconColor, the toolbar theme's secondary
        // text color, when the theme defines one. Otherwise they use iconColor.
        this.inactiveIconColor = this.iconColor;
        final int e2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (e2 != 0) {
            this.inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, e2), this.iconColor);
        }
        // Play, pause, previous, next and the title and time texts get the active color. The
        // shuffle and repeat indicators start with the inactive one, and updateShuffleIcon and
        // updateRepeatIcon switch them later.
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.iconColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.iconColor);
        }
    }

    /**
     * Null or empty text shows nothing. The Toast is created once with empty text, and after that
     * only its text is replaced.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Looks the view up on first use and caches it. If the layout has no such view, the call does
     * nothing.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Asks the playlist manager service to build the list from the resource arrays. The descriptor
     * carrying key, modes and owner goes into the manager's shared slot before the service starts,
     * because the intent itself carries only the array ids, the file name and the save flag. The
     * result arrives later as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh animation
     * runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.miritix.arielsheney.Audio544639.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio544639_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        // Uses the same key as the list that onCreate builds directly.
        builder.playlistKey = "Audio544639/" + "playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerName = this.getClass().getName();
        Audio544639_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.FILES_RES_ID", R.array.Audio544639_track_files);
        intent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio544639_track_titles);
        intent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio544639_track_descriptions);
        intent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio544639_track_types);
        intent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.FILENAME", "Audio544639_playlist.json");
        intent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // If the menu is not built yet, startProgressWhenReady keeps the animation request.
        this.startRefreshAnimation();
    }

    /**
     * Called whenever a new list arrives. It installs or updates the adapter, restores the saved
     * scroll row, and then runs a waiting autoplay if the service is connected.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created only once. Later calls swap in the new list, so the RecyclerView
        // keeps the same adapter instance.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio544639));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Restoring the scroll row after the adapter change makes the saved row refer to the new
        // list.
        this.restoreScrollPosition();
        // Deferred autoplay runs only when the service is stopped, or when it is paused on a
        // playlist with another id. b stays true unless the playlist ids match.
        if (this.playlist != null && this.audioService != null) {
            boolean b = true;
            // For example, with autoPlayTrack 2 and a service paused on another list, track 2
            // plays. With the service paused on this same list nothing plays, but autoPlayTrack is
            // still reset, so the request is dropped.
            if (this.autoPlayTrack >= 0) {
                if (this.playlist.hasSameId(this.audioService.getPlaylist())) {
                    b = false;
                }
                if (this.audioService.isStopped() || (this.audioService.isPaused() && b)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if (this.autoPlayPending) {
                if (this.playlist.hasSameId(this.audioService.getPlaylist())) {
                    b = false;
                }
                if (this.audioService.isStopped() || (this.audioService.isPaused() && b)) {
                    this.playTrack(0);
                }
            }
            else {
                // No autoplay is waiting, so nothing else changes.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Starts playback of the given row. The index is set on this screen's list, and the item is
     * looked up through the adapter, so a row the adapter cannot resolve does nothing further.
     * Then the list is handed to the service and a PLAY intent carries the index. Without a
     * connected service nothing is sent, although the list's index has already moved.
     */
    private void playTrack(final int itemIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(itemIndex);
        }
        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.trackIndex = 0;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.miritix.arielsheney.extra.TRACK_INDEX", itemIndex);
            this.startService(intent);
            // Clearing the cached title view makes the next updateSeekBarState treat the title as
            // unset and take the service's now-playing text.
            this.trackTitleView = null;
            // The same PLAY intent is used to bind when not yet bound.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBarState();
            }
        }
    }

    /**
     * Decides whether service state belongs on this screen. It is false while either side is
     * missing, or when the service plays a list with another id.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Every title change goes through here, so statusText stays in step with what is on screen for
     * saving and for the no_track comparisons.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, shuffling each when
     * switching to SHUFFLE. The service's list is reshuffled only when its order does not already
     * match this one or when this screen has no list. The icon, the stored preference and an
     * optional toast follow. The menu passes a null message, so only the control bar button shows
     * a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // commit writes synchronously, so getShuffleMode sees the new value right away,
                // for example when the menu is next prepared.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Follows the same pattern as setShuffleMode without any reordering: the service gets the mode
     * first, then this list, the icon, the preference and an optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * Shuffle and repeat preferences live in this named file. It is separate from the per-activity
     * preferences that hold the scroll row, and its name does not depend on this screen.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.miritix.arielsheney.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because loadRepeatMode passes OFF as the getString default, the
     * playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Uses the same order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved under listIndex, or to the top when no row was saved.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
    }

    /**
     * Saves the first fully visible row. NO_POSITION comes back when no row is completely visible,
     * for example when one row is taller than the list, and it falls back to row 0. The playlist's
     * state name and current index go into the same commit.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int int1 = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (int1 == RecyclerView.NO_POSITION) {
                int1 = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", int1);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Places this list in the playlist manager's shared slot and asks the service to write it to
     * the JSON file. The outcome comes back as a PLAYLIST_SAVED broadcast, which the receiver
     * ignores.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.miritix.arielsheney.Audio544639.PlaylistManager.action.SAVE", null, this, Audio544639_PlaylistManager.class);
        intent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.FILENAME", "Audio544639_playlist.json");
        Audio544639_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant. The same holds for ShuffleMode below.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * systems need the Settings.System.canWrite check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Expanding the refresh item's action view is the animation. When the item does not exist yet,
     * the flag stays true and onCreateOptionsMenu replays the call.
     */
    private void startRefreshAnimation() {
        boolean startProgressWhenReady = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Collapses the action view and clears any replay request, so a menu built later stays idle.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Fills the info dialog fields for a stream, or for an item whose tags were not read; the
     * caller shows the dialog. For a stream with song title S, the title becomes the item title,
     * two line separators, then S. The stream section lists online or offline status, current and
     * unique listeners, peak, maximum and bitrate on separate lines. Artist, album and year are
     * always cleared here.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        String listeners = "";
        // ShoutcastInfo.empty() means no stream data. The title then stays the item title and the
        // stream section stays empty.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            String s;
            // Any non-zero status counts as online.
            if (shoutcastInfo.streamStatus != 0) {
                s = this.getString(R.string.metadata_status_online);
            }
            else {
                s = this.getString(R.string.metadata_status_offline);
            }
            listeners = s + lineSeparator + this.getString(R.string.metadata_current_listeners, new Object[] {
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners
            }) + lineSeparator + this.getString(R.string.metadata_peak_listeners, new Object[] {
                    shoutcastInfo.peakListeners
            }) + lineSeparator + this.getString(R.string.metadata_max_listeners, new Object[] {
                    shoutcastInfo.maxListeners
            }) + lineSeparator + this.getString(R.string.metadata_bitrate, new Object[] {
                    shoutcastInfo.bitrate
            });
        }
        else {
            this.trackInfoTitle = audioItem.title;
        }
        this.trackInfoShoutcast = listeners;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    // Replaces the progress dialog with the track info dialog on the UI thread
    void postTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The fields are cleared at once, before the post. A cancel of the progress dialog in
        // between then finds no task and leaves the dialog alone.
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog takes the progress dialog out of the managed set as well as
                    // closing it. It is therefore not restored with the activity state, and the
                    // next showDialog(3) creates a fresh one.
                    Audio544639.this.removeDialog(3);
                    Audio544639.this.showTrackInfo(item, info);
                    Audio544639.this.trackInfoScrollY = 0;
                    Audio544639.this.showingTrackInfo = true;
                    Audio544639.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON list and passes the maximum age the caller
     * accepts: 0 or one day from onCreate, one day from onRestart. PLAYLIST_LOADED delivers the
     * list, and PLAYLIST_NOT_LOADED makes the receiver fall back to expanding.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.miritix.arielsheney.Audio544639.PlaylistManager.action.LOAD", null, this, Audio544639_PlaylistManager.class);
        intent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.FILENAME", "Audio544639_playlist.json");
        intent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service plays this screen's list. For example, passing true while the service plays
     * another screen's list still shows play.
     */
    private void updatePlayPauseButtons(final boolean b) {
        final boolean b2 = b && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null address counts as not new, so a live item without an address goes straight to the
     * item-only info dialog with no lookup.
     */
    private boolean isNewBadHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * File names are relative to the cache service directory. An unbound cache service or an empty
     * name counts as missing.
     */
    private boolean isCachedFileExisting(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getDirectory(), path).exists();
    }

    /**
     * Stores the pending request, then explains it and offers the system settings screen for this
     * package. Returning from that screen lands in onActivityResult with request code 50, which
     * resumes or drops the request.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionType, final int pendingItemId) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingItemId = pendingItemId;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    // The negative button and any other button
                    // drop the pending request.
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.miritix.arielsheney"));
                        Audio544639.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio544639.this.pendingPermissionType = -1;
                        Audio544639.this.pendingItemId = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Audio544639.this.pendingPermissionType = -1;
                Audio544639.this.pendingItemId = -1;
            }
        });
    }

    /**
     * The RecyclerView and its layout manager are set up before any list can be shown. Saved state
     * is read before the playlist source is chosen, because it decides the maximum load age and
     * the refresh flags.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio544639_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps whatever id its own layout gives it instead of
            // taking a new one.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up after the stub is inflated, and any that the layout lacks are
        // skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip a full relayout when
        // items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelResId == -1) {
            this.appLabelResId = AppInfo.getDefaultId(this);
        }
        boolean restored;
        if (savedInstanceState != null) {
            // restored starts from the saved dialog state and becomes true if an info
            // fetch was still pending. It only decides the playlist's maximum age below.
            restored = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restored;
            // These keys must match the ones written in onSaveInstanceState exactly, including
            // LastBad7Html.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null) {
                restored = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is put on screen at once, since the controls are inflated by now.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // These three flags are restored as saved, so a recreated screen keeps its refresh
            // menu and pending animation while a load is still running.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restored = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1, the default, means no autoplay.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayPending = false;
        // A load or expansion that is already running is left to finish and deliver its broadcast.
        // Only the flags and the animation are set up for it.
        if (!Audio544639_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list needs the manager is decided from the track types and files arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio544639_track_types, R.array.Audio544639_track_files);
            if (this.playlistExpandable) {
                long maxAgeMillis;
                // A restored track-info dialog or a pending info fetch loads with a maximum age of
                // 0. Otherwise it is one day.
                if (this.showingTrackInfo || restored) {
                    maxAgeMillis = 0L;
                }
                else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                this.needRefreshAction = true;
                // The list arrives later through PlaylistManagerReceiver. Until then playlist
                // stays null and no rows are shown.
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // Otherwise the list is built synchronously from the four resource arrays with the
                // stored shuffle and repeat modes, and shown at once.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistKey = "Audio544639/" + "playlist_0";
                final Playlist.Builder withTracks = builder.withTracks(this, R.array.Audio544639_track_files, R.array.Audio544639_track_titles, R.array.Audio544639_track_descriptions, R.array.Audio544639_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.ownerName = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start the flags are computed here. After recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio544639_track_types, R.array.Audio544639_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            // Only an expansion shows the animation; a plain load in progress does not.
            if (Audio544639_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Theme colors come first. A swatch color can replace them later through
        // onToolbarSwatchReady.
        this.applyThemeColors(-1);
    }

    /**
     * Handles the control bar. Play and pause go to the service. Previous and next go to the
     * service only when it plays this list, and otherwise they just move this list's selection.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                // Play hands this list to the service and resumes at the list's current index, or
                // 0 without a list. With no service connected the click does nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.trackIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.miritix.arielsheney.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.miritix.arielsheney.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    return;
                }
                break;
            }
            case R.id.pause: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
                break;
            }
            // When the service is not on this list, the selection moves locally and the rows are
            // redrawn without starting playback.
            case R.id.prev: {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.next: {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.indicator_shuffle: {
                // The current mode comes from the stored preference, so the toggle follows what
                // was last saved rather than the service's list.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            case R.id.indicator_repeat: {
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs when the stopped activity comes back. For expandable lists an EXPANDED status expands
     * again from the resources, and a SAVED status reloads the file, accepting a copy up to one
     * day old. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus status = Audio544639_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Writes every key that onCreate reads back. The dialog scroll offset is read from the live
     * view only while the dialog is showing; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * A running info lookup is cancelled with interruption allowed, and the references are dropped
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * -1 means no swatch color, so the control bar keeps its background. The second argument
     * becomes the icon tint through applyThemeColors, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int n) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.pausedByRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * audio_main supplies the views that onCreate looks up: the recycler, the music_controls stub
     * and the ad container.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio544639_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The ad is loaded again into the same container once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The share item is pinned as a toolbar icon or removed, and the refresh item is kept only
     * when needRefreshAction is set. A refresh animation requested before the menu existed starts
     * here, now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareMenuIcon) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // SHOW_AS_ACTION_ALWAYS keeps the share icon in the toolbar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu is shown, so the checked shuffle and repeat entries match the stored
     * preferences, for example after the control bar buttons changed them.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int n;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    n = R.id.shuffle_mode_off;
                }
                else {
                    n = R.id.shuffle_mode_on;
                }
                final MenuItem item2 = subMenu.findItem(n);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int n2 = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        n2 = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n2 = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n2);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items and otherwise defers to the base class. The shuffle entries
     * change the mode but leave the result false, so the base class still sees them. The repeat
     * entries are handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = false;
        switch (menuItem.getItemId()) {
            // This entry only shows a message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            case R.id.refresh: {
                // The scroll row is saved first, so refreshPlaylistAdapter can return to it when
                // the expanded list arrives.
                this.saveScrollPosition();
                this.expandPlaylist();
                b = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                }
                break;
            }
            case R.id.share: {
                String listeningMessage = "";
                // A prepared service supplies the text: its now-playing text wrapped in
                // listening_to unless that text is the no_track string, plus the address of a
                // remote item. Otherwise the list's current item is described by
                // buildNowPlayingText. If both give nothing, the app label is shared instead.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        listeningMessage = this.getString(R.string.listening_to, new Object[] {
                                title
                        });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningMessage.length() > 0) {
                            listeningMessage += " ";
                        }
                        listeningMessage += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningMessage = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String text = listeningMessage;
                if (listeningMessage.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[] {
                            AppInfo.getText(this, this.appLabelResId)
                    });
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            default: {
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Binds the playback service and registers the receivers each time the screen becomes visible,
     * and onStop undoes both. BIND_AUTO_CREATE creates the service if it is not running, and the
     * START action and player type 0 travel in the bind intent.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The binding flag keeps a second bind from starting while the first one has not
        // connected.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.miritix.arielsheney.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.miritix.arielsheney.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // A receiver is registered only if onStop has cleared it, so repeated starts never
        // register one twice.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.miritix.arielsheney.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.miritix.arielsheney.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.miritix.arielsheney.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.miritix.arielsheney.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.miritix.arielsheney.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.miritix.arielsheney.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.miritix.arielsheney.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.miritix.arielsheney.Audio544639.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.miritix.arielsheney.Audio544639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.miritix.arielsheney.Audio544639.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.miritix.arielsheney.Audio544639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.miritix.arielsheney.Audio544639.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Runs before the connection callback arrives, so it reflects whatever audioService holds
        // now: none on a first start, the earlier reference after a restart.
        this.updateSeekBarState();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then stops
     * the cache sync, unbinds, unregisters the receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio544639_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind that has not connected yet, or was disconnected, is released too.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // With seekBar cleared, a pending progressRunnable finds it null, skips the update and
        // does not reschedule.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * The scroll row is saved whenever the screen loses the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.pausedByRetain = false;
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog, and 3 is the progress dialog shown
     * while info is fetched. onPrepareDialog fills dialog 2 and starts the lookup for dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        Dialog b;
        switch (n) {
            case 2: {
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                b = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio544639.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio544639.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                b = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog so it is not restored later.
                // If the task has already posted its result, nothing happens here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (Audio544639.this.infoTask != null) {
                            Audio544639.this.infoTask.cancel(true);
                            Audio544639.this.infoTask = null;
                            Audio544639.this.pendingInfoItem = null;
                            Audio544639.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                b = super.onCreateDialog(n);
                break;
            }
        }
        return b;
    }

    /**
     * For dialog 2, each section is shown only when its string is non-empty. A section is a
     * heading, a divider line and a text. A stream thus shows title, stream and description, while
     * a tagged file shows artist, album and year. For dialog 3 this is where the lookup starts, so
     * every showDialog(3) runs one.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    textView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out, when
                            // the full content height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio544639.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (n == 3) {
            final AudioItem pendingInfoItem = this.pendingInfoItem;
            if (pendingInfoItem != null) {
                // A live stream asks the stream server for status, unless this address last
                // returned unusable HTML. A packaged asset reads tags from the file, and anything
                // else reads tags from its address.
                if (pendingInfoItem.type.isLive()) {
                    if (this.isNewBadHtml(pendingInfoItem.uri)) {
                        final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoTask.OnTrackInfoReceivedListener() {
                            @Override
                            public void onBadHtml(final String path) {
                                Audio544639.this.lastBadHtml = path;
                                // The bad address is remembered, and the dialog still opens with
                                // the item's own title and description.
                                Audio544639.this.postTrackInfo(pendingInfoItem, ShoutcastInfo.empty());
                            }

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onGotShoutcastInfo(final ShoutcastInfo info) {
                                Audio544639.this.postTrackInfo(pendingInfoItem, info);
                            }
                        });
                        // infoTask is set before execute, so a cancel of the progress dialog can
                        // reach the task.
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {
                                pendingInfoItem.uri
                        });
                        return;
                    }
                    // A known bad address skips the network and shows the item's own details.
                    this.postTrackInfo(pendingInfoItem, ShoutcastInfo.empty());
                    return;
                }
                final TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
                        Audio544639.this.infoTask = null;
                        Audio544639.this.pendingInfoItem = null;
                        Audio544639.this.removeDialog(3);
                        // A missing tag title falls back to the item title. Artist, album and year
                        // are used as returned, so an empty value hides its section.
                        Audio544639.this.trackInfoTitle = (title != null && title.length() > 0) ? title : pendingInfoItem.title;
                        Audio544639.this.trackInfoAlbum = album;
                        Audio544639.this.trackInfoArtist = artist;
                        Audio544639.this.trackInfoYear = year;
                        Audio544639.this.trackInfoShoutcast = "";
                        Audio544639.this.trackInfoDescription = pendingInfoItem.description;
                        Audio544639.this.trackInfoScrollY = 0;
                        Audio544639.this.showingTrackInfo = true;
                        Audio544639.this.showDialog(2);
                    }
                };
                // Packaged assets are opened relative to the list's folder and passed to the task
                // as a file descriptor.
                if (pendingInfoItem.isLocalAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    this.infoTask = assetTask;
                    try {
                        final String assetName = pendingInfoItem.uri;
                        final String folder = this.playlist.folder;
                        // With folder F and asset name a.mp3 the path is F/a.mp3. A null or empty
                        // folder leaves the name alone.
                        final String path = (folder != null && !"".equals(folder)) ? folder + "/" + assetName : assetName;
                        assetTask.execute(new AssetFileDescriptor[] {
                                this.getAssets().openFd(path)
                        });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingInfoItem = null;
                        if (this.handler != null) {
                            // Shows what the item itself knows when the asset cannot be opened
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio544639.this.removeDialog(3);
                                    Audio544639.this.showTrackInfo(pendingInfoItem, null);
                                    Audio544639.this.trackInfoScrollY = 0;
                                    Audio544639.this.showingTrackInfo = true;
                                    Audio544639.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item reads its tags from its address through a separate task.
                final RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
                this.infoTask = remoteTask;
                remoteTask.execute(new String[] {
                        pendingInfoItem.uri
                });
                return;
            }
            // With no item pending there is nothing to fetch, so the progress dialog is removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio544639.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up.
     */
    private void resetBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Puts the seek bar and the time back to the start, looking the seek bar up if needed.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * The central refresh of the control bar. When the service plays this list, it enables the
     * bar, sets its maximum from the duration, refreshes title and times, restarts the progress
     * loop while playing and attaches the seek listener. Otherwise it disables and resets
     * everything, shows no_track and redraws the rows.
     */
    private void updateSeekBarState() {
        // Unlike the other view helpers, this one looks the seek bar up on every call and replaces
        // any cached reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                // The maximum is the service duration, in the same units as getCurrentPosition, so
                // progress maps straight to the playback position.
                this.seekBar.setMax(this.audioService.getDuration());
                // The service text replaces the title only when the title view is not cached,
                // nothing is set yet, or the title still reads no_track. A title set by a
                // broadcast or an error is otherwise kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int progress;
                String currentTimeText;
                String totalTimeText;
                int duration;
                // -1 from the service means no position, shown as 0 and 0:00. The duration below
                // is treated the same way.
                if ((progress = this.audioService.getCurrentPosition()) != -1) {
                    this.seekBar.setProgress(progress);
                    currentTimeText = TimeFormat.format(progress);
                }
                else {
                    this.seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }
                this.setCurrentTimeText(currentTimeText);
                if ((duration = this.audioService.getDuration()) != -1) {
                    totalTimeText = TimeFormat.format(duration);
                }
                else {
                    totalTimeText = "0:00";
                }
                this.setTotalTimeText(totalTimeText);
                // Restarts the once-a-second loop, which reposts itself only while playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            // The listener is replaced on each call. Only user drags seek, and only while the
            // service is still on this list. The time text follows the thumb in either case while
            // a service is connected.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar bar, final int n, final boolean b) {
                    if (b) {
                        if (Audio544639.this.audioService != null) {
                            if (Audio544639.this.isPlayingCurrentPlaylist()) {
                                Audio544639.this.audioService.seekTo(n);
                            }
                            Audio544639.this.setCurrentTimeText(TimeFormat.format(n));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar bar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
        else {
            // Not this screen's list, so everything returns to the idle look and the rows are
            // redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.resetBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle drawable with the inactive tint. SHUFFLE keeps the current
     * drawable and uses the active tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveIconColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.iconColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat drawable with the inactive tint. ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the plain drawable, and the final filter gives both the active tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveIconColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.iconColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.iconColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the modes through the getters, so the stored preferences decide the icons even right
     * after a list with other modes was adopted.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        // At every call site this.playlist is already the loaded list, so the isSamePlaylist test
        // below compares the service's list with the list just loaded.
        if (this.audioService != null && loadedPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetRandom();
                // A different loaded list is adopted only when it has the same playlist id as the
                // service's list. Otherwise the method returns before setPlaylist, and the service
                // keeps the list it is already playing.
                if (!servicePlaylist.isSamePlaylist(this.playlist)) {
                    if (!servicePlaylist.hasSameId(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item is still the one playing.
                    // Otherwise the playing item is searched for in the loaded list, first as an
                    // item and then by address. For example, if the playing track at address U no
                    // longer sits at the service's index, the loaded list's row for U is chosen.
                    // An index that is invalid for the loaded list leaves its selection as loaded.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes over the service's playback state, so its playing or
                // paused view matches the service.
                loadedPlaylist.playbackState = this.audioService.getState();
            }
            // With no list in the service, the loaded list is handed over without any index work.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.trackIndex = 0;
        }
    }

    /**
     * Negative indices are ignored, so playTrack only receives rows from 0 upward.
     */
    @Override
    public final void onTrackClicked(final int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        this.playTrack(itemIndex);
    }

    /**
     * Builds a track's context menu. The group id names the action and the item id carries the
     * track index, which onContextItemSelected reads back. Group 6 opens info, groups 1 to 3 set
     * the ringtone, notification and alarm sounds, and group 4 shares. An invalid index leaves the
     * menu empty.
     */
    @Override
    public final void populateTrackContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony. Notification and alarm
            // sounds need none.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The second permission step, after the write-settings check, is storage. With storage
     * granted, the matching RingtoneManager type is set at once and the pair cleared. Otherwise a
     * rationale dialog or the system request follows, and onRequestPermissionsResult finishes the
     * request.
     */
    private void setRingtoneWithPermission(final int pendingPermissionType, final int pendingItemId) {
        // The pair is stored first so the rationale dialog's callbacks and
        // onRequestPermissionsResult can finish the request.
        this.pendingPermissionType = pendingPermissionType;
        this.pendingItemId = pendingItemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        switch (n) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio544639.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, Audio544639.this.pendingPermissionType);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio544639.this.pendingPermissionType = -1;
                                Audio544639.this.pendingItemId = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio544639.this.pendingPermissionType = -1;
                        Audio544639.this.pendingItemId = -1;
                    }
                });
                return;
            }
            // The menu group doubles as the request code, so the result can be mapped back to a
            // sound type.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
            return;
        }
        switch (pendingPermissionType) {
            case 1: {
                this.setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingItemId = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * the dialog without a button goes to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Dispatches on the menu group set in populateTrackContextMenu, using the item id as the track
     * index; an id of -1 goes to the base class. Every known group returns true, even when its
     * action found no list or item.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Info: the item is remembered and the progress dialog is shown, and its
            // onPrepareDialog starts the lookup.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item6 = this.playlist.getItem(itemId);
                    if (item6 != null) {
                        this.pendingInfoItem = item6;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Ringtone sounds go through two permission steps: write settings first, through the
            // system screen when not granted, then storage.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Shares the chosen item's description built by buildNowPlayingText, or the app label
            // if that is empty. A missing list or item gives an error toast instead.
            case 4: {
                if (this.shareEnabled) {
                    Intent intent2 = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String listeningMessage;
                            if ((listeningMessage = this.buildNowPlayingText(item)).length() == 0) {
                                listeningMessage = this.getString(R.string.listening_to, new Object[] {
                                        AppInfo.getText(this, this.appLabelResId)
                                });
                            }
                            intent2 = new Intent(Intent.ACTION_SEND);
                            intent2.setType("text/plain");
                            intent2.putExtra(Intent.EXTRA_TEXT, listeningMessage);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent2 != null) {
                        this.startActivity(intent2);
                    }
                }
                break;
            }
            // Download then play: a PLAY intent for this track and list is wrapped in a
            // PendingIntent and given to the cache service together with the address. Each
            // PendingIntent gets its own RequestIds.next request code, because extras do not make
            // PendingIntents distinct. With flags 0, a matching existing PendingIntent would
            // otherwise be returned with its old extras.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item5 = this.playlist.getItem(itemId);
                    // Only downloadable items that are not live streams qualify, and group 12 uses
                    // the same test.
                    if (item5 != null && item5.isDownloadable() && !item5.type.isLive()) {
                        final int requestId = RequestIds.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item5.title;
                        final Intent playIntent = new Intent("com.miritix.arielsheney.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.miritix.arielsheney.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.miritix.arielsheney.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.miritix.arielsheney.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.miritix.arielsheney.extra.PLAYLIST_MANAGER_PREFIX", Audio544639_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.miritix.arielsheney.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio544639_PlaylistManager.createLoadIntent(this, "Audio544639_playlist.json");
                        playIntent.putExtra("com.miritix.arielsheney.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound it is called directly. Otherwise an
                            // intent starts the service with the same address, the autoplay flag
                            // and the PLAY PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item5.uri, false, true, service);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.miritix.arielsheney.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.miritix.arielsheney.extra.FROM_URI", item5.uri);
                                downloadIntent.putExtra("com.miritix.arielsheney.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.miritix.arielsheney.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, through the bound service or a DOWNLOAD intent with autoplay off.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                        if (this.audioCacheService == null) {
                            final Intent intent4 = new Intent("com.miritix.arielsheney.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.miritix.arielsheney.extra.FROM_URI", item2.uri);
                            intent4.putExtra("com.miritix.arielsheney.extra.AUTOPLAY", false);
                            this.startService(intent4);
                        }
                        else {
                            this.audioCacheService.startDownload(item2.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service, because this group has no intent to fall
                // back on.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item3 = this.playlist.getItem(itemId);
                    if (item3 != null) {
                        this.audioCacheService.cancelDownload(item3.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track.
            case 14:
            case 15: {
                this.playTrack(itemId);
                break;
            }
            case 16: {
                // Pause and stop apply only when the service plays this track list and the index
                // is its current track.
                if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.trackIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.trackIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean b = false;
                    // audioId 0 is set for the item's uri whenever the cache service is bound. A
                    // rewind to 0 happens only when the service is on this track list.
                    if (this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setAudioId(this.playlist.getItemUri(itemId), 0);
                        }
                        b = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setAudioId(this.playlist.getItemUri(itemId), 0);
                        b = true;
                    }
                    if (b) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached download, through the bound service or a DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item4 = this.playlist.getItem(itemId);
                    if (item4 != null) {
                        if (this.audioCacheService == null) {
                            final Intent intent = new Intent("com.miritix.arielsheney.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.miritix.arielsheney.extra.FROM_URI", item4.uri);
                            this.startService(intent);
                        }
                        else {
                            this.audioCacheService.deleteDownload(item4.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] array) {
        // The request code is the menu group that setRingtoneWithPermission passed in, so 3 maps
        // back to ringtone type 4. Android delivers an empty result array when the request is
        // interrupted, which is why the length is checked before reading the first entry.
        switch (requestCode) {
            case 1: {
                if (array.length > 0 && array[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (array.length > 0 && array[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (array.length > 0 && array[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, array);
                break;
            }
        }
        // The pending pair is cleared after every result, whether granted or refused, and for
        // unrelated request codes too.
        this.pendingPermissionType = -1;
        this.pendingItemId = -1;
    }

    /**
     * The checks run in order: storage mounted, list present, valid item, not a live stream, and
     * for the ringtone type a device with telephony. Each failure shows a toast, naming the sound
     * type where the message takes one. Only when all checks pass is SetRingtoneService started
     * with the item, the list's folder and the type.
     */
    private void setRingtone(final int itemIndex, final int n) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] {
                this.getRingtoneTypeName(n)
            }), Toast.LENGTH_LONG).show();
        }
        else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            AudioItem item = null;
            if (this.playlist.isValidIndex(itemIndex)) {
                item = this.playlist.getItem(itemIndex);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else if (item.type.isLive()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] {
                    this.getRingtoneTypeName(n)
                }), Toast.LENGTH_LONG).show();
            }
            else if (!this.hasTelephony() && n == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.miritix.arielsheney.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.miritix.arielsheney.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.miritix.arielsheney.SetRingtoneService.RINGTONE_TYPE", n);
                this.startService(intent);
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        Audio544639 activity;

        /**
         * Runs on a worker thread over the whole list and returns true if it changed any cache
         * entry. With a service connected it also stops entries marked playing or streaming that
         * are not the service's current track. It also starts queued downloads when downloading is
         * allowed and copies the service's state onto the current track's entry.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean isSynced = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // A cached or DOWNLOADED entry counts as downloaded only when isConnected reports
                // true and its file exists. Otherwise a cached entry is marked not downloaded and
                // a DOWNLOADED one goes back to READY.
                boolean canUseCache = NetworkState.isConnected();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.hasSameId(this.activity.audioService.getPlaylist());
                    // For another list the empty item stands in, and both later uses of isSameAs
                    // are also guarded by isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem trackItem = this.activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uriStr = trackItem.uri;
                            boolean isSameAs = trackItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uriStr)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uriStr);
                                if (cacheItem.cached) {
                                    if (!(canUseCache && this.activity.isCachedFileExisting(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uriStr, false);
                                        isSynced = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseCache && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uriStr, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setState(uriStr, CacheItem.CacheState.READY);
                                    }
                                    isSynced = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLive()) {
                                        this.activity.audioCacheService.startDownload(trackItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isSameAs)) {
                                    this.activity.audioCacheService.setState(uriStr, CacheItem.CacheState.STOPPED);
                                    isSynced = true;
                                }
                            }
                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. In any other service state the entry
                            // is left as it is.
                            if (isCurrentPlaylist && isSameAs) {
                                CacheItem.CacheState newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setState(uriStr, newStatus);
                                isSynced = true;
                            }
                        }
                    }
                }
                else {
                    // Without the playback service only the file checks run, so no states are
                    // stopped and no downloads are started.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem trackItem = this.activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uriStr = trackItem.uri;
                            if (this.activity.audioCacheService.hasItem(uriStr)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uriStr);
                                if (cacheItem.cached) {
                                    if (canUseCache && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uriStr, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseCache && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uriStr, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setState(uriStr, CacheItem.CacheState.READY);
                                    }
                                }
                                isSynced = true;
                            }
                        }
                    }
                }
            }
            return isSynced;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the result reports a change and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object paramObject) {
            Boolean res = (Boolean) paramObject;
            if (!isCancelled() && res && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives playlist manager results. A load or an expansion replaces the screen's list,
     * reapplies the stored modes, syncs the list into the service, and refreshes the adapter and
     * icons.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.miritix.arielsheney.Audio544639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced. It is true when a service is
                // connected and either has no list or has the same playlist id as the list being
                // replaced, so the newly loaded list takes its place only in that case.
                boolean b = true;
                if (Audio544639.this.audioService == null || (Audio544639.this.audioService.getPlaylist() != null && !Audio544639.this.audioService.getPlaylist().hasSameId(Audio544639.this.playlist))) {
                    b = false;
                }
                // The modes are read before the list is replaced, so the stored preferences
                // override whatever the loaded file holds.
                final Playlist.RepeatMode repeatMode = Audio544639.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio544639.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio544639_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio544639.this.playlist = loadedPlaylist;
                    Audio544639.this.playlist.repeatMode = repeatMode;
                    Audio544639.this.playlist.shuffleMode = shuffleMode;
                    Audio544639.this.syncServicePlaylist(Audio544639.this.playlist);
                    Audio544639.this.refreshPlaylistAdapter();
                    Audio544639.this.updateModeIcons();
                    // The loaded list is written back at once with the modes just applied.
                    Audio544639.this.savePlaylist();
                    // When the condition held before replacement, the new list replaces the
                    // service's list outright, even if syncServicePlaylist already handed it over.
                    if (b) {
                        Audio544639.this.audioService.setPlaylist(Audio544639.this.playlist);
                        Audio544639.this.audioService.trackIndex = 0;
                    }
                    // The controls are refreshed after a load. The expand branch below leaves them
                    // to the next service event or lifecycle call.
                    Audio544639.this.updateSeekBarState();
                    if (Audio544639.this.audioService != null && Audio544639.this.isPlayingCurrentPlaylist() && Audio544639.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio544639.this.startBlink();
                    }
                }
            }
            else if ("com.miritix.arielsheney.Audio544639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                Audio544639.this.expandPlaylist();
            }
            else if ("com.miritix.arielsheney.Audio544639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same test as for a load, again computed before the list is replaced.
                boolean b2 = true;
                if (Audio544639.this.audioService == null || (Audio544639.this.audioService.getPlaylist() != null && !Audio544639.this.audioService.getPlaylist().hasSameId(Audio544639.this.playlist))) {
                    b2 = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audio544639.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio544639.this.getShuffleMode();
                final Playlist loadedPlaylist2 = Audio544639_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist2 != null) {
                    Audio544639.this.playlist = loadedPlaylist2;
                    Audio544639.this.playlist.repeatMode = repeatMode2;
                    Audio544639.this.playlist.shuffleMode = shuffleMode2;
                    Audio544639.this.syncServicePlaylist(Audio544639.this.playlist);
                    Audio544639.this.refreshPlaylistAdapter();
                    Audio544639.this.updateModeIcons();
                    if (b2) {
                        Audio544639.this.audioService.setPlaylist(Audio544639.this.playlist);
                        Audio544639.this.audioService.trackIndex = 0;
                    }
                }
                // The animation stops even if no list came back.
                Audio544639.this.stopRefreshAnimation();
            }
            else if (!"com.miritix.arielsheney.Audio544639.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.miritix.arielsheney.Audio544639.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the animation. valueOf throws for a status
                // name that PlaylistStatus does not define.
                final String stringExtra = intent.getStringExtra("com.miritix.arielsheney.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING:
                            Audio544639.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcasts about a playlist with another id are dropped, so playback started from another
     * list does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio544639.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.miritix.arielsheney.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.miritix.arielsheney.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets the position
                    // to the start before playback begins.
                    case Preparing: {
                        if (Audio544639.this.audioService != null) {
                            Audio544639.this.setTrackTitle(Audio544639.this.audioService.getNowPlayingText());
                        }
                        Audio544639.this.updatePlayPauseButtons(true);
                        Audio544639.this.resetBlink();
                        if (Audio544639.this.seekBar != null) {
                            Audio544639.this.seekBar.setProgress(0);
                        }
                        Audio544639.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the controls and blanks the title unless it already reads
                    // no_track.
                    case Stopped: {
                        Audio544639.this.resetProgress();
                        Audio544639.this.updatePlayPauseButtons(false);
                        Audio544639.this.resetBlink();
                        if (Audio544639.this.statusText != null && !Audio544639.this.statusText.equals(Audio544639.this.getString(R.string.no_track))) {
                            Audio544639.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs the full refresh, which sets the duration and restarts the
                    // progress loop.
                    case Playing: {
                        Audio544639.this.updateSeekBarState();
                        Audio544639.this.updatePlayPauseButtons(true);
                        Audio544639.this.resetBlink();
                        break;
                    }
                    case Paused: {
                        Audio544639.this.updatePlayPauseButtons(false);
                        Audio544639.this.startBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The rows are redrawn after every state broadcast.
                final RecyclerView.Adapter adapter = Audio544639.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.miritix.arielsheney.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio544639.this.seekBar != null) {
                    // A missing position extra reads as 0.
                    final int intExtra = intent.getIntExtra("com.miritix.arielsheney.extra.SEEK_POSITION", 0);
                    Audio544639.this.seekBar.setProgress(intExtra);
                    Audio544639.this.setCurrentTimeText(TimeFormat.format(intExtra));
                }
            }
            else if ("com.miritix.arielsheney.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s;
                // Empty text shows no_track. While the service is stopped, other text blanks the
                // title instead unless it already reads no_track, which matches the Stopped case
                // above.
                if ((s = intent.getStringExtra("com.miritix.arielsheney.extra.NOW_PLAYING_TEXT")) == null || s.length() == 0) {
                    s = Audio544639.this.getString(R.string.no_track);
                }
                else if (Audio544639.this.audioService != null && Audio544639.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio544639.this.statusText != null && !Audio544639.this.statusText.equals(Audio544639.this.getString(R.string.no_track))) {
                    s = "";
                }
                Audio544639.this.setTrackTitle(s);
            }
            else if (!"com.miritix.arielsheney.broadcast.TRACK_CHANGED".equals(action)
                    && "com.miritix.arielsheney.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, while TRACK_CHANGED changes nothing here.
                final String stringExtra = intent.getStringExtra("com.miritix.arielsheney.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Audio544639.this.setTrackTitle(stringExtra);
                }
            }
        }
    }
}
