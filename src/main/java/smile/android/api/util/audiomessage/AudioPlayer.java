/*
 * Plays one local audio file at a time through a single MediaPlayer and reports start, stop,
 * duration and position to an AudiomessageListener. The playWavFile overloads lead into the (File,
 * boolean) version. When a file is already set, that version tears down the current player, then
 * builds, configures and prepares a new one. Its prepared callback seeks to the listener's saved
 * position for that path and starts playback. While a file plays, mUpdateTimeTask reposts itself
 * on the Handler to push positions to the listener. The mPlayer and playingFile fields are the
 * shared state, and stopPlay, onExit, stopAudioPlayer and the completion callback each clear a
 * different part of it, while getMediaDuration uses its own temporary player.
 */
package smile.android.api.util.audiomessage;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.File;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.FileInfo;

/**
 * @name AudioPlayer.java
 * @desc Audio player
 *
 */
public class AudioPlayer {

    /**
     * Null when no player is loaded; onExit, stopAudioPlayer, the completion callback and a failed
     * prepare release it and set it back to null.
     */
    private MediaPlayer mPlayer; // audio player object
    private File playingFile; // playing file object
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds this AudioPlayer, and mUpdateTimeTask runs there.
     */
    private final Handler mHandler = new Handler();
    private final AudiomessageListener mListener;// intedtafce listener

    public AudioPlayer(final AudiomessageListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Начать проигрывать данное сообщение в буфере
     * @param fileInfo
     * @return
     */
    public boolean playWavFile(FileInfo fileInfo) {
        // The client connector resolves the FileInfo to a file in the local cache; an exception
        // there or while starting playback is printed and the method returns false.
        boolean okFlag = false;
        try {
            // Получим сам файл в локальном буфере
            File cacheFile = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
            okFlag = playWavFile(cacheFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return okFlag;
    }

    /**
     * Завершить проигрывание
     */
    public void stopPlay() {
        // Only acts when a file is set: it stops the player but neither releases it nor clears
        // playingFile or mPlayer, then cancels position updates and tells the listener the path
        // stopped.
        if(playingFile != null){
            if(mPlayer != null){
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
            }
            mHandler.removeCallbacks(mUpdateTimeTask);
            mListener.stopPlaying(playingFile.getAbsolutePath());
        }
    }

    /**
     * Stop audio player
     */
    public void onExit() {
        // Unlike stopPlay, this also releases the player and nulls mPlayer, but playingFile stays
        // set.
        if(playingFile != null){
            // stop even paused audio
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer = null;
            }
            mHandler.removeCallbacks(mUpdateTimeTask);
            mListener.stopPlaying(playingFile.getAbsolutePath());
        }
    }

    /**
     * Receive media duration
     * @param file file to read duration
     */
    public void getMediaDuration(File file){
        // A null or missing file leaves mPlayer untouched. Otherwise a separate temporary
        // player is used only to read the duration.
        if(null != file && file.exists()) {
            MediaPlayer probe = null;
            try {
                probe = new MediaPlayer();
                // The file reaches the player as a Uri built by the client singleton rather than
                // as a path.
                probe.setDataSource(ClientSingleton.getApplicationContext(), ClientSingleton.getClassSingleton().getUriFromFile(file));
                probe.setOnPreparedListener(mp -> {
                    try {
                        ClientSingleton.toLog("AudioPlayer","getMediaDuration onPrepared playingFile.getAbsolutePath()=" + file.getAbsolutePath()
                                + " mp.getDuration()=" + mp.getDuration());
                        // The duration goes to the listener before the temporary player is reset
                        // and released.
                        mListener.setMediaDuration(mp.getDuration());
                        mp.reset();
                        mp.release();
                    } catch (IllegalStateException ex) {
                        ClientSingleton.errorToLog(ex);
                    }
                });
                probe.prepare();
            } catch (Exception e) {
                // Releasing the temporary player on failure frees a half-built player.
                if (probe != null) probe.release();
                e.printStackTrace();
            }
        }
    }

    /**
     * Начать проигрывать данное сообщение
     * @param file
     * @return
     */
    public boolean playWavFile(File file) {
        return playWavFile(file, false);
    }

    /**
     * Начать проигрывать данное сообщение
     * @param file
     * @param playStop
     * @return
     */
    public boolean playWavFile(final File file, boolean playStop) {
        // Logs the file and whether it exists, writing "false" when the file is null.
        ClientSingleton.toLog("AudioPlayer", "playWavFile file=" + file + " file=" + (file == null ? "false" : file.exists()));
        // Играть локальный файл
        if (null == file || !file.exists()) {
            return false;

        }else{
            // 1) В случае смены файла просто остановим предыдущий
            if(playingFile != null) {
                // Duration and position are read before the player is released, so the same-file
                // check below can tell whether playback stopped part way through.
                int totalTime=0,currentTime=0;
                if(mPlayer != null) {
                    totalTime = mPlayer.getDuration();
                    currentTime = mPlayer.getCurrentPosition();
                    if (mPlayer.isPlaying()) {
                        mPlayer.stop();
                    }
                    mPlayer.release();
                    mPlayer = null;
                }
                mHandler.removeCallbacks(mUpdateTimeTask);
                mListener.stopPlaying(playingFile.getAbsolutePath());
                // 2) Будем стартовать тот же файл
                if(playingFile.getAbsolutePath().equals(file.getAbsolutePath()) ){
                    playingFile = null;
                    // The empty branch falls through to restart the file. Example: with playStop
                    // true, duration 10000 and position 4000, every test is false, so the method
                    // returns true without restarting and the second press leaves playback
                    // stopped; with playStop false the file always restarts.
                    if((null != mPlayer || totalTime == 0 || currentTime == 0 || currentTime == totalTime) || !playStop) {
                    }else {
                        return true; //Паузим при втором нажатии
                    }
                }
            }
            ClientSingleton.toLog("AudioPlayer", "playWavFile mPlayer=" + mPlayer + " playingFile=" + playingFile);
            // Start new file
            if(null == mPlayer) {
                playingFile = file;
                mPlayer = new MediaPlayer();

                try {
                    // Makes the file readable by everyone, not only its owner, before it is handed
                    // to the player as a Uri.
                    playingFile.setReadable(true, false);
                    mPlayer.setDataSource(ClientSingleton.getApplicationContext(), ClientSingleton.getClassSingleton().getUriFromFile(file));
                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // On completion the player is released and the saved position reset to 0, so
                    // the next play of this path starts from the beginning; playingFile stays set.
                    mPlayer.setOnCompletionListener(mp -> {
                        mPlayer.reset();
                        mPlayer.release();
                        mPlayer = null;
                        mListener.setCurrentPosition(playingFile.getAbsolutePath(),0);
                        mListener.stopPlaying(playingFile.getAbsolutePath());
                        mHandler.removeCallbacks(mUpdateTimeTask);
                    });
                    // Returning false marks the error as unhandled, so MediaPlayer goes on to call
                    // the completion listener, which releases the player.
                    mPlayer.setOnErrorListener((mp, what, extra) -> {
                        ClientSingleton.toLog("AudioPlayer", "Error what=" + what + " extra=" + extra);
                        return false;
                    });
                    mPlayer.setOnPreparedListener(mp -> {
                        // Seeks to the position the listener holds for this path, so a file
                        // stopped part way resumes there.
                        mp.seekTo(mListener.getCurrentPosition(playingFile.getAbsolutePath()));
                        mp.start();
                        try {
                            ClientSingleton.toLog("AudioPlayer","onPrepared playingFile.getAbsolutePath()=" + playingFile.getAbsolutePath()
                                    + " mp.getDuration()=" + mp.getDuration());
                            mListener.startPlaying(playingFile.getAbsolutePath(), mp.getDuration());
                            // The first position update comes after 100 ms; the task then
                            // reschedules itself.
                            mHandler.postDelayed(mUpdateTimeTask, 100);
                        } catch (IllegalStateException ex) {
                            ClientSingleton.errorToLog(ex);
                        }
                    });
                    // Synchronous prepare. A failure is printed, the player is released and the
                    // method returns false.
                    mPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    mPlayer.release();
                    mPlayer = null;
                    // Clearing playingFile too means the next call starts fresh instead of
                    // treating this file as the one playing.
                    playingFile = null;
                    return false;
                }
            } else {
                // Reached when a player exists with no new one built here: it notifies the
                // listener and stops the player without starting anything, and still returns true.
                mListener.stopPlaying(playingFile.getAbsolutePath());
                mHandler.removeCallbacks(mUpdateTimeTask);
                stopAudioPlayer();
            }
            // True means the call was handled, either by starting a file or by stopping one, not
            // that audio is playing.
            return true;
        }
    }

    /**
     * Periodically reports the playback position to the listener
     */
    private final Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            // The loop lasts only while both the player and the file are set; once either is null
            // the else branch ends it.
            if (mPlayer != null && playingFile != null) {
                try {
                    // An exception while reading the position is ignored and the loop keeps
                    // running.
                    int currentPosition = mPlayer.getCurrentPosition();
                    mListener.setCurrentPosition(playingFile.getAbsolutePath(), currentPosition);
                }catch (Exception e){

                }

                mHandler.postDelayed(this, 500);
            }else{
                if(null != mHandler ) mHandler.removeCallbacks(mUpdateTimeTask);
            }
        }
    };

    /**
     * Update current position in player
     * @param pos change position to given
     */
    public void setPlayerCurrentPosition(int pos) {
        // Only a player that is currently playing is moved; a paused or missing player ignores the
        // request.
        if (null != mPlayer && mPlayer.isPlaying()) {
            ClientSingleton.toLog(getClass().getSimpleName(),"setPlayerCurrentPosition position="+pos+" mPlayer="+ mPlayer.getDuration());
            // Pending updates are removed before reposting so only one update chain runs after the
            // seek.
            mHandler.removeCallbacks(mUpdateTimeTask);
            mPlayer.pause();
            mPlayer.seekTo(pos);
            mPlayer.start();
            mHandler.postDelayed(mUpdateTimeTask, 100);
        }
    }

    /**
     *  Stop player
     */
    public void stopAudioPlayer() {
        // Stops, resets and releases the player and clears both fields without notifying the
        // listener, so callers such as playWavFile notify first; the update task ends by itself
        // when it next sees a null player.
        if(null != mPlayer) {
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
            playingFile = null;
        }
    }

}
