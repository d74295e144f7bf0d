package smile.cti.phone.audio;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import smile.cti.phone.DeviceListener;

/**
 * The microphone and speaker of the host. Audio is 16 bit signed little endian mono PCM at
 * 8000 Hz: capture writes it to an output stream, playback reads it from an input stream.
 */
public interface AudioSystem {

	void setDeviceListener(DeviceListener listener);

	Enumeration<String> getCaptureLines();

	Enumeration<String> getPlaybackLines();

	void openCaptureLine(String name) throws Exception;

	void openPlaybackLine(String name) throws Exception;

	void closeCaptureLine();

	void closePlaybackLine();

	String getSourceLineName();

	String getTargetLineName();

	String getPagingLineName();

	void setPagingLine(String name) throws Exception;

	void startCapture(OutputStream os);

	void stopCapture();

	void startPlayback(InputStream is);

	void stopPlayback();

	void setMute(boolean mute);

	boolean getMute();

	void setVAD(boolean vad);

	/**
	 * @param delay echo tail in ms, 0 for the current one, -1 for off
	 */
	void setAEC(int delay);

	void setCaptureAGC(boolean agc);

	void setPlaybackAGC(boolean agc);

	void setCaptureLevel(float level);

	void setPlaybackLevel(float level);

	float getCaptureLevel();

	float getPlaybackLevel();
}
