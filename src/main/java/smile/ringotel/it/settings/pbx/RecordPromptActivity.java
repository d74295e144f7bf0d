/*
 * Shows a dialog that records a spoken prompt and sends it to the server as the voicemail prompt.
 * Tapping the microphone toggles both the pulse animation and a MessageRecorder. Save stops any
 * running recording and uploads the resulting file on a background thread. The back arrow and the
 * back key go through onExit instead, which stops the recording and deletes the file. The click
 * handlers and onExit share the messageRecorder and filePath fields.
 */
package smile.ringotel.it.settings.pbx;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import smile.android.api.audio.MessageRecorder;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.audiomessage.PulseButtonLayout;

/**
 * Although it extends AlertDialog, every handler here closes it with hide() rather than dismiss().
 */
public class RecordPromptActivity extends AlertDialog {

    private final Context context;
    /**
     * Holds the path returned by the last MessageRecorder.stop(). It is null until a recording
     * stops, and onExit sets it back to null.
     */
    private String filePath;
    /**
     * Non-null only while a recording runs. Every handler that calls stop() also sets this to
     * null, so each recorder is stopped once.
     */
    private MessageRecorder messageRecorder = null;


    public RecordPromptActivity(Context context) {
        super(context);

        this.context = context;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clearing these window flags lets the dialog window take focus and work with the input
        // method.
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);



        this.setContentView(R.layout.recording_prompt);
        this.setCanceledOnTouchOutside(false);

        Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_microphon"));
        MyImageView ibMicrophone = (MyImageView) this.findViewById(R.id.ibMicrophone);
        ibMicrophone.setImageBitmap(bitmap);

        PulseButtonLayout rlPulseButton = (PulseButtonLayout) this.findViewById(R.id.rlPulseButton);

        ibMicrophone.setOnClickListener(view -> {

            // The animation state doubles as the recording toggle: the first tap starts both, the
            // next tap stops both.
            if(!rlPulseButton.isAnimating()) {
                rlPulseButton.startRippleAnimation();

                if(this.messageRecorder == null) {
                    // The name is "rec-" followed by the current time in milliseconds, so each
                    // recording gets its own name.
                    String fileName = "rec-" + System.currentTimeMillis();
                    messageRecorder = new MessageRecorder(fileName);
                    messageRecorder.start();
                }
            }
            else {
                if(messageRecorder != null) {
                    // stop() returns the path of the finished file, which Save and onExit use
                    // later.
                    filePath = messageRecorder.stop();
                    messageRecorder = null;
                }

                rlPulseButton.stopRippleAnimation();
            }

        });

        // Back button
        Bitmap backArrowBitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night"));
        MyImageView ivBackArrow = (MyImageView) this.findViewById(R.id.ivBackArrow);
        ivBackArrow.setImageBitmap(backArrowBitmap);

        ivBackArrow.setOnClickListener(view -> {
            onExit();

            this.hide();
        });

        // A recording still running is stopped first, so the uploaded file is complete.
        this.findViewById(R.id.tvSave).setOnClickListener(view -> {

            if(messageRecorder != null) {

                filePath = messageRecorder.stop();
                messageRecorder = null;
            }

            if(filePath != null) {

                // An empty path is treated like no recording and only closes the dialog.
                if(filePath.length()>0) {

                    final File wavFile = new File(filePath);
                    Log.e(getClass().getSimpleName(), "sendAudioFile file.exists()=" + wavFile.exists());
                    if(!wavFile.exists()) { this.hide(); return; }

                    // The upload runs off the main thread and any exception is only printed. The
                    // dialog hides at once without waiting for the upload.
                    new Thread(() -> {
                        try {
                            ClientSingleton.getClassSingleton().getClientConnector().setVoicemailPrompt(wavFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).start();

                }

            }

            this.hide();

        });

        this.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                // onKey fires for both key down and key up, so onExit can run twice. The second
                // run finds messageRecorder and filePath null and does nothing.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    onExit();
                    hide();
                }
                // Returning false leaves the back event unconsumed, so the dialog's default back
                // handling still runs.
                return false;
            }
        });
    }



    /**
     * Stops any running recording, then deletes the file at filePath on a background thread. The
     * path is cleared before that thread starts. Called before hiding, so a discarded prompt leaves no file.
     */
    public void onExit() {

        if(messageRecorder != null) {
            filePath = messageRecorder.stop();
            messageRecorder = null;
        }

        Log.e(getClass().getSimpleName(), "onExit filePath=" + filePath);
        if(filePath != null) {
            // The path is copied to a local before the field is cleared, so the thread deletes
            // this file even if filePath changes later.
            final String path = filePath;
            filePath = null;
            new Thread(() -> {
                File wavFile = new File(path);
                if(wavFile.exists()) wavFile.delete();
            }).start();
        }
    }


}
