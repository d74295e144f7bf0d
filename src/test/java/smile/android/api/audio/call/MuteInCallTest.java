/*
 * Toggles microphone mute twice from the connected call screen. After each press it reads the flag
 * back from ClientSingleton, so one press must mute and the second must unmute.
 */
package smile.android.api.audio.call;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static smile.android.api.audio.call.CallTestSupport.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.TabsTestSupport;
import smile.android.api.mainclasses.ClientSingleton;

@RunWith(RobolectricTestRunner.class)
public class MuteInCallTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** The mute button of the connected call screen mutes the microphone */
    @Test
    public void mute() throws Exception {
        start();
        connected();
        // The initial check rules out a mute left over from setup, which would make the first
        // press look as if it worked.
        assertFalse(ClientSingleton.getClassSingleton().isMicrophoneMute());
        TabsTestSupport.press(main.findViewById(smile.ringotel.it.R.id.iv03));
        // Idling after each press lets the click's posted work finish before the flag is read.
        AppTestSupport.idle();
        assertTrue(ClientSingleton.getClassSingleton().isMicrophoneMute());
        TabsTestSupport.press(main.findViewById(smile.ringotel.it.R.id.iv03));
        AppTestSupport.idle();
        assertFalse(ClientSingleton.getClassSingleton().isMicrophoneMute());
    }
}
