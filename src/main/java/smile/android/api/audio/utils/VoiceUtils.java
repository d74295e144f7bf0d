package smile.android.api.audio.utils;

import android.media.AudioAttributes;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

/**
 * Announces an incoming caller with the system text-to-speech engine. The engine is bound once, on
 * creation; a line spoken before it is ready is kept and spoken when it becomes ready.
 */
public class VoiceUtils implements TextToSpeech.OnInitListener {

    /**
     * The local setting that turns the announcement on.
     */
    public static final String VOICE_ANNOUNCE_CALLER_NUMBER = "keyVoiceAnnounceCallerNumber";

    private final String TAG = getClass().getSimpleName();
    private final TextToSpeech textToSpeech;
    private boolean isReady = false;
    private String pendingText;

    public VoiceUtils() {
        textToSpeech = new TextToSpeech(ClientSingleton.getApplicationContext(), this);
        textToSpeech.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
    }

    @Override
    public synchronized void onInit(int status) {
        ClientSingleton.toLog(TAG, "onInit status=" + status);
        if (status != TextToSpeech.SUCCESS) {
            return;
        }
        int result = textToSpeech.setLanguage(Locale.getDefault());
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            textToSpeech.setLanguage(Locale.ENGLISH);
        }
        isReady = true;
        if (pendingText != null) {
            speak(pendingText);
            pendingText = null;
        }
    }

    /**
     * Speaks the party's name, or the number when the name is missing or is the number itself.
     */
    public synchronized void speakTTSLineInfo(LineInfo lineInfo) {
        if (lineInfo == null) {
            return;
        }
        String name = lineInfo.getPartyName();
        String number = lineInfo.getPartyNumber();
        String text;
        if (name != null && !name.trim().isEmpty() && !name.equals(number)) {
            text = name;
        } else if (number != null) {
            // Digits are read one by one.
            text = number.replaceAll("(.)", "$1 ").trim();
        } else {
            return;
        }
        if (isReady) {
            speak(text);
        } else {
            pendingText = text;
        }
    }

    private void speak(String text) {
        ClientSingleton.toLog(TAG, "speak " + text);
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "callerAnnouncement");
    }

    public void stop() {
        textToSpeech.stop();
    }

    public void shutdown() {
        textToSpeech.shutdown();
    }
}
