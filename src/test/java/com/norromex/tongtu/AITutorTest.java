/*
 * Drives the AITutor page under Robolectric, from choosing an album on the main tab to loading a
 * story whose lines show as rows of sent_list_view, recording takes, waiting for scores, moving on
 * to the next story and listing studied stories. The helpers read a row's views by index and id,
 * and record() makes one whole take. Recording uses a reading thread, so the tests mix
 * Thread.sleep and TestEnv.waitFor with idling the main Looper; TestEnv also logs users in, posts
 * to the backend directly and chooses what the microphone hears.
 */
package com.norromex.tongtu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AITutorTest {
    private static final String MEDIA = "https://backend.example/media/";

    @Rule
    public final TestEnv.Reset reset = new TestEnv.Reset();

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Without this grant a take can't start; DetailWebTest checks that case through its
        // failure toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }


    @Test
    public void albumListShowsCoversAndOpensLoginOrTheTutor() throws Exception {
        // The preference is stored before MainActivity starts, and with it the album list on tab 1
        // is expected to hold two entries.
        TestEnv.settings().edit().putString("user_prefer", "1_").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((FragmentTabHost) main.findViewById(R.id.main_tab)).setCurrentTab(1);
        assertTrue(TestEnv.waitFor(() -> main.findViewById(R.id.sub_album_list_view) != null
                && ((LinearLayout) main.findViewById(R.id.sub_album_list_view)).getChildCount() == 2));
        LinearLayout albums = main.findViewById(R.id.sub_album_list_view);
        for (int i = 0; i < 2; i++) {
            ImageView cover = albums.getChildAt(i).findViewById(R.id.sub_album_iv);
            // Covers load asynchronously, so each is polled until it holds a decoded bitmap 64
            // pixels wide.
            assertTrue(TestEnv.waitFor(() -> {
                Drawable d = cover.getDrawable();
                return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 64;
            }));
        }
        // Nobody is logged in yet, so tapping a cover opens LogIn; after TestEnv.login the second
        // cover opens AITutor with that album's id "S02".
        albums.getChildAt(0).findViewById(R.id.sub_album_iv).performClick();
        assertEquals(LogIn.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        TestEnv.login("13600000001");
        albums.getChildAt(1).findViewById(R.id.sub_album_iv).performClick();
        Intent tutor = shadowOf(main).getNextStartedActivity();
        assertEquals(AITutor.class.getName(), tutor.getComponent().getClassName());
        assertEquals("S02", tutor.getStringExtra("sub_album_id"));
    }

    private static AITutor tutor(String subAlbum) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AITutor.class).putExtra("sub_album_id", subAlbum);
        return Robolectric.buildActivity(AITutor.class, intent).setup().get();
    }

    private static View row(AITutor tutor, int i) {
        return ((LinearLayout) tutor.findViewById(R.id.sent_list_view)).getChildAt(i);
    }

    private static String text(AITutor tutor, int i, int id) {
        return ((TextView) row(tutor, i).findViewById(id)).getText().toString();
    }

    /**
     * An id of 0 checks only that the row itself is visible.
     */
    private static boolean shows(AITutor tutor, int i, int id) {
        View row = row(tutor, i);
        return row.getVisibility() == View.VISIBLE && (id == 0 || row.findViewById(id).getVisibility() == View.VISIBLE);
    }

    /**
     * The row count together with the first line's reference text tells one story from another, so
     * tests wait on it after every load or switch.
     */
    private static boolean loaded(AITutor tutor, int rows, String firstLine) {
        LinearLayout list = tutor.findViewById(R.id.sent_list_view);
        return list.getChildCount() == rows && firstLine.equals(text(tutor, 0, R.id.assess_ref_tva));
    }

    /** Records the line for a while, stops, and waits for its score when one is sent. */
    private static int record(AITutor tutor, int i, long millis) throws Exception {
        Thread.sleep(300); // the last take's reading thread ends after its current read (250 ms here)
        ((TextView) row(tutor, i).findViewById(R.id.score_tv)).setText("");
        row(tutor, i).findViewById(R.id.record_iv).performClick();
        assertTrue(shows(tutor, i, R.id.wave_iv));
        Thread.sleep(millis);
        // Tapping the wave icon stops the take; the score text is then polled and parsed, so a
        // take that yields no score makes the assertion fail.
        row(tutor, i).findViewById(R.id.wave_iv).performClick();
        assertTrue(TestEnv.waitFor(() -> !text(tutor, i, R.id.score_tv).isEmpty()));
        return Integer.parseInt(text(tutor, i, R.id.score_tv));
    }

    private static String playing() throws Exception {
        // Reads the private "mp" field of the Player singleton by reflection, so this breaks if
        // that field is renamed.
        MediaPlayer mp = (MediaPlayer) TestEnv.field(Player.getInstance(), "mp");
        return shadowOf(mp).getDataSource().toString();
    }

    @Test
    public void tutorDrillsTheStoryLineByLine() throws Exception {
        String userId = TestEnv.login("13600000002");
        AITutor tutor = tutor("S01");
        // Story 1001 loads five rows: row 0 shows only the tutor's line, row 1 shows a Chinese
        // prompt with its record button, and rows 2 to 4 stay hidden until earlier lines are
        // passed.
        assertTrue(TestEnv.waitFor(() -> loaded(tutor, 5, "Good morning! What would you like to drink?")));
        assertFalse(shows(tutor, 0, R.id.sent_view_B));
        assertEquals("点一杯咖啡", text(tutor, 1, R.id.assess_ref_tvb));
        assertTrue(shows(tutor, 1, R.id.record_iv));
        assertFalse(shows(tutor, 2, 0) || shows(tutor, 3, 0) || shows(tutor, 4, 0));
        assertEquals(DataSource.toDataSource(MEDIA + "guide.wav?story=1001").toString(), playing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(DataSource.toDataSource(MEDIA + "line.wav?story=1001&no=0").toString(), playing());

        // A 100 ms take of silence gives no score at all, so the wait is expected to time out
        // after 1500 ms.
        TestEnv.hearNothing();
        row(tutor, 1).findViewById(R.id.record_iv).performClick();
        Thread.sleep(100);
        row(tutor, 1).findViewById(R.id.wave_iv).performClick();
        assertFalse(TestEnv.waitFor(() -> !text(tutor, 1, R.id.score_tv).isEmpty(), 1500));

        TestEnv.hearTone(12000);
        row(tutor, 1).findViewById(R.id.record_iv).performClick();
        // Idling the main Looper for 61 s lets the time limit fire: a toast says the recording is
        // too long and the row returns from the wave icon to the record button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("录音时间超长", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(tutor, 1, R.id.record_iv));
        assertFalse(shows(tutor, 1, R.id.wave_iv));

        // A take scoring at least 80 swaps the row's Chinese prompt for the English reference and
        // reveals the next pair of rows.
        assertTrue(record(tutor, 1, 1000) >= 80);
        assertEquals("A cup of coffee, please.", text(tutor, 1, R.id.assess_ref_tvb));
        assertTrue(shows(tutor, 2, 0) && shows(tutor, 3, R.id.record_iv));
        assertEquals("要一点牛奶", text(tutor, 3, R.id.assess_ref_tvb));

        // weak takes: the third one moves on all the same, and the story's buttons show
        TestEnv.hearTone(1500);
        assertTrue(record(tutor, 3, 1000) < 80);
        record(tutor, 3, 1000);
        assertFalse(shows(tutor, 4, 0));
        record(tutor, 3, 1000);
        assertTrue(shows(tutor, 4, 0));

        row(tutor, 4).findViewById(R.id.check_report_iv).performClick();
        // The report link carries the user, story 1001, album S00H and sub-album S01 in its query.
        assertTrue(shadowOf(tutor).getNextStartedActivity().getStringExtra("h5param")
                .contains("reportcard?userID=" + userId + "&storyID=1001&album_id=S00H&sub_album_id=S01"));
        row(tutor, 4).findViewById(R.id.next_topic_iv).performClick();
        assertTrue(TestEnv.waitFor(() -> loaded(tutor, 3, "Excuse me, where is the train station?")));

        TestEnv.hearTone(12000);
        record(tutor, 1, 1000);
        assertTrue(shows(tutor, 2, 0));
        // Studying again clears row 1's score, shows its record button and hides row 2 until the
        // line is passed again.
        row(tutor, 2).findViewById(R.id.re_study_iv).performClick();
        assertTrue(shows(tutor, 1, R.id.record_iv));
        assertEquals("", text(tutor, 1, R.id.score_tv));
        assertFalse(shows(tutor, 2, 0));
        record(tutor, 1, 1000);

        // the next story isn't free and this user is no member: the shop instead
        row(tutor, 2).findViewById(R.id.next_topic_iv).performClick();
        // A one-slot array lets the lambda keep the started intent, since a lambda can't assign to
        // a local variable.
        Intent[] shop = new Intent[1];
        assertTrue(TestEnv.waitFor(() -> (shop[0] = shadowOf(tutor).getNextStartedActivity()) != null));
        assertTrue(shop[0].getStringExtra("h5param").contains("marketshow?userID=" + userId));
    }

    @Test
    public void aLateScoreForTheLastStoryIsDropped() throws Exception {
        TestEnv.login("13600000004");
        AITutor tutor = tutor("S01");
        assertTrue(TestEnv.waitFor(() -> loaded(tutor, 5, "Good morning! What would you like to drink?")));
        TestEnv.hearTone(12000);
        record(tutor, 1, 1000);
        record(tutor, 3, 1000);
        assertTrue(shows(tutor, 4, 0));
        // Tapping the reference text comes before the take and is followed by a 300 ms pause, as
        // record() pauses, before recording starts.
        row(tutor, 3).findViewById(R.id.assess_ref_tvb).performClick();
        Thread.sleep(300);
        row(tutor, 3).findViewById(R.id.record_iv).performClick();
        Thread.sleep(1000);
        // the next story arrives before the score of line 3, which that story has not
        row(tutor, 4).findViewById(R.id.next_topic_iv).performClick();
        Thread.sleep(1000);
        row(tutor, 3).findViewById(R.id.wave_iv).performClick();
        Thread.sleep(1000);
        assertTrue(TestEnv.waitFor(() -> loaded(tutor, 3, "Excuse me, where is the train station?")));
        assertEquals("", text(tutor, 1, R.id.score_tv));
    }

    @Test
    public void historyListsThisAlbumsStudiedStories() throws Exception {
        String userId = TestEnv.login("13600000003");
        AITutor fresh = tutor("S01");
        assertTrue(TestEnv.waitFor(() -> ((LinearLayout) fresh.findViewById(R.id.sent_list_view)).getChildCount() > 0));
        // A user with no studied stories gets a toast instead of a dialog.
        fresh.findViewById(R.id.ai_tutor_history_tv).performClick();
        assertEquals("你还没有学习记录哦", ShadowToast.getTextOfLatestToast());

        // One second of a 440 Hz sine at amplitude 12000 with 16000 samples per second;
        // shortToByte turns the 16000 samples into 32000 bytes before Base64.
        short[] tone = new short[16000];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (12000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
        }
        String audio = Base64.getEncoder().encodeToString(Util.shortToByte(tone)) + "--PP**ASR**LIB_c";
        // Assessments are posted directly for two stories, yet only one of them is expected in
        // this album's history.
        for (String story : new String[] {"1002", "2001"}) {
            TestEnv.post("speech_assess", new JSONObject().put("user_id", userId).put("story_id", story)
                    .put("no", 1).put("sid", "t").put("audio_base64", audio));
        }
        AITutor tutor = tutor("S01");
        // historyStories is a private field read by reflection; the wait makes sure the history
        // has arrived before the tap.
        assertTrue(TestEnv.waitFor(() -> ((List<?>) TestEnv.field(tutor, "historyStories")).size() == 1));
        tutor.findViewById(R.id.ai_tutor_history_tv).performClick();
        LinearLayout list = ShadowDialog.getLatestDialog().findViewById(R.id.story_history_list_view);
        assertEquals(1, list.getChildCount());
        TextView title = list.getChildAt(0).findViewById(R.id.story_title_tv);
        assertEquals("At the Station", title.getText().toString());
        title.performClick();
        assertTrue(TestEnv.waitFor(() -> loaded(tutor, 3, "Excuse me, where is the train station?")));
        assertEquals("100", text(tutor, 1, R.id.score_tv));
        assertTrue(shows(tutor, 2, 0));
    }
}
