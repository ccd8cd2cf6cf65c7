/*
 * Runs every test once for each row of screens(): Audio544639 with bundled track1.wav titled
 * "Morning" and a live stream in row 3, and Audio544642 with track3.wav titled "Night" and a live
 * stream in row 1. setUp starts radio.RadioHost, registers the media store whose rows the checks
 * read, mounts external storage and collects SetRingtoneService's RINGTONE_SET and ERROR
 * broadcasts in results. A test opens the screen, picks a context-menu entry, answers dialogs and
 * permission requests as Android would, then assertResult runs the started service and waits for
 * its broadcast. Refused requests are checked by toast text and by assertNothingStarted.
 */
package com.miritix.arielsheney;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as ringtone, notification or alarm sound, and sharing it, from a row's context
 * menu on both screens, through their permission dialogs and SetRingtoneService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1000dp")
public class SetRingtoneTest {
    /**
     * The only runtime permission asked for; answerPermissionRequest checks that nothing else was
     * requested.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The remote row's file; tests also fetch it directly to compare bytes and match the share
     * text.
     */
    private static final String REMOTE_URL = "http://localhost:8531/remote.wav";
    /** Rows of the bundled track and of the remote file, on both screens. */
    private static final int ASSET = 0;
    private static final int REMOTE = 2;

    private final Class<? extends Activity> screen;
    private final String assetFile;
    private final String assetTitle;
    /**
     * Row of a live stream on this screen, which can't be set as a sound.
     */
    private final int live;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of the SetRingtoneService broadcasts received, in order; assertResult expects
     * exactly one.
     */
    private final List<String> results = new ArrayList<>();
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SetRingtoneTest.this.results.add(intent.getAction());
        }
    };
    private radio.RadioHost radioHost;
    private AppHost host;
    private mediastore.MediaStoreStandIn mediaStore;
    private Activity activity;

    /**
     * Arguments arrive from one row of screens(), in that order.
     */
    public SetRingtoneTest(Class<? extends Activity> screen, String assetFile, String assetTitle, int live) {
        this.screen = screen;
        this.assetFile = assetFile;
        this.assetTitle = assetTitle;
        this.live = live;
    }

    /**
     * "{0}" names each run after its screen class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio544639.class, "track1.wav", "Morning", 3},
                {Audio544642.class, "track3.wav", "Night", 1},
        });
    }

    @Before
    public void setUp() throws Exception {
        this.radioHost = radio.RadioHost.start(8531);
        this.host = new AppHost();
        this.mediaStore = mediastore.MediaStoreStandIn.register();
        // Mounted by default; refusalsShowTheirToasts removes it for a single request, then mounts
        // it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter("com.miritix.arielsheney.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.miritix.arielsheney.SetRingtoneService.ERROR");
        // The default category is added so broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.resultReceiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.resultReceiver);
        this.radioHost.stop();
    }

    private void open() throws Exception {
        this.activity = Robolectric.buildActivity(this.screen).setup().get();
        this.host.settle();
    }

    private void setCanWriteSettings(boolean canWrite) {
        // Sets the WRITE_SETTINGS app-op for this app's uid: MODE_ALLOWED grants it, MODE_ERRORED
        // denies it, which makes the screen ask for the write-settings screen before anything
        // else.
        shadowOf((AppOpsManager) this.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), this.app.getPackageName(), canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Opens the screen without the write-settings grant, where Android explains the storage need. */
    private void openWithBothDialogs() throws Exception {
        setCanWriteSettings(false);
        // A rationale flag of true makes the screen explain the file-save need in its own dialog
        // before requesting storage.
        shadowOf(this.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        open();
    }

    /** Long-presses the row and returns the context menu the screen shows for it. */
    private ListView contextMenu(int position) {
        RecyclerView recycler = this.activity.findViewById(R.id.recycler);
        // performLongClick returns true only if the row handled the long press.
        assertTrue(recycler.getChildAt(position).performLongClick());
        // Idling lets the context menu's dialog show before it is read.
        ShadowLooper.idleMainLooper();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static List<String> titles(ListView menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The menu's adapter holds MenuItems, and an entry the screen hides, such as the
            // ringtone one without telephony, is absent here.
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Picks an entry of the row's context menu by its title. */
    private void select(int position, String entry) {
        ListView menu = contextMenu(position);
        int index = titles(menu).indexOf(entry);
        // A missing entry fails with the entry's title as the message.
        assertTrue(entry, index >= 0);
        menu.performItemClick(null, index, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Picks a context menu action for a position that no row shows. */
    private void selectAction(int group, int position) {
        // Calls onContextItemSelected directly with the row position as item id and the action as
        // group id, so a position with no row (99) or an action whose entry the menu hides can
        // still be tried; group 1 is the ringtone request.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        this.activity.onContextItemSelected(item);
        ShadowLooper.idleMainLooper();
    }

    /** Checks the confirm dialog's message and presses a button, or cancels it (button 0). */
    private void answer(int message, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(this.activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Button constants are negative (-1, -2, -3), so 0 can't clash with them and stands for
        // cancelling.
        if (button == 0) {
            dialog.cancel();
        }
        else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Answers the storage permission request as Android does once the user has chosen. */
    private void answerPermissionRequest(int requestCode, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
        // The tests expect code 2 for a notification request and 3 for an alarm request.
        assertEquals(requestCode, request.requestCode);
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
        if (grant) {
            // Granted before the callback, so anything the screen checks during it already sees
            // the permission.
            shadowOf(this.app).grantPermissions(STORAGE);
        }
        // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED.
        this.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grant ? 0 : -1});
        ShadowLooper.idleMainLooper();
    }

    /** Runs SetRingtoneService and waits for its one broadcast. */
    private void assertResult(String action) throws Exception {
        // Starts the services queued so far, then polls for up to 10 seconds, idling the main
        // looper every 10 ms, so a broadcast that arrives after delivery returns still reaches
        // results.
        this.host.deliverStartedServices();
        long deadline = System.currentTimeMillis() + 10000;
        while (this.results.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Exactly one broadcast of the expected action passes; none, a second, or a different one
        // fails.
        assertEquals(Arrays.asList("com.miritix.arielsheney.SetRingtoneService." + action), this.results);
    }

    /** Checks the sound that SetRingtoneService recorded and set as the default. */
    private void assertSoundSet(int type, String flag, String directory, String title, byte[] content) throws Exception {
        assertResult("RINGTONE_SET");
        assertEquals(1, this.mediaStore.rows.size());
        ContentValues row = this.mediaStore.rows.get(0);
        // valueOf turns a missing default into "null", so the comparison fails instead of
        // throwing.
        assertEquals("content://media/external/audio/media/1", String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(this.app, type)));
        for (String column : new String[] {"is_ringtone", "is_notification", "is_alarm"}) {
            // column.equals(flag) expects true for the flagged column and false for the other two.
            assertEquals(column, column.equals(flag), row.getAsBoolean(column));
        }
        assertEquals(title, row.getAsString("title"));
        assertEquals("audio/x-wav", row.getAsString("mime_type"));
        File file = new File(row.getAsString("_data"));
        assertEquals(Environment.getExternalStoragePublicDirectory(directory), file.getParentFile());
        try (InputStream in = new FileInputStream(file)) {
            assertArrayEquals(content, readAll(in));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops when read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private byte[] assetBytes() throws IOException {
        try (InputStream in = this.app.getAssets().open(this.assetFile)) {
            return readAll(in);
        }
    }

    /**
     * Neither a started service nor a media row may be left after a refused request.
     */
    private void assertNothingStarted() {
        assertNull(shadowOf(this.app).peekNextStartedService());
        assertTrue(this.mediaStore.rows.isEmpty());
    }

    @Test
    public void alarmIsSetFromAnAssetThroughTheWriteSettingsScreenAndTheRationale() throws Exception {
        // With both dialogs set up, the write-settings dialog comes first; its OK opens
        // ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50.
        openWithBothDialogs();
        select(ASSET, "Set as alarm sound");
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(this.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.miritix.arielsheney", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        // The grant is set before the result comes back, because on return the screen goes on only
        // if it now holds it.
        setCanWriteSettings(true);
        shadowOf(this.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        // Then comes the file-save rationale, and its OK leads to the storage request with code 3.
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        answerPermissionRequest(3, true);
        assertSoundSet(RingtoneManager.TYPE_ALARM, "is_alarm", Environment.DIRECTORY_ALARMS, this.assetTitle, assetBytes());
    }

    @Test
    public void notificationIsSetFromAnAssetAfterThePermissionRequest() throws Exception {
        // Neither dialog is set up, so picking the entry goes straight to the storage request with
        // code 2.
        open();
        select(ASSET, "Set as notification sound");
        answerPermissionRequest(2, true);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, "is_notification", Environment.DIRECTORY_NOTIFICATIONS, this.assetTitle, assetBytes());
    }

    @Test
    public void ringtoneIsSetFromARemoteFileWhenBothPermissionsAreHeld() throws Exception {
        // Storage is granted in advance and no dialog is set up, so picking the entry starts the
        // service at once.
        shadowOf(this.app).grantPermissions(STORAGE);
        open();
        select(REMOTE, "Set as ringtone");
        // The expected bytes come from the same URL, so the saved file must equal what the host
        // serves.
        try (InputStream in = new URL(REMOTE_URL).openStream()) {
            assertSoundSet(RingtoneManager.TYPE_RINGTONE, "is_ringtone", Environment.DIRECTORY_RINGTONES, "Remote song", readAll(in));
        }
    }

    @Test
    public void unreachableRemoteFileIsReportedAsAnError() throws Exception {
        shadowOf(this.app).grantPermissions(STORAGE);
        open();
        // Stopped only after open, so the screen already has its list but the download fails,
        // leaving no row and no default ringtone.
        this.radioHost.stop();
        select(REMOTE, "Set as ringtone");
        assertResult("ERROR");
        assertTrue(this.mediaStore.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Asks for the alarm sound three times, answering the dialog with "no", by cancelling, then
     * "OK": only "OK" goes on, and what it starts is returned.
     */
    private ShadowActivity.IntentForResult answerNoCancelOk(int message) {
        // Every round opens the menu again; "no" and cancelling must start nothing, so exactly one
        // activity is started for a result, and the null check rules out a second one.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, 0, DialogInterface.BUTTON_POSITIVE}) {
            select(ASSET, "Set as alarm sound");
            answer(message, button);
        }
        ShadowActivity.IntentForResult started = shadowOf(this.activity).getNextStartedActivityForResult();
        assertNull(shadowOf(this.activity).getNextStartedActivityForResult());
        return started;
    }

    @Test
    public void noCancelAndRefusalsDropTheRequest() throws Exception {
        openWithBothDialogs();
        ShadowActivity.IntentForResult settings = answerNoCancelOk(R.string.write_settings_permission_request);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Back without the grant drops the request, so a later return finds none left.
        shadowOf(this.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        setCanWriteSettings(true);
        // A later OK for code 50, with the grant now held, still brings no storage request.
        shadowOf(this.activity).callOnActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(this.activity).getLastRequestedPermission());
        // The write-settings grant now holds, so the alarm entry goes straight to the file-save
        // rationale; after its OK, refusing the storage request with code 3 leaves nothing
        // started.
        answerNoCancelOk(R.string.file_save_permission_request);
        answerPermissionRequest(3, false);
        assertNothingStarted();
    }

    @Test
    public void refusalsShowTheirToasts() throws Exception {
        shadowOf(this.app).grantPermissions(STORAGE);
        open();
        // Without external storage the notification request is refused with a toast naming the
        // sound type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(ASSET, "Set as notification sound");
        assertEquals("Unable to set the Notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Setting the live-stream row as any sound is refused.
        select(this.live, "Set as alarm sound");
        assertEquals("Unable to set a live stream as the Alarm sound", ShadowToast.getTextOfLatestToast());
        // No row sits at position 99, so the screen can't find the item.
        selectAction(2, 99);
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        // Without telephony the menu has no ringtone entry, and a ringtone request is refused.
        shadowOf((TelephonyManager) this.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        List<String> entries = titles(contextMenu(ASSET));
        assertFalse(entries.contains("Set as ringtone"));
        assertTrue(entries.contains("Set as notification sound"));
        // Group 1 asks for a ringtone at the bundled row, which a phone without telephony refuses.
        selectAction(1, ASSET);
        assertEquals("Unable to set a ringtone on a Wi-Fi only device", ShadowToast.getTextOfLatestToast());
        assertNothingStarted();
    }

    @Test
    public void noPlaylistIsRefusedWhileItsManagerIsBusy() throws Exception {
        shadowOf(this.app).grantPermissions(STORAGE);
        // Stores "LOADING" as STATUS in this screen's manager preferences, such as
        // "com.miritix.arielsheney.Audio544642.PlaylistManager", so while opening the screen finds
        // its manager busy and has no playlist to hand over.
        this.app.getSharedPreferences("com.miritix.arielsheney." + this.screen.getSimpleName() + ".PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        open();
        selectAction(2, ASSET);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        assertNothingStarted();
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        open();
        select(REMOTE, "Share");
        Intent share = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is "Listening to" followed by the row's title and URL.
        assertEquals("Listening to Remote song " + REMOTE_URL, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
