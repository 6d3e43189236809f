/*
 * Runs each screen's PlaylistManager IntentService through LOAD, EXPAND and CANCEL intents. It
 * calls onHandleIntent directly, then idles the main looper so LocalBroadcastManager delivers the
 * results to a receiver that records them in order. The manager class, its action prefix and its
 * static helpers are reached by reflection from the screen id, so one parameterized test covers
 * all twelve screens. State shared with the manager lives in its static current playlist and in
 * the JSON file it saves, which the test edits between loads to make it stale or damaged.
 */
package com.pelvitix.mcbruninhooffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;

/** Drives each screen's PlaylistManager with the intents its screen sends, as its worker thread would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix; extra keys are this prefix plus "PlaylistManager.extra." and a name, the
     * same for every screen.
     */
    private static final String P = "com.pelvitix.mcbruninhooffline.";
    private static final String EXTRA = P + "PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens() {
        // Each id is paired with a folder built from the id and its index: "468223" at index 8
        // gives "Audio468223/playlist_8".
        String[] ids = {"553184", "553181", "553179", "553178", "553175", "553171", "553169", "553168",
                "468223", "468224", "468225", "468226"};
        List<Object[]> screens = new ArrayList<Object[]>();
        for (int k = 0; k < ids.length; k++) {
            screens.add(new Object[] {ids[k], "Audio" + ids[k] + "/playlist_" + k});
        }
        return screens;
    }

    private final String audio;
    private final String folder;
    private final String filename;
    private Class<?> manager;
    private Context context;
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /**
     * For id "553184" the screen is "Audio553184" and the saved file is
     * "Audio553184_playlist.json".
     */
    public PlaylistManagerTest(String id, String folder) {
        this.audio = "Audio" + id;
        this.folder = folder;
        this.filename = audio + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
        // The manager class is the screen name plus "_PlaylistManager" in the same package.
        manager = Class.forName(P + audio + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        // An intent carrying a category matches only a filter that lists it, so DEFAULT is added
        // for intents sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering keeps this instance's list from collecting broadcasts sent in later tests.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void expandsSavesAndLoadsBackTheScreensPlaylist() throws Exception {
        IntentService service = service();
        Intent load = new Intent(prefix() + "action.LOAD", null, context, manager);
        load.putExtra(EXTRA + "FILENAME", filename);
        // The max age is one day in milliseconds; a file saved two days back is later reported
        // STALE.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);

        handle(service, load);
        // No file has been saved yet, so the first load fails with NOT_FOUND.
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        Intent expand = new Intent(prefix() + "action.EXPAND", null, context, manager);
        for (String[] extra : new String[][] {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
            // Each extra holds the resource id of the array Audio<id>_track_<name>, looked up by
            // array.
            expand.putExtra(EXTRA + extra[0] + "_RES_ID", array(extra[1]));
        }
        expand.putExtra(EXTRA + "FILENAME", filename);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        call("setCurrentPlaylist", seed());
        handle(service, expand);
        assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(P + audio, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, call("readStatus", context));
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        // When the screen's arrays are expandable, expansion adds one track net, bonus.wav among
        // them; otherwise the playlist keeps one track per file.
        boolean expandable = Playlist.isExpandable(context, array("types"), array("files"));
        assertEquals(expandable, expanded.indexOfUri("http://127.0.0.1:8734/audio/bonus.wav") != -1);
        assertEquals(context.getResources().getStringArray(array("files")).length + (expandable ? 1 : 0), expanded.size());

        // Clearing the current playlist makes the next LOAD prove that it refills it from the
        // saved file.
        call("setCurrentPlaylist", (Playlist) null);
        handle(service, load);
        assertBroadcasts("PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, call("readStatus", context));
        Playlist loaded = (Playlist) call("getCurrentPlaylist");
        assertEquals(folder, loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The loaded playlist holds the same URIs in the same order as the one that was saved.
        for (int i = 0; i < expanded.size(); i++) {
            assertEquals(expanded.getUri(i), loaded.getUri(i));
        }

        Scanner in = new Scanner(context.openFileInput(filename), "UTF-8");
        JSONObject json = new JSONObject(in.useDelimiter("\\A").next());
        in.close();
        // Moving savedAt two days back puts the file past the one-day max age of the load intent.
        json.put("savedAt", System.currentTimeMillis() - 2 * 86400000L);
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
        handle(service, load);
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // The intent from createLoadIntent loads the same two-day-old file, so it isn't held to
        // one day.
        handle(service, (Intent) call("createLoadIntent", context, filename));
        assertBroadcasts("PLAYLIST_LOADED");

        // A damaged file ends the load, so the next start loads again.
        out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        out.write("{".getBytes("UTF-8"));
        out.close();
        handle(service, load);
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(false, call("isLoadingOrExpanding", context));
    }

    @Test
    public void expandAfterCancelSendsOneCancelledError() throws Exception {
        IntentService service = service();
        Intent cancel = new Intent(prefix() + "action.CANCEL", null, context, manager);
        // CANCEL goes through onStartCommand, the entry a real start uses, rather than straight to
        // onHandleIntent.
        service.onStartCommand(cancel, 0, 1);
        call("setCurrentPlaylist", seed());
        Intent expand = new Intent(prefix() + "action.EXPAND", null, context, manager);
        expand.putExtra(EXTRA + "FILENAME", filename);
        handle(service, expand);
        assertBroadcasts("ERROR");
        // The expand after the cancel yields exactly one broadcast, an ERROR with status
        // CANCELLED_EXPANDING.
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /** The track-less seed a screen hands over before EXPAND. */
    private Playlist seed() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.folder = folder;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.id = P + audio;
        return builder.build();
    }

    /**
     * Each manager's action and broadcast names begin with the prefix its static getActionPrefix
     * returns.
     */
    private String prefix() throws Exception {
        return (String) call("getActionPrefix");
    }

    private int array(String name) {
        return context.getResources().getIdentifier(audio + "_track_" + name, "array", context.getPackageName());
    }

    private IntentService service() {
        return (IntentService) Robolectric.buildService(manager.asSubclass(IntentService.class)).create().get();
    }

    /**
     * Clearing first leaves only this intent's broadcasts for assertBroadcasts. The protected
     * onHandleIntent runs on the test thread, and idling the main looper delivers the broadcasts
     * LocalBroadcastManager queued there.
     */
    private void handle(IntentService service, Intent intent) throws Exception {
        broadcasts.clear();
        Method method = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares the action names, prefix removed, as an ordered list, so a missing, extra or
     * reordered broadcast fails.
     */
    private void assertBroadcasts(String... names) throws Exception {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring((prefix() + "broadcast.").length()));
        }
        assertEquals(Arrays.asList(names), actions);
    }

    /**
     * Matches on name and argument count only and invokes with a null receiver, so only static
     * methods can be called; the first match in getDeclaredMethods order wins.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(manager.getSimpleName() + "." + name);
    }
}
