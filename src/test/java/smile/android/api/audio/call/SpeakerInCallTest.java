/*
 * Gives the shadow AudioManager an earpiece and a loudspeaker and starts the call on the earpiece.
 * It presses the call screen's iv01 button twice, checking that the communication device switches
 * to the loudspeaker and then back.
 */
package smile.android.api.audio.call;

import static org.junit.Assert.assertEquals;
import static smile.android.api.audio.call.CallTestSupport.*;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

import smile.AppTestSupport;
import smile.TabsTestSupport;

@RunWith(RobolectricTestRunner.class)
public class SpeakerInCallTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** The speaker button of the connected call screen routes the call to the loudspeaker and back to the earpiece */
    @Test
    public void speaker() throws Exception {
        start();
        connected();
        // the phone's earpiece (in use) and loudspeaker
        AudioManager audio = main.getSystemService(AudioManager.class);
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        ShadowAudioManager host = Shadows.shadowOf(audio);
        // The same two devices are registered both as outputs and as available communication
        // devices, so the loudspeaker can be found in either list.
        host.setOutputDevices(Arrays.asList(earpiece, speaker));
        host.setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));
        // Selecting the earpiece first gives a known starting device, so the first press must
        // change it for the test to pass.
        audio.setCommunicationDevice(earpiece);
        TabsTestSupport.press(main.findViewById(smile.ringotel.it.R.id.iv01));
        AppTestSupport.idle();
        // If no communication device were set, getCommunicationDevice() would return null and
        // getType() would throw instead of the assertion failing.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        // The second press must undo the first, returning the call to the earpiece.
        TabsTestSupport.press(main.findViewById(smile.ringotel.it.R.id.iv01));
        AppTestSupport.idle();
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());
    }
}
