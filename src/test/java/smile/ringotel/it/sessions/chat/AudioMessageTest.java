/*
 * Records an audio message in alice's chat with bob, checks that bob receives a WAV file, then
 * taps the sent message and checks that a media player starts. Robolectric's AudioRecord shadow is
 * fed a generated tone, and the chat screen comes from ChatJobSupport. The sent message's row is
 * found by matching its FileInfo id against each row's ViewHolder item, and bob's peer quits once
 * after the class.
 */
package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.sessions.chat.ChatJobSupport.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import smile.TabsTestSupport;
import smile.AppTestSupport;
import smile.ringotel.it.sessions.ChatScreens;
import smile.ringotel.it.sessions.chat.chatfragment.holders.ViewHolder;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;

@RunWith(RobolectricTestRunner.class)
public class AudioMessageTest {

	@AfterClass
	public static void stop() throws Exception {
		// bob's peer lasts for the whole class and quits once here.
		ChatJobSupport.stop();
	}

	/**
	 * With nothing typed, the send button records an audio message from the microphone (a tone
	 * the host's AudioRecord hands in); a tap on the pulsing microphone sends it and bob loads the
	 * WAV; alice taps her message and the player plays it
	 */
	@Test
	public void recordSendAndPlayBack() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// The loop steps two bytes at a time and writes only the second byte of each pair,
				// flipping its sign every 32 bytes: i from 0 to 30 gives 0x20, i from 32 to 62
				// gives -0x20. The first bytes keep whatever the buffer held.
				for (int i = 0; i + 1 < size; i += 2) {
					data[offset + i + 1] = (byte) (i % 64 < 32 ? 0x20 : -0x20);
				}
				// Each read takes about 10 ms of real time and then reports the whole requested
				// size as read.
				SystemClock.sleep(10);
				return size;
			}
		});
		bob();
		SessionInfo session = chatWithBob();
		RingotelChatActivity chat = openChat(session);
		TabsTestSupport.press(chat.findViewById(R.id.ibAudioRecord));
		AppTestSupport.idle();
		// The pulsing background shows that recording has begun.
		assertEquals(View.VISIBLE, chat.findViewById(R.id.llPulseBackground).getVisibility());
		// 600 ms of real time gives the recorder room for roughly 60 reads at 10 ms each.
		Thread.sleep(600);
		View microphone = chat.findViewById(R.id.ibMicrophone);
		long now = SystemClock.uptimeMillis();
		// A down and an up event at the same point, 50 ms apart, make a tap on the microphone,
		// which sends the recording.
		microphone.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		microphone.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		AppTestSupport.idle();
		assertEquals(View.GONE, chat.findViewById(R.id.llPulseBackground).getVisibility());
		// bobLoads waits for alice's message named like rec-123.wav, has bob load its file and
		// returns the path of his copy.
		byte[] wav = Files.readAllBytes(bobLoads("rec-\\d+\\.wav").toPath());
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		// Beyond the 44-byte WAV header there must be more than 1000 bytes of samples, so 1045
		// bytes is the smallest file that passes.
		assertTrue(wav.length > 44 + 1000);

		FileInfo sent = null;
		// If several rec- file messages exist, the last one in the session wins.
		for (MessageInfo m : session.getMessages()) {
			if (m instanceof FileInfo && m.getContent().startsWith("rec-")) {
				sent = (FileInfo) m;
			}
		}
		assertNotNull(sent);
		// Every media source reports a duration of 1500 ms and no preparation delay, so playback
		// can start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
		// The listener keeps the shadow of each player created; the last one created is the one
		// checked at the end.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player.set(shadow));
		String sentId = sent.getId();
		RecyclerView messages = chat.chatMessagesPaneFragment.getRecyclerView();
		View[] row = new View[1];
		ChatScreens.until("the audio message's row", () -> {
			for (int i = 0; i < messages.getChildCount(); i++) {
				// Each child's ViewHolder item is compared by id with the sent message, so the row
				// is found wherever the list put it.
				if (sentId.equals(((ViewHolder) messages.getChildViewHolder(messages.getChildAt(i))).mItem.getId())) {
					row[0] = messages.getChildAt(i);
				}
			}
			return row[0] != null;
		});
		TabsTestSupport.press(row[0]);
		AppTestSupport.idle();
		assertNotNull("nothing played", player.get());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.get().getState());
	}
}
