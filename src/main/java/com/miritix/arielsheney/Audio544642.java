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

import com.miritix.arielsheney.AudioService.PlaybackState;
import com.miritix.arielsheney.CacheItem.CacheState;
import com.miritix.arielsheney.Playlist.AdvanceReason;
import com.miritix.arielsheney.Playlist.RepeatMode;
import com.miritix.arielsheney.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the adapter's item click and context
 * menu listener, which is why refreshList passes this activity to the AudioListAdapter constructor
 * three times.
 */
public class Audio544642
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 marks the app label id as not read yet; onCreate fills it from AppInfo.getDefaultId, and
     * both share paths pass it to AppInfo.getText for the fallback message.
     */
    int appLabelResId = -1;
    /**
     * Set by onToolbarSwatchReady when a real background color arrives and painted onto the
     * music_controls layout.
     */
    private int toolbarColor;
    // We need to know what request code we're currently processing for the set dialog
    private int pendingRequestCode = -1;
    /**
     * Playlist position waiting in the set-sound flow, -1 when none. It is always written and
     * cleared together with pendingRequestCode, so the pair either names a request or is -1 and
     * -1.
     */
    private int pendingPermissionIndex = -1;
    // Player type to be used
    private PlayerType playerType = PlayerType.STREAM;
    // Layout elements
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Found lazily by setTrackTitle. onStop and playTrackAt set it to null, and refreshPlayerState
     * treats a null here as a reason to overwrite the title with the service's now playing text.
     */
    private TextView titleView;
    /**
     * One Toast is created on first use and then reused by showToast, so repeated shuffle or
     * repeat taps change the text of a single toast.
     */
    private Toast toast = null;
    // Text color to use for enabled button/menu items
    private int activeColor = -536870913;
    // Text color to use for disabled button/menu items
    private int inactiveColor = -536870913;
    // Context menu and share options
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate both the entries that populateTrackContextMenu adds and the matching cases
     * in onContextItemSelected; shareMenuEnabled separately decides whether the toolbar share
     * action is kept in onCreateOptionsMenu.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    // Audio service connections
    private AudioService audioService;
    /**
     * Set when the connection reports the service. onStart binds only when this and serviceBinding
     * are both false, and onStop unbinds when either is true, so a bind still in flight is also
     * undone.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call made by onStart or playTrackAt that may not have connected yet;
     * onStop resets it.
     */
    private boolean serviceBinding = false;
    /**
     * Connection callbacks for AudioService; the binding itself is started in onStart and, after a
     * lost connection, in playTrackAt.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Cast the IBinder and get the service instance
            // The checks below still allow audioService to be null after this.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            // We may need to update the UI here
            refreshPlayerState();
            // A service that is already paused on this playlist gets the blinking time here, the
            // same effect the Paused case of the state broadcast has.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                    }
                }
            }
            // Service may have an active playlist; if so use it. Otherwise, pass ours to the
            // service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by this one, with trackIndex
                // reset and auto start turned off, so connecting does not start playback by
                // itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // With a matching id the activity takes over the service's own instance, so
                    // both share one current index and state, and the adapter is pointed at it. A
                    // service playlist with a different id is left alone.
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // autoPlayTrack comes from the AutoPlayTrack intent extra read in onCreate and is
                // -1 when absent. It takes priority over pendingAutoPlay, and both are cleared so
                // refreshList does not start the same playback again.
                if (autoPlayTrack >= 0) {
                    // If indicated, play track given by activity extra
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    // Override any pending value
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // If indicated, play track at first position
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // The icons are redrawn after the connection using the current mode getters, which
            // read the stored preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; the audioService reference itself stays set until a new
            // connection or onDestroy replaces it.
            serviceBound = false;
        }
    };
    // Track info display
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * True when Playlist.isExpandable accepts the track resource arrays. It decides whether the
     * playlist goes through the manager's load, expand and save paths, and it is saved as
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once the playlist and service both exist. onServiceConnected
     * or refreshList consumes it, whichever first sees a service.
     */
    private boolean pendingAutoPlay;
    /**
     * Track position requested by the launching intent, -1 for none.
     */
    private int autoPlayTrack = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;
    // Saved current status text
    private String statusText;
    // Special broadcast receivers and broadcast manager instance
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created and registered in onStart, unregistered and set to null in onStop; the null check in
     * onStart avoids registering a second copy.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The receivers register with this LocalBroadcastManager, so they see only broadcasts that
     * this process sends through the same manager.
     */
    private LocalBroadcastManager broadcastManager;
    // Various display elements
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view shows the progress. It is null before the menu is built
     * or when needRefresh removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a startRefreshAnimation call made before refreshItem existed; onCreateOptionsMenu
     * replays it, and it is kept across recreation as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is found expandable.
     */
    private boolean needRefresh;
    /**
     * The playlist shown here. It can be swapped for the service's instance in onServiceConnected
     * or for the manager's result in the receiver, so handlers read the field again instead of
     * keeping a copy.
     */
    private Playlist playlist;
    // Cache service support
    private AudioCacheService cacheService;
    /**
     * Set when cacheConnection reports the service and cleared on disconnect.
     */
    private boolean cacheBound;
    private CacheSession cacheSession;
    /**
     * Current cache sync task; onStop cancels it with interruption and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Connection callbacks for AudioCacheService; on connect the service is asked to open
     * audio_cache.dat and then to merge Audio544642_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            cacheService.openCache("audio_cache.dat");
            cacheService.mergeCache("Audio544642_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost connection drops the cache session along with the bound flag.
            cacheSession = null;
        }
    };
    // Used to keep track of state for track info dialog
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. They live in fields and in the saved instance state, so
     * onPrepareDialog can rebuild dialog 2 after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is shown. It is saved as
     * GettingTrackInfo, so onPrepareDialog for dialog 3 can find it after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task. Cancelling the progress dialog and onDestroy both cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last live-stream path whose info page could not be read; isNewBadHtml checks it so that path
     * is not fetched again. volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBadHtml;
    // Toggles the current time display while paused
    private StatusBlinker statusBlinker = new StatusBlinker(new Runnable() {

        // timeVisible starts false, so the first tick hides the time, the second shows it, and
        // so on.
        @Override
        public void run() {
            // With no time view the tick does nothing, and timeVisible is not flipped either.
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
     * Shared phase of the blink. resetBlink does not reset it, so a later start continues from the
     * phase where blinking stopped.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it, such
     * as the dialog changes, run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    // Keeps the seek bar and current time in step with playback
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // The updater reschedules itself every 1000 ms only while the service reports playing,
            // so a pause or stop ends the loop until refreshPlayerState starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known, so the label falls
                    // back to 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar runs the next update on the UI thread one second
                        // later.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Converts a type constant to a readable form. Type should be one of the RingtoneManager
    // types for ringtone, notification or alarm.
    private String getSoundTypeLabel(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Any other type throws IllegalArgumentException, so callers may pass only the
                // ringtone, notification or alarm constant that setAsSound receives.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringId);
    }

    private void setCurrentTime(String currentTime) {
        // Both time setters look the view up on first use and quietly do nothing when the current
        // layout has no such view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String status) {
        // statusText is recorded before the view is touched, so the title is still saved in
        // onSaveInstanceState and compared against no_track even when the view is missing.
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type strings returned through the AndromoActivity analytics hooks.
        return getString(R.string.Audio544642_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Required for parent reachability
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key and this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        // We get called when the toolbar color is known
        if (background != -1) {
            // -1 means no background color, so the controls keep their layout background while the
            // text color below is still applied.
            toolbarColor = background;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The text color is passed through unchanged; a -1 there makes applyThemeColors read the
        // color from the toolbar theme instead.
        applyThemeColors(text);
    }

    // Apply the appropriate theme colors to the player controls.
    // The argument is the toolbar foreground color, or -1 to take it from the toolbar theme.
    private void applyThemeColors(int foreground) {
        // Get the appropriate active and inactive colors
        if (foreground == -1) {
            // A toolbar theme id of 0 means the attribute is missing, in which case activeColor
            // keeps its previous value.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = foreground;
        }
        // inactiveColor starts equal to activeColor and is replaced by the theme's secondary text
        // color only when a toolbar theme exists; getSecondaryTextColor also receives activeColor.
        inactiveColor = activeColor;
        // Set those colors on the active and inactive elements
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        // Play, pause, previous, next, the title and both time labels take the active color;
        // shuffle and repeat start in the inactive color and are recolored later by
        // updateShuffleIcon and updateRepeatIcon.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView timeCurrText = (TextView) findViewById(R.id.time_current);
        if (timeCurrText != null) {
            timeCurrText.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotText = (TextView) findViewById(R.id.time_total);
        if (timeTotText != null) {
            timeTotText.setTextColor(activeColor);
        }
    }

    private static boolean isStorageMounted() {
        // True only for the MEDIA_MOUNTED state; read-only or removed storage counts as not
        // mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Storage permission step of setting a sound. pendingRequest 1, 2 or 3 picks ringtone,
     * notification or alarm, and position picks the track. The pair is stored first because
     * the rationale dialog and onRequestPermissionsResult finish the request later. If the
     * permission is already held, the sound is set at once and the pair cleared.
     */
    private void requestStoragePermissionForSet(int pendingRequest, int position) {
        pendingRequestCode = pendingRequest;
        pendingPermissionIndex = position;
        // Below API level 23 a permission declared in the manifest checks as granted, so the sound
        // is set at once on those devices.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees the explanation,
                // try again to request the permission.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.
                        OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code, 1 to 3, doubles as the permission request code,
                                // so onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audio544642.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            // Cancel, and any other button, drops the pending pair so a later
                            // result does not act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.
                        OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Backing out of the dialog drops the pair the same way as the cancel
                        // button.
                        pendingRequestCode = -1;
                        pendingPermissionIndex = -1;
                    }

                };
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener,
                        cancelListener);
            } else {
                // No explanation needed, so the system request goes out directly with the same 1
                // to 3 code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequest);
            }
        } else {
            // Permission was granted; proceed with set operation
            switch (pendingRequest) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // A code other than 1, 2 or 3 sets nothing, yet the pair is still cleared.
            pendingRequestCode = -1;
            pendingPermissionIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // From API level 23 writing system settings needs a grant that the user switches on in a
        // settings page; earlier levels report it as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE
        // rules it out, as on a device without a phone radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettingsAndSet(int pendingRequest, int position) {
        // The pair is stored before the dialog because the answer comes back much later through
        // onActivityResult, which re-enters requestStoragePermissionForSet with these values.
        pendingRequestCode = pendingRequest;
        pendingPermissionIndex = position;
        // Show an explanation to the user; after the user sees the explanation, start the
        // write settings page.
        DialogInterface.OnClickListener dialogListener = new DialogInterface.
                OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app rather than
                        // the general list.
                        intent.setData(Uri.parse("package:com.miritix.arielsheney"));
                        // Must match the 50 checked in onActivityResult.
                        final int WRITE_SETTINGS_REQUEST_CODE = 50;
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.
                OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionIndex = -1;
            }

        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener,
                cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; a back
        // press or outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Starts the service that sets the audio file as a system sound (ringtone,
    // notification sound or alarm sound).
    private void setAsSound(int position, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid position, not a live
        // stream, telephony for ringtones. The first failure shows a toast and no service is
        // started.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Check for live streams
                    if (item.type.isLive()) {
                        Toast
                                .makeText(Audio544642.this, getString(R.string.
                                                unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)),
                                        Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone can't be set without telephony
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio544642.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type as extras; its outcome arrives at SetRingtoneReceiver
                    // as RINGTONE_SET or ERROR.
                    Intent setRingtoneIntent =
                            new Intent(Audio544642.this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.miritix.arielsheney.SetRingtoneService.AUDIO_ITEM", item);
                    // Playlist folders designate asset subdirectories.
                    setRingtoneIntent
                            .putExtra("com.miritix.arielsheney.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent
                            .putExtra("com.miritix.arielsheney.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(Audio544642.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(Audio544642.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(Audio544642.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions; both are accepted without any
     * UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.arielsheney.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.miritix.arielsheney.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the player controls and the list while this playlist is
     * the one playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts while another playlist is playing
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.miritix.arielsheney.broadcast.STATE_CHANGED".equals(action)) {
                // Extract the extras we need
                String stateString = intent.getStringExtra("com.miritix.arielsheney.extra.STATE");
                // valueOf throws if the STATE extra is missing or is not an exact PlaybackState
                // constant name, so the sender must use the constant's name.
                switch (PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the position to zero before any progress arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing goes through refreshPlayerState to read the duration and
                        // position, which also starts the one-second updater.
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    case Paused: {
                        // The time starts blinking. resetBlink stops it again on Preparing,
                        // Playing or Stopped.
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The title is blanked only when it shows a track; a null title or the
                        // no_track text is kept.
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                            // Nothing to do
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        // Nothing to do
                        break;
                    }
                }
                // Recycler view may need to update icons; simplest way is to refresh
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.miritix.arielsheney.broadcast.POSITION_CHANGED".equals(action)) {
                // Make sure seek bar exists
                if (seekBar != null) {
                    // POSITION_CHANGED carries the position in SEEK_POSITION, defaulting to 0;
                    // nothing happens while the seek bar field is null.
                    int pos = intent.getIntExtra("com.miritix.arielsheney.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.miritix.arielsheney.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.miritix.arielsheney.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, a title that shows a
                // track is blanked instead, matching the Stopped case above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == PlaybackState.Stopped) {
                            if (statusText == null ||
                                    statusText.equals(getString(R.string.no_track))) {
                                // Nothing to do
                            } else {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.miritix.arielsheney.broadcast.ERROR".equals(action)) {
                // Extract the extras we need
                String errorMessage =
                        intent.getStringExtra("com.miritix.arielsheney.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            } else if ("com.miritix.arielsheney.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing for now
            }
        }

    }

    // Handles broadcasts sent by the cache service.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Do nothing for now.
        }
    }

    // Broadcast receiver for handling all messages from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Registered in onStart for the five manager actions handled below; unregistered in
            // onStop.
            if ("com.miritix.arielsheney.Audio544642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True if the service has no playlist or is using this one
                boolean shouldAdoptPlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().hasSameId(playlist));
                // Keep the current repeat and shuffle modes
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over its result through its static getCurrentPlaylist. A null result
                // leaves this screen as it was.
                Playlist adoptedPlaylist = Audio544642_PlaylistManager.getCurrentPlaylist();
                if (adoptedPlaylist != null) {
                    // The modes read above from preferences overwrite those the adopted copy came
                    // with, so the user's current choices win.
                    playlist = adoptedPlaylist;
                    // Put back the stored repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // adoptServicePlaylist runs before the list refresh so that a now playing
                    // track found in the service is already selected when the rows are drawn.
                    adoptServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted playlist with its restored modes is saved back through the
                    // manager.
                    savePlaylist();
                    // shouldAdoptPlaylist was computed before the playlist field changed, so it
                    // compares the service's playlist with the previous one.
                    if (shouldAdoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    // Refresh player state, since it doesn't get a broadcast
                    refreshPlayerState();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == PlaybackState.Paused) {
                                if (statusBlinker != null) {
                                    statusBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.miritix.arielsheney.Audio544642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If we've got a failed load, initiate a playlist expand.
                expandPlaylist();
            } else if ("com.miritix.arielsheney.Audio544642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // True if the service has no playlist or is using this one
                boolean shouldAdoptPlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().hasSameId(playlist));
                // Keep the current repeat and shuffle modes
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist adoptedPlaylist = Audio544642_PlaylistManager.getCurrentPlaylist();
                if (adoptedPlaylist != null) {
                    playlist = adoptedPlaylist;
                    // Put back the stored repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePlaylist(playlist);
                    // Update adapter
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (shouldAdoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Clean up
                stopRefreshAnimation();
            } else if ("com.miritix.arielsheney.Audio544642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.miritix.arielsheney.Audio544642.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name; only ERROR_EXPANDING ends the refresh
                // progress, and other statuses change nothing here.
                String statusName =
                        intent.getStringExtra("com.miritix.arielsheney.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the name matches no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    // Handles asynchronous syncing of the cache
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since both doInBackground and onPostExecute read through it.
         */
        Audio544642 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needsSync = false;
            // Without a playlist or a connected cache service the task reports no change.
            if (currentPlaylist != null && activity.cacheService != null) {
                // Network state is sampled once per run, so a change during the walk is seen by
                // the next run.
                boolean networkOk = NetworkState.isConnected();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // If we have an active audio service ...
                if (activity.audioService != null) {
                    // ... this boolean is true if playlist is active
                    boolean isActivePlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, AudioItem.empty() is used as
                    // the active item for the isSameAs comparisons below.
                    AudioItem activeItem =
                            isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked before every item, so cancel(true) from onStop ends
                    // the walk early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaPath = item.uri;
                            boolean isNowPlayingItem = item.isSameAs(activeItem);
                            // If cache item exists ...
                            if (activity.cacheService.hasItem(mediaPath)) {
                                // Check whether the cached file is still there
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(mediaPath);
                                if (cacheItem.cached) {
                                    // A cached entry loses its downloaded flag when the file is
                                    // gone or the network is down. Example: network off with the
                                    // file present still calls setDownloaded(path, false).
                                    if (!(networkOk && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(mediaPath, false);
                                        needsSync = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (networkOk && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(mediaPath, true);
                                    } else {
                                        activity.cacheService
                                                .setState(mediaPath, CacheState.READY);
                                    }
                                    needsSync = true;
                                }
                                CacheState mediaState = cacheItem.state;
                                // If download wasn't already launched, do it now
                                if (downloadAllowed && mediaState == CacheState.QUEUED) {
                                    // Live streams can't be downloaded
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((mediaState == CacheState.PLAYING
                                        || mediaState == CacheState.STREAMING)
                                        && (!isActivePlaylist || !isNowPlayingItem)) {
                                    // An item that isn't the active one shouldn't be
                                    // "playing" or "streaming" any more
                                    activity.cacheService.setState(mediaPath, CacheState.STOPPED);
                                    needsSync = true;
                                }
                            }
                            // Update status of active item
                            if (isActivePlaylist && isNowPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(mediaPath,
                                                CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(mediaPath, CacheState.PLAYING);
                                    }
                                    needsSync = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(mediaPath, CacheState.PAUSED);
                                    needsSync = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service no track is active, so only the file checks run, and
                    // continue skips entries that need no change before needsSync is set.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaPath = item.uri;
                            // If cache item exists ...
                            if (activity.cacheService.hasItem(mediaPath)) {
                                // Check whether the cached file is still there
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(mediaPath);
                                if (cacheItem.cached) {
                                    if (networkOk && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(mediaPath, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkOk && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(mediaPath, true);
                                    } else {
                                        activity.cacheService
                                                .setState(mediaPath, CacheState.READY);
                                    }
                                }
                                needsSync = true;
                            }
                        }
                    }
                }
            }
            // Returned as a boxed Boolean to fit the raw AsyncTask signature; onPostExecute casts
            // it back.
            return needsSync;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsSync = (Boolean) result;
            // A cancelled task, a false result or a missing list skips the redraw.
            if (!isCancelled() && needsSync && activity.recycler != null) {
                // Refresh adapter
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings page opened by requestWriteSettingsAndSet. If the grant
        // now holds, the stored pair moves on to the storage permission step; otherwise the pair
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermissionForSet(pendingRequestCode, pendingPermissionIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionIndex = -1;
            }
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Call superclass
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    // Start playback
                    if (audioService != null) {
                        // Play hands the service this playlist on every tap and sends the
                        // playlist's current index as TRACK_INDEX, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        Intent playIntent = new Intent(
                                audioService.getPlayAction(), null, Audio544642.this,
                                audioService.getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.miritix.arielsheney.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.miritix.arielsheney.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        // Make sure this message is delivered to the service that's playing
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null,
                                Audio544642.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        // Make sure this message is delivered to the service that's playing
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null,
                                Audio544642.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    // With this playlist active the service moves to the previous track; otherwise
                    // only the local current index moves and the list redraws, so the next play
                    // starts from there.
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent =
                                new Intent(
                                        audioService.getPreviousAction(), null,
                                        Audio544642.this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        // We need to update the playlist
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter =
                                    recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio544642.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent =
                                new Intent(
                                        audioService.getNextAction(), null,
                                        Audio544642.this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        // We need to update the playlist
                        if (playlist != null) {
                            playlist.next(AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter =
                                    recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio544642.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between the two modes; any value other than SEQUENTIAL switches to
                    // SEQUENTIAL.
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Get the current repeat mode
                    RepeatMode repeatMode = getRepeatMode();
                    // Cycle to next repeat mode
                    switch (repeatMode) {
                        // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its
                        // toast.
                        case OFF: {
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before onStart, which uses it to register the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio544642_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its root view's own id, which
            // onToolbarSwatchReady later finds as music_controls.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                // Hide view
                musicControls.setVisibility(View.GONE);
            }
        }
        // Set up the player buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Configure the list
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not change its own size, so it can
        // skip some layout passes.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // -1 means the app label's string id hasn't been read yet.
        if (appLabelResId == -1) {
            appLabelResId = AppInfo.getDefaultId(this);
        }
        // Restore saved state, if we have it
        boolean restored = false;
        // Reads back what onSaveInstanceState wrote; restored becomes true if the track info
        // dialog was showing or a lookup was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restored |= showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            restored |= pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // See whether we're supposed to be doing anything
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;
        // When the manager is not already loading, this screen starts the work itself; otherwise
        // it only recomputes flags and resumes the refresh progress.
        if (!Audio544642_PlaylistManager.isLoading(this)) {
            // PlaylistManager isn't working on the playlist, so we either load or expand
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio544642_track_types, R.array.Audio544642_track_files);
            if (playlistExpandable) {
                // needRefresh keeps the refresh menu item. The max age is one day.
                needRefresh = true;
                // Accept a playlist of any age if we restored the track info state
                loadPlaylist((showingTrackInfo || (restored)) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Build the playlist from resources
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same playlistKey that expandPlaylist uses, so both ways of building produce
                // a playlist under one key.
                builder.playlistKey = "Audio544642/playlist_1";
                Playlist.Builder tracks = builder
                        .withTracks(this,
                                R.array.Audio544642_track_files, R.array.Audio544642_track_titles, R.array.Audio544642_track_descriptions, R.array.Audio544642_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The modes come from the stored preferences, with defaults when nothing is
                // stored.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // After a fresh start the flags are recomputed; after recreation the saved values are
            // kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio544642_track_types, R.array.Audio544642_track_files);
            }
            // An expansion already in progress resumes the refresh progress, which ends on
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
            if (Audio544642_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Tell activity to route volume changes to stream music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Handle basic theming
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Managed dialog ids: 2 is the track info dialog and 3 the progress dialog shown while
            // a lookup runs. Each is created once and refilled by onPrepareDialog.
            case 2:
                // The track info view is inflated manually
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Either way of closing clears showingTrackInfo, so the dialog is not
                        // shown again after recreation.
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes dialog 3, so
                        // the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater
                .inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon when enabled, or removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without needRefresh the item is gone and refreshItem stays null, so startRefreshAnimation
        // only records progressPending.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void populateTrackContextMenu(ContextMenu menu, int position) {
        // Make sure playlist is valid and item exists
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // A null item still gets the sound and share entries, but no track info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu
                        .add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // Ringtone is offered only on devices with telephony, matching the check in
                // setAsSound.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position set in populateTrackContextMenu. -1 goes to
        // super.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem itemToBeDescribed = playlist.getItem(position);
                        if (itemToBeDescribed != null) {
                            // pendingItem must be set before showDialog(3), since onPrepareDialog
                            // reads it to start the lookup.
                            pendingItem = itemToBeDescribed;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        // Without the write-settings grant the request goes through the settings
                        // page first; with it, the storage permission step follows at once.
                        if (canWriteSettings()) {
                            requestStoragePermissionForSet(1, position);
                        } else {
                            requestWriteSettingsAndSet(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSet(2, position);
                        } else {
                            requestWriteSettingsAndSet(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSet(3, position);
                        } else {
                            requestWriteSettingsAndSet(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // An item with neither title nor uri gives an empty description,
                                // which is replaced by the listening_to message with the app
                                // label.
                                String msg = describeItem(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            AppInfo.getText(this, appLabelResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // PendingIntents that differ only in extras match an existing one, so
                            // fresh request codes keep the play and load intents apart.
                            int requestCode = RequestIds.next();
                            Playlist activePlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent(
                                    "com.miritix.arielsheney.audio.action.PLAY", null,
                                    Audio544642.this, AudioService.class);
                            playIntent.putExtra("com.miritix.arielsheney.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.miritix.arielsheney.extra.PLAYER_TYPE", 0);
                            if (activePlaylist != null) {
                                playIntent.putExtra("com.miritix.arielsheney.extra.PLAYLIST_ID",
                                        activePlaylist.id);
                            }
                            playIntent.putExtra("com.miritix.arielsheney.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio544642_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.miritix.arielsheney.extra.TITLE",
                                        title);
                            }

                            // The load intent for this playlist file travels inside the play
                            // intent as a further PendingIntent.
                            Intent loadIntent =
                                    Audio544642_PlaylistManager
                                            .createLoadIntent(this, "Audio544642_playlist.json");
                            playIntent
                                    .putExtra("com.miritix.arielsheney.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent
                                    .getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With a connected cache service the download is requested
                                // directly; otherwise a DOWNLOAD intent with AUTOPLAY true and the
                                // play PendingIntent reaches the service through startService.
                                if (cacheService != null) {
                                    cacheService
                                            .download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    // Ask the cache service to download and then play
                                    Intent downloadIntent = new Intent(
                                            "com.miritix.arielsheney.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent
                                            .putExtra("com.miritix.arielsheney.extra.FROM_URI", audioItem.uri);
                                    downloadIntent
                                            .putExtra("com.miritix.arielsheney.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "com.miritix.arielsheney.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(Audio544642.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // Download without playing: a direct call when the cache service is
                            // connected, otherwise a DOWNLOAD intent with AUTOPLAY false.
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent(
                                        "com.miritix.arielsheney.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent
                                        .putExtra("com.miritix.arielsheney.extra.FROM_URI", audioItem.uri);
                                downloadIntent
                                        .putExtra("com.miritix.arielsheney.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the connected cache service; there is no intent
                    // path for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the track at that position.
                    playTrackAt(position);
                    break;
                case 16:
                    // Pause and stop act only when the position is the service's current track
                    // within this playlist.
                    if (audioService != null && playlist != null
                            && playlist.hasSameId(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null,
                                Audio544642.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.hasSameId(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null,
                                Audio544642.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // The active track is rewound in the service; in either branch the cache
                        // service, when present, gets setAudioId for the item's uri with 0, and
                        // the list redraws.
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService
                                        .setAudioId(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService
                                    .setAudioId(playlist.getItemUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter =
                                    recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Delete mirrors the download case: a direct call when connected,
                            // otherwise a DELETE intent with the item's uri.
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent(
                                        "com.miritix.arielsheney.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent
                                        .putExtra("com.miritix.arielsheney.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Any handled group consumes the event, even when its checks stopped it from acting.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stop the track info task, if any
        if (trackInfoTask != null) {
            // Cancelling with interruption ends a running lookup; clearing audioService afterwards
            // keeps later callbacks, which check for null, from using the service.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean completed = false;
        switch (item.getItemId()) {
            case R.id.stop:
                // Make sure this message is delivered to the service that's playing
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio544642.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                completed = true;
                break;
            case R.id.goto_current_track:
                // Only shows the no_current_track toast; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                completed = true;
                break;
            case R.id.share: {
                // Preassemble the string for sharing
                String msg = "";
                // Example: a prepared service playing "Song" from a remote item gives listening_to
                // for "Song", then a space and the item's uri.
                if (audioService != null && audioService.isPrepared()) {
                    // If service is active, use current track info
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (msg.length() > 0) {
                                msg += " ";
                            }
                            msg += currentItem.uri;
                        }
                    }
                } else {
                    // When the service is not prepared, the playlist's current item is described
                    // instead; an index of -1 means there is none.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        msg = describeItem(playlist.getCurrentItem());
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppInfo.getText(this, appLabelResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                completed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // Menu choices pass a null message, so no toast appears. The shuffle choices leave
                // completed false, so the superclass also receives them.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat choices need a playlist; without one the item goes to the superclass
                // unchanged.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    completed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    completed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    completed = true;
                }
                break;
            }
            case R.id.refresh: {
                // Save scroll position
                saveScrollPosition();
                expandPlaylist();
                completed = true;
                break;
            }
            default: {
                break;
            }
        }
        return completed ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes the list scroll position, playback state and current index on every pause.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo fields each time it is shown, including after
        // recreation.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleView != null) {
                    // Restore saved text
                    trackInfoTitleView
                            .setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Restore or hide all fields
                // Artist
                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, rule and text together or hides all
                // three; an empty string counts as missing.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Album
                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                // Year
                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                // Shoutcast data
                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                // Description
                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore scroll position
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout has measured the new
                            // text.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem; with no item it removes itself through a
            // posted runnable.
            final AudioItem itemToBeDescribed = pendingItem;
            if (itemToBeDescribed != null) {
                // Live streams use ShoutcastInfoTask unless the path already failed, in which case
                // empty info is shown at once.
                if (itemToBeDescribed.type.isLive()) {
                    if (isNewBadHtml(itemToBeDescribed.uri)) {
                        // Save internal state.
                        pendingItem = itemToBeDescribed;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.OnTrackInfoReceivedListener() {

                            @Override
                            public void onBadHtml(String path) {
                                // Remembering the path lets the next request for the same stream
                                // skip the fetch.
                                Audio544642.this.lastBadHtml = path;
                                showTrackInfo(itemToBeDescribed, ShoutcastInfo.empty());
                            }

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onGotShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfo(itemToBeDescribed, info);
                            }

                        });
                        trackInfoTask = task;
                        task.execute(new String[]{itemToBeDescribed.uri});
                    } else {
                        // This path is already known to be bad
                        showTrackInfo(itemToBeDescribed, ShoutcastInfo.empty());
                    }
                } else {
                    // One result callback serves both the asset and the remote task.
                    TrackInfoTask.Listener trackInfoReceivedListener =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoReady(String title, String album, String artist, String year) {
                                    // Lookup state is cleared and the progress dialog removed
                                    // before dialog 2 is shown.
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                    // An empty title from the lookup falls back to the playlist title.
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : itemToBeDescribed.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    // Tracks that are not live streams have no Shoutcast section,
                                    // so it is emptied and hidden.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = itemToBeDescribed.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            };
                    pendingItem = itemToBeDescribed;
                    // Assets and remote files use different tasks
                    if (itemToBeDescribed.isLocalAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoReceivedListener);
                        trackInfoTask = task;
                        try {
                            String assetFileName = itemToBeDescribed.uri;
                            // Assets may be in a playlist subfolder
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetFileName = playlist.folder + "/" + assetFileName;
                            }
                            AssetFileDescriptor assetFd =
                                    getAssets().openFd(assetFileName);
                            task.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            // Asset doesn't exist!
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // Posted so the dialog is removed after onPrepareDialog has
                                // returned.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio544642.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(trackInfoReceivedListener);
                        trackInfoTask = task;
                        task.execute(new String[]{itemToBeDescribed.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry matching the current modes each time the menu is
                // prepared.
                int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // Any mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermissionForSet and pick the sound type; the
        // position is the pendingPermissionIndex stored there.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared after every result, granted or not, including codes passed
        // to the superclass.
        pendingRequestCode = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // See whether we need to refresh the playlist
        if (playlistExpandable) {
            AdLoader.reset();
            // EXPANDED triggers a new expansion and SAVED a load of a file up to a day old; other
            // statuses leave the list as it is.
            PlaylistStatus status = Audio544642_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Accept a saved playlist up to a day old
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Call the superclass to save all the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        // Keys must match those read back in onCreate; pendingItem is written only when non-null,
        // so a restore reads null otherwise.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Get scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Grab preferences values, if any
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the player service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent =
                    new Intent("com.miritix.arielsheney.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.miritix.arielsheney.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Register a receiver to observe broadcasts from the service
        if (audioReceiver == null) {
            IntentFilter audioFilter =
                    new IntentFilter("com.miritix.arielsheney.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.miritix.arielsheney.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.miritix.arielsheney.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.miritix.arielsheney.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.miritix.arielsheney.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate the receiver
            audioReceiver = new AudioServiceReceiver();
            // Register the receiver with broadcast manager
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        // Register a receiver for ringtone setting notifications
        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                    new IntentFilter("com.miritix.arielsheney.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.miritix.arielsheney.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate the receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            // Register the receiver with broadcast manager
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }
        // Register a receiver for playlist manager updates
        if (playlistReceiver == null) {
            IntentFilter managerFilter =
                    new IntentFilter(
                            "com.miritix.arielsheney.Audio544642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter
                    .addAction("com.miritix.arielsheney.Audio544642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter
                    .addAction("com.miritix.arielsheney.Audio544642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter
                    .addAction("com.miritix.arielsheney.Audio544642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter
                    .addAction("com.miritix.arielsheney.Audio544642.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate the receiver
            playlistReceiver = new PlaylistManagerReceiver();
            // Register the receiver with broadcast manager
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, managerFilter);
            }
        }
        // Controls are synced now and again in onServiceConnected once the service reference is
        // set.
        refreshPlayerState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio544642_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancel cache sync task, if any
        if (cacheTask != null) {
            // Cancelling with interruption lets the running walk stop at its next isCancelled
            // check.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from audio service, also while a bind has not connected yet or was disconnected
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unregister broadcast receivers, if any
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clear view references
        titleView = null;
        seekBar = null;
        // Ends the refresh progress and clears progressPending.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the content layout.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Starts the manager's expansion of the resource arrays into playlist_1. The result comes back
     * as PLAYLIST_EXPANDED or ERROR and is saved to Audio544642_playlist.json afterwards. The
     * empty playlist with the current modes is handed over through the manager's
     * setCurrentPlaylist before the service starts.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.miritix.arielsheney.Audio544642.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio544642_PlaylistManager.class);
        Playlist.Builder builder = new Playlist
                .Builder(this);
        builder.playlistKey = "Audio544642/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode =
                getShuffleMode();
        builder.repeatMode =
                getRepeatMode();
        builder.ownerName = getClass().getName();
        // The playlist starts without tracks; the manager fills it from the resource ids put in
        // the intent below.
        Playlist pendingPlaylist = builder.build();
        // Pass the playlist to the playlist manager
        Audio544642_PlaylistManager.setCurrentPlaylist(pendingPlaylist);
        // Add sources
        expandIntent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.FILES_RES_ID", R.array.Audio544642_track_files);
        expandIntent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio544642_track_titles);
        expandIntent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio544642_track_descriptions);
        expandIntent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio544642_track_types);
        expandIntent
                .putExtra("com.miritix.arielsheney.PlaylistManager.extra.FILENAME", "Audio544642_playlist.json");
        expandIntent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show the refresh item
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise hands the existing one the current playlist;
     * then restores the scroll position and may start auto play.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio544642));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Must be called after setAdapter
        restoreScrollPosition();
        if (playlist != null) {
            if (audioService != null) {
                // Auto play fires when the service is stopped, or paused on a different playlist;
                // a service paused on this playlist stays paused. Example: autoPlayTrack 3 with
                // the service paused on another id plays track 3.
                if (autoPlayTrack >= 0) {
                    boolean match = playlist.hasSameId(audioService.getPlaylist());
                    // Play the track given by the activity extra
                    if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                        playTrackAt(autoPlayTrack);
                    }
                    // The request is consumed even when the service state prevented playback.
                    autoPlayTrack = -1;
                } else {
                    // Without a pending request the method ends here and pendingAutoPlay stays
                    // false.
                    if (!pendingAutoPlay) {
                        return;
                    }
                    boolean match = playlist.hasSameId(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                        // Play track at first position
                        playTrackAt(0);
                    }
                }
                // Reached only with a service present; without one, the requests remain for
                // onServiceConnected.
                pendingAutoPlay = false;
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the now playing track selected
    private void adoptServicePlaylist(Playlist newPlaylist) {
        // Callers assign the playlist field first, so isSamePlaylist(playlist) compares against
        // the new playlist. A service playlist with another id that doesn't match is left in place
        // and not replaced.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetRandom();
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // Find the now playing track in the new playlist.
                    int nowPlayingIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept if it still points at the item being played;
                    // otherwise that item is looked up in the new playlist by value, then by uri.
                    if (nowPlayingIndex == -1 ||
                            !AudioItem.sameTrack(servicePlaylist.getItem(nowPlayingIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem tempItem = audioService.getCurrentItem();
                        if (tempItem != null) {
                            nowPlayingIndex = newPlaylist.indexOf(tempItem);
                            if (nowPlayingIndex == -1) {
                                // Try using the URI
                                nowPlayingIndex = newPlaylist.indexOfUri(tempItem.uri);
                            }
                        } else {
                            nowPlayingIndex = -1;
                        }
                    }
                    // An index that was not found, -1, leaves the new playlist's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(nowPlayingIndex)) {
                        newPlaylist.setCurrentIndex(nowPlayingIndex);
                    }
                }
                // Copy the service's playback state
                newPlaylist.playbackState = audioService.getState();
            }
            // The service gets the new playlist even when it had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Selects the index locally, then, if the adapter has that row and a service exists, hands the
     * playlist over and sends the play action with TRACK_INDEX.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        if (adapter != null && adapter.getItem(index) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.miritix.arielsheney.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping titleView makes the next setTrackTitle find the view again and lets
            // refreshPlayerState replace the title.
            titleView = null;
            // When the connection is gone, the play intent also binds the service and the UI
            // refresh waits for onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerState();
        }
    }

    // Assembles an item text string. Used for share intents.
    private String describeItem(AudioItem item) {
        // Example: title "Song", album "Album", year "1999" gives "Song (Album, 1999)". A web URL
        // item then adds a space and its address. Without a title, only the address is used. A
        // non-empty result goes through the listening_to string; without either it stays empty.
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // Add some metadata if we've got it
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parts are joined with ", " in album, artist, year order. Example: artist "A" and
                // year "2001" with no album give "Song (A, 2001)".
                if (haveAlbum || haveArtist || haveYear) {
                    trackTitle += " (";
                    if (haveAlbum) {
                        trackTitle += album;
                        if (haveArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveArtist) {
                        trackTitle += artist;
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                text = trackTitle;
            } else {
                // Without a title, fall back to the URI
                trackTitle = item.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    // Returns the saved repeat mode, otherwise the playlist's or the service's
    private RepeatMode getRepeatMode() {
        // Preferences repeat mode overrides
        RepeatMode repeatMode = loadRepeatMode();
        // loadRepeatMode returns OFF when nothing is stored, so these fallbacks apply only when it
        // returns null.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    // Returns the current preferences file
    private SharedPreferences getSettingsPrefs() {
        // One private preferences file holds both modes, under REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.miritix.arielsheney.AudioActivity", MODE_PRIVATE);
    }

    // Returns the saved shuffle mode, otherwise the playlist's or the service's
    private ShuffleMode getShuffleMode() {
        // Preferences shuffle mode overrides
        ShuffleMode shuffleMode = loadShuffleMode();
        // loadShuffleMode returns SEQUENTIAL when nothing is stored, so these fallbacks apply only
        // when it returns null.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Undoes the expandActionView done by startRefreshAnimation.
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu item, so a deferred startRefreshAnimation has no later effect.
        progressPending = false;
    }

    // Returns true if the playlist being used by the player is this one
    private boolean isPlayingThisPlaylist() {
        // Compares playlist ids rather than instances, so a reloaded copy with the same id still
        // counts as playing.
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    // Load the repeat mode from preferences.
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null) {
            // valueOf throws IllegalArgumentException if the stored text names no RepeatMode
            // constant.
            repeatMode =
                    RepeatMode.valueOf(settingsPrefs
                            .getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    // Load the shuffle mode from preferences.
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null) {
            // valueOf throws IllegalArgumentException if the stored text names no ShuffleMode
            // constant.
            shuffleMode =
                    ShuffleMode.valueOf(settingsPrefs
                            .getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private boolean isNewBadHtml(String path) {
        // Example: lastBadHtml holding stream A and a request for stream A gives false, so the
        // fetch is skipped; a null path is also false.
        return path != null
                && !path.equals(lastBadHtml);
    }

    // True if the cached file for the given name exists
    private boolean cachedFileExists(String fileName) {
        // Files live in the cache service's directory; a missing service or a null or empty name
        // counts as not existing.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getDirectory(), fileName).exists();
    }

    /**
     * Asks the manager to read Audio544642_playlist.json, passing max as MAX_AGE_MILLISECS; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long max) {
        // Use a service to load the playlist
        Intent loadIntent = new Intent(
                "com.miritix.arielsheney.Audio544642.PlaylistManager.action.LOAD", null, this,
                Audio544642_PlaylistManager.class);
        loadIntent
                .putExtra("com.miritix.arielsheney.PlaylistManager.extra.FILENAME", "Audio544642_playlist.json");
        loadIntent
                .putExtra("com.miritix.arielsheney.PlaylistManager.extra.MAX_AGE_MILLISECS", max);
        startService(loadIntent);
    }

    private void refreshPlayerState() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same unit as getDuration.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached or it shows
                    // no_track, so text set by an ERROR broadcast stays visible.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime;
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentTime = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    String totalTime;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        // Starts the one-second updater only while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        // Only user drags seek; setProgress calls from code arrive with fromUser
                        // false and are ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    // With another playlist active the time label still moves but
                                    // the service is not told.
                                    audioService.seekTo(i);
                                }
                                setCurrentTime(TimeFormat.format(i));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing this playlist: the controls return to an empty no-track state and
                // the list redraws.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        // Restore saved scroll position, if we have it
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex comes from this activity's private preferences, 0 when never saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        // Save scroll position and current track info
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is stored as 0.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // playerState and currentTrack are stored alongside the index;
                        // restoreScrollPosition reads back only listIndex.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes the preferences synchronously on the calling thread.
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // Use a service to save the playlist
        Intent saveIntent =
                new Intent(
                        "com.miritix.arielsheney.Audio544642.PlaylistManager.action.SAVE", null, this,
                        Audio544642_PlaylistManager.class);
        saveIntent
                .putExtra("com.miritix.arielsheney.PlaylistManager.extra.FILENAME", "Audio544642_playlist.json");
        // The playlist reaches the manager through its static setCurrentPlaylist, so this call has
        // to come before startService.
        Audio544642_PlaylistManager
                .setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // SHUFFLE keeps whatever drawable is set and colors it active; SEQUENTIAL and any
            // other mode show the plain shuffle icon in the inactive color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            // OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in
            // the active color, ALL_TRACKS the repeat icon in the active color.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, this playlist and the icon, stores it under REPEAT_MODE,
     * and shows the message when one is given.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // Set repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // Save the repeat mode
        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null) {
            SharedPreferences.Editor prefEditor = settingsPrefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }
        // Show toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Shows the progress indicator on the refresh item, or remembers to do so once the menu exists
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            // A shown progress needs no replay, so the pending flag is cleared.
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // Set shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles this playlist; turning it off changes only the
                // mode field.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // When isSameOrder holds, the service's playlist is not shuffled again, since it
                // already matches the one just shuffled.
                boolean canShuffleNew = playlist == null || !servicePlaylist.isSameOrder(playlist);
                if (canShuffleNew) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Save the shuffle mode
        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null) {
            SharedPreferences.Editor prefEditor = settingsPrefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefEditor.commit();
            }
        }
        // Show toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Stops the blinker and shows the current time display.
    private void resetBlink() {
        // While the time view is unknown nothing happens, so the blinker keeps running until the
        // view has been found.
        if (statusBlinker != null) {
            if (currentTimeView != null) {
                statusBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showToast(String message) {
        // A null or empty message shows nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Fills the track info fields from the item and its Shoutcast data
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Used for live streams: the title gains the current song after a blank line, a status
        // block lists listener counts and bitrate, and artist, album and year are cleared.
        String shoutcast;
        // Compared by reference with ShoutcastInfo.empty(), so only that returned instance counts
        // as no data.
        if (info != null && info != ShoutcastInfo.empty()) {
            String eol =
                    System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title
                            + eol + eol + info.getSongTitle() : item.title;
            // streamStatus 0 reads as offline; any other value as online.
            shoutcast =
                    getString(info.streamStatus != 0 ?
                            R.string.metadata_status_online
                            :
                            R.string.metadata_status_offline)
                            + eol
                            + getString(R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners)
                            + eol
                            + getString(R.string.metadata_peak_listeners,
                            info.peakListeners)
                            + eol
                            + getString(R.string.metadata_max_listeners,
                            info.maxListeners)
                            + eol
                            + getString(R.string.metadata_bitrate,
                            info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the live-stream task's listener and from onPrepareDialog; the UI work is posted
     * to handler, which also delays removeDialog(3) until onPrepareDialog has returned.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clear saved internal state
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Stop the progress dialog
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }

            });
        }
    }

    /**
     * Shows pause while playing and play otherwise; a service busy with a different playlist
     * counts as not playing, so this screen offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying;
        if (!isPlayingThisPlaylist()) {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
