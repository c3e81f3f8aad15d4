/*
 * Drives setting a track as ringtone, notification or alarm sound, and sharing it, from the
 * long-press menu of Audio599160's rows. The flow ends in SetRingtoneService's file copy, media
 * store insert and default-sound change. Each test gets a fresh AppDriver, mounted external
 * storage and a local receiver that records the service's RINGTONE_SET and ERROR replies in
 * answers. Grants are played out by hand: setCanWrite sets the app op, dialogs are clicked through
 * ShadowDialog, and permission results are fed back with onRequestPermissionsResult, with
 * driver.settle running pending work between steps. setSound starts the service directly, and
 * tearDown stops any StandInServer a test started.
 */
package com.dralerio.tembangkenanganindonesia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dralerio.tembangkenanganindonesia.stubs.StandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as a sound and sharing it, through Audio599160's row menu and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Action and extra names of SetRingtoneService, e.g. SERVICE_PREFIX + "RINGTONE_SET".
     */
    private static final String SERVICE_PREFIX = AppDriver.PREFIX + "SetRingtoneService.";

    private AppDriver driver;
    /**
     * Reply actions from SetRingtoneService in arrival order; filled by the receiver registered in
     * setUp.
     */
    private final List<String> answers = new ArrayList<>();
    private StandInServer server;

    /**
     * Robolectric's stand-in media store acts as for apps targeting Android 10+ (no _data column);
     * this app targets 28, whose media store takes the file path: inserts are recorded instead.
     */
    @BeforeClass
    public static void legacyMediaStore() {
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    @AfterClass
    public static void restoreMediaStore() {
        // Cleared after the class so that later test classes get the default media provider again.
        System.clearProperty("robolectric.installFakeMediaProvider");
    }

    @Before
    public void setUp() {
        driver = new AppDriver();
        // Mounted storage is the normal case; refusalsEachShowTheirOwnToast unmounts it for one
        // step and then mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LocalBroadcastManager.getInstance(driver.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter(SERVICE_PREFIX + "RINGTONE_SET", SERVICE_PREFIX + "ERROR"));
    }

    @After
    public void tearDown() throws IOException {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Intent filter for the given actions, with CATEGORY_DEFAULT added.
     */
    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Settings.System.canWrite answers by the app's WRITE_SETTINGS app op. */
    private void setCanWrite(boolean canWrite) {
        // MODE_ERRORED makes the op refused. The assertion confirms that canWrite agrees before
        // the test goes on.
        AppOpsManager appOps = (AppOpsManager) driver.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(),
                canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(canWrite, Settings.System.canWrite(driver.app));
    }

    /** Long-press menu of a row, as the row builds it; returns the entry with the given title. */
    private MenuItem rowMenuItem(Audio599160 screen, int row, int titleRes) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        ContextMenu menu = new ContextMenuBuilder(screen);
        // createContextMenu builds the menu the row's view would build on a long press. The row
        // must already be bound to a view holder.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matches on the title text of the string resource. Null means the row's menu has no
            // such entry, as with the ringtone entry on a device with no phone.
            if (screen.getString(titleRes).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private Audio599160 launch() {
        return driver.launch(Audio599160.class).get();
    }

    /**
     * Reads the stream to its end in 8 KB chunks and closes it, so a copy on external storage can
     * be compared byte for byte with its asset.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void setAsRingtoneAsksForBothGrantsThenSetsTheSound() throws Exception {
        // WRITE_SETTINGS starts refused, so choosing the ringtone entry on row 1 first shows a
        // dialog asking for it.
        setCanWrite(false);
        Audio599160 screen = launch();
        screen.onContextItemSelected(rowMenuItem(screen, 1, R.string.audio_context_menu_ringtone));
        driver.settle();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Accepting the dialog starts the manage-write-settings screen for this package, for a
        // result.
        driver.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.dralerio.tembangkenanganindonesia"), settings.getData());

        // The grant is given before the result comes back, as when the user allows it there. Only
        // then is WRITE_EXTERNAL_STORAGE requested, and no reply has been sent yet.
        setCanWrite(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        driver.settle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(answers.isEmpty());

        // With storage granted as well, the service copies row 1's asset irama_kota.mp3 into the
        // public Ringtones folder.
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        driver.settle();

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "irama_kota.mp3");
        assertArrayEquals(read(screen.getAssets().open("irama_kota.mp3")), read(new FileInputStream(copy)));
        // The first insert carries the copy's path, and that insert's URI with /1 appended becomes
        // the default ringtone.
        ShadowContentResolver resolver = shadowOf(driver.app.getContentResolver());
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(copy.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Uri.parse(insert.getUri() + "/1"),
                RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(SERVICE_PREFIX + "RINGTONE_SET", answers.get(0));
    }

    @Test
    public void rationaleDialogLeadsToTheRequestAndTheTypeChosen() {
        // Writing settings is allowed, but the storage rationale flag is set, so the first step is
        // an explanation dialog and no permission request yet.
        setCanWrite(true);
        Audio599160 screen = launch();
        shadowOf(driver.app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        screen.onContextItemSelected(rowMenuItem(screen, 0, R.string.audio_context_menu_notification_sound));
        driver.settle();
        assertNull(shadowOf(screen).getLastRequestedPermission());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The storage permission is requested only after the dialog's positive button. Granting it
        // copies row 0's irama_desa.mp3 into Notifications.
        driver.settle();
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        driver.settle();
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "irama_desa.mp3").exists());
        // Choosing the notification sound leaves the default ringtone unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(SERVICE_PREFIX + "RINGTONE_SET", answers.get(0));
    }

    @Test
    public void refusalsEachShowTheirOwnToast() {
        // Both grants are in place, so each refusal below comes from the item or the device, not
        // from permissions.
        setCanWrite(true);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio599160 screen = launch();
        // Taken while the device still has a phone. Once the phone type is none the row menu no
        // longer offers it, yet selecting this saved entry still reaches the phone check.
        MenuItem ringtone = rowMenuItem(screen, 0, R.string.audio_context_menu_ringtone);

        // Unmounted storage is refused with a toast naming the chosen sound type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        screen.onContextItemSelected(rowMenuItem(screen, 0, R.string.audio_context_menu_notification_sound));
        assertEquals("Unable to set the notification sound: no external storage is available",
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Row 2 holds a live stream, which is refused as a sound.
        screen.onContextItemSelected(rowMenuItem(screen, 2, R.string.audio_context_menu_alarm_sound));
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        TelephonyManager phone = (TelephonyManager) driver.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(rowMenuItem(screen, 0, R.string.audio_context_menu_ringtone));
        screen.onContextItemSelected(ringtone);
        assertEquals("This device has no phone, so a ringtone cannot be set", ShadowToast.getTextOfLatestToast());

        // Menu item with the row menu's group but an unknown id, 99; the screen cannot find a
        // track for it and shows the generic toast.
        RoboMenuItem badRow = new RoboMenuItem(99);
        badRow.setGroupId(rowMenuItem(screen, 0, R.string.audio_context_menu_alarm_sound).getGroupId());
        screen.onContextItemSelected(badRow);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());

        // Four toasts, one per refusal, and no service start: every refusal stops before
        // SetRingtoneService.
        assertEquals(4, ShadowToast.shownToastCount());
        assertNull(shadowOf(driver.app).peekNextStartedService());
    }

    @Test
    public void shareSendsListeningToWithTheTrackDetails() {
        Audio599160 screen = launch();
        // Row 3 is a remote track; album, artist and year are set on the adapter's item so the
        // shared text includes them.
        AudioItem remote = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(3);
        remote.album = "Album Lama";
        remote.artist = "Penyanyi";
        remote.year = "1975";

        // The text is "Listening to", the title, the details in brackets joined by commas, then
        // the URL. Row 0, an asset with no details set, gets the title alone.
        screen.onContextItemSelected(rowMenuItem(screen, 3, R.string.audio_context_menu_share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Lagu dari Jauh (Album Lama, Penyanyi, 1975) http://127.0.0.1:8765/lagu_jauh.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onContextItemSelected(rowMenuItem(screen, 0, R.string.audio_context_menu_share));
        assertEquals("Listening to Irama Desa", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Starts SetRingtoneService directly with the item, folder and sound-type extras, skipping the
     * screen and its grant checks.
     */
    private void setSound(AudioItem item, String folder, int type) {
        driver.start(new Intent(driver.app, SetRingtoneService.class).putExtra(SERVICE_PREFIX + "AUDIO_ITEM", item)
                .putExtra(SERVICE_PREFIX + "AUDIO_FOLDER", folder).putExtra(SERVICE_PREFIX + "RINGTONE_TYPE", type));
    }

    @Test
    public void eachSoundTypeGoesToItsFolderAndBecomesItsDefault() throws Exception {
        // The remote item points at lagu_jauh.mp3 on a StandInServer on a free port.
        server = StandInServer.start(0);
        String remote = "http://127.0.0.1:" + server.getPort() + "/lagu_jauh.mp3";
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        // Index i pairs each sound type with its public folder and its media store flag. Two
        // assets and one remote track fill the three slots.
        AudioItem[] items = {new AudioItem(AudioItem.Type.ASSET, "irama_desa.mp3", "Irama Desa", null),
                new AudioItem(AudioItem.Type.ASSET, "irama_kota.mp3", "Irama Kota", null),
                new AudioItem(AudioItem.Type.REMOTE, remote, "Lagu dari Jauh", null)};
        ShadowContentResolver resolver = shadowOf(driver.app.getContentResolver());
        for (int i = 0; i < 3; i++) {
            // The folder extra is empty, yet the copy lands in the type's own public folder, named
            // by the URL's last path segment.
            setSound(items[i], "", types[i]);
            String name = Uri.parse(items[i].url).getLastPathSegment();
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), name);
            assertTrue(name, copy.length() > 0);
            // The i-th insert carries the copy's path with its type's flag true. That type's
            // default becomes the insert URI with i+1 appended, so 1, 2 and 3 in turn.
            ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(i);
            assertEquals(copy.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(name, insert.getContentValues().getAsBoolean(flags[i]));
            assertEquals(Uri.parse(insert.getUri() + "/" + (i + 1)),
                    RingtoneManager.getActualDefaultRingtoneUri(driver.app, types[i]));
            assertEquals(SERVICE_PREFIX + "RINGTONE_SET", answers.get(i));
        }
        // Setting the notification and alarm sounds afterwards left the default ringtone on the
        // first insert.
        assertEquals(Uri.parse(resolver.getInsertStatements().get(0).getUri() + "/1"),
                RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingAssetAndLiveStreamAnswerError() {
        // A missing asset and a live stream each get an ERROR reply, with no media store insert,
        // no default alarm and no file left in Alarms.
        setSound(new AudioItem(AudioItem.Type.ASSET, "hilang.mp3", "Hilang", null), "", RingtoneManager.TYPE_ALARM);
        setSound(new AudioItem(AudioItem.Type.LIVE, "http://127.0.0.1:1/stream", "Radio", null), "",
                RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(2, answers.size());
        assertEquals(SERVICE_PREFIX + "ERROR", answers.get(0));
        assertEquals(SERVICE_PREFIX + "ERROR", answers.get(1));
        assertTrue(shadowOf(driver.app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_ALARM));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "hilang.mp3").exists());
    }
}
