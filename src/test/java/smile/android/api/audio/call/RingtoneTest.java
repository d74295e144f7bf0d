/*
 * Records every MediaPlayer the app creates and registers a 3000 ms ringtone and a ring volume. It
 * then has bob call and hang up. A player must reach STARTED while alice's line rings, and no
 * player may be STARTED after the line returns to state 0.
 */
package smile.android.api.audio.call;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static smile.android.api.audio.call.CallTestSupport.*;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import smile.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Filled from the create listener while the test loops over it; CopyOnWriteArrayList lets a
     * player be added during such a loop.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        stop();
    }

    /**
     * Checks every known player up to 30 times and returns true as soon as one is STARTED. The
     * idle in the update clause runs after each round, so a player created while idling is checked
     * on the next pass.
     */
    private boolean playing() throws Exception {
        for (int i = 0; i < 30; i++, AppTestSupport.idle())
            for (MediaPlayer p : players)
                if (Shadows.shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) return true;
        return false;
    }

    /** bob calls alice: the phone's ringtone plays until bob gives up */
    @Test
    public void incomingCallRings() throws Exception {
        // The listener is set before start() so that players created during startup are captured
        // as well.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start();
        // the phone's ringtone (a 3 s sound) and its ring volume
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Sets ring volume to 5 on STREAM_RING with flags 0, so no volume UI is requested.
        main.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        bob.send("call 101");
        ringing();
        assertTrue(playing());
        bob.send("drop");
        // Waits up to 30 idles for alice's line to reach state 0, then idles once more so that
        // stopping the player has run before the check.
        for (int i = 0; i < 30 && client().getLine("line1").getState() != 0; i++) AppTestSupport.idle();
        AppTestSupport.idle();
        for (MediaPlayer p : players) assertFalse(Shadows.shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED);
    }
}
