/*
 * Drives a full-duplex telephony audio device over Java Sound. findAudioDevices scans the mixers
 * into tables of playback lines, capture lines and volume controls, and setLines picks one line of
 * each kind. A Player thread and a Recorder thread then move 10 ms frames between 48 kHz line
 * audio and 8 kHz 16-bit stream data, passing each frame through a SignalProcessor. Callers attach
 * streams with startPlayback and startCapture, and each thread idles with its line closed while
 * its stream field is null. A timer rescans every 3 seconds, reports device changes to the
 * DeviceListener and reselects lines; that listener is also called from the two threads when a
 * line cannot be opened.
 */
package smile.cti.phone.audio.impl;

import com.smile.telephony.PipeInputStream;
import com.smile.telephony.audio.SignalProcessor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.CompoundControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import smile.cti.phone.DeviceListener;
import smile.cti.phone.audio.AudioSystem;
import smile.util.ResourceStore;

public class AudioDevice implements AudioSystem
{
	public final static int MAIN_LINE=0;
	public final static int PAGING_LINE=1;
	
    /**
     * Loop condition of the Player thread; startPlayer sets it and stopPlayer clears it.
     */
    volatile boolean playing;
    private Player player;
    private DeviceListener deviceListener;
    /**
     * Name of the paging line; setSourceLine sets it to the first source line chosen, and
     * setPagingLine replaces it.
     */
    private String pLineName;
    /**
     * Both tables map a mixer key to a Vector of VOLUME FloatControls; tcontrols serves capture
     * levels and scontrols serves playback levels.
     */
    private Hashtable tcontrols;
    private Hashtable scontrols;
    /**
     * When true, a playback level is applied as an absolute control position; otherwise it scales
     * each control's current value.
     */
    private boolean absPlayLevel;
    private String selectedPlaybackLine;
    private String selectedCaptureLine;

    /**
     * Distinct mixer names from the last scan; findAudioDevices compares a fresh scan against this
     * list to decide whether anything changed.
     */
    private Vector lines;
    /**
     * Mixer key to SourceDataLine; tlines maps a mixer key to a TargetDataLine.
     */
    private Hashtable slines;
    private Hashtable tlines;

    private AudioFormat format;

    /**
     * Line buffer lengths in milliseconds; 120 ms of 16-bit audio at 48 kHz gives 120*2*48 = 11520
     * bytes.
     */
    private int sbufSize = 120;
    private int tbufSize = 120;
    /**
     * Length of one processing frame in ms, also used as the idle poll interval of both threads.
     */
    private int frameTime = 10;

    private Recorder recorder;
    volatile boolean recording;
    /**
     * Streams polled by the threads on every frame; null means idle, so assigning them is all that
     * starts or stops data flow.
     */
    private InputStream input;
    private OutputStream output;

    private boolean sLineStarted;
    private boolean tLineStarted;
    private boolean released = false;
    private boolean mute = false;
    private int agcPlaybackMode = 3;
    private int agcRecordMode = 3;
    private boolean aecEnabled;
    /**
     * Delay in ms handed to the record processor's echo cancellation when a Recorder starts.
     */
    private int stream_delay_ms=140;
    /**
     * Stream levels from getLevel, updated per frame and set to 0 while idle.
     */
    private int playlevel;
    private int reclevel;
    /**
     * Last capture level set, reapplied whenever the capture line is started or replaced.
     */
    private float recordlevel=.5f;

    private boolean vad = false;
    private SignalProcessor spRecord;
    private SignalProcessor spPlayback;
	private boolean alwaysRunning;
	private SourceDataLine sLine;
	private TargetDataLine tLine;
	private boolean agcRecord;
	private boolean agcPlayback;
	private String sLineName;
	private String tLineName;

	// low-level noise played when no playback data is available
	private static byte[] GAUSSIAN=new byte[300000];
	
	/**
	 * Fills the noise table with little-endian 16-bit samples between -2 and 2; 300000 bytes hold
	 * 150000 samples, exactly 1875 playback frames of 160 bytes.
	 */
	static
	{
        Random r = new Random();
        int i = 0;
        do
        {
            // nextDouble()*4 rounds to 0..4, so subtracting 2 gives -2..2; a sample of -2 is
            // stored as bytes 0xFE, 0xFF.
            int v = (int) (Math.round(r.nextDouble() * 4) -2);
            GAUSSIAN[i++] = (byte) (v & 255);
            GAUSSIAN[i++] = (byte) (v >> 8);
        } while (i < GAUSSIAN.length);
	}

	public AudioDevice()
	{
		// Lines run as 48 kHz, 16-bit, mono, signed, little-endian, so one 10 ms frame is 960
		// bytes.
		format = new AudioFormat(48000, 16, 1, true, false);
		// frameTime*8 = 80 samples, one 10 ms frame at 8 kHz; record audio is converted from 48
		// kHz down to 8 kHz, and playback audio from 8 kHz up to 48 kHz.
		spRecord = SignalProcessor.getInstance(frameTime * 8, 8000, 48000);
		spRecord.setResampler((int) format.getSampleRate(), 8000);
		spRecord.setFilter();
		spRecord.setNoiseSuppression(2);
		spRecord.setEchoCancellation(stream_delay_ms);
		
		spPlayback = SignalProcessor.getInstance(frameTime * 8, 8000, 48000);
		spPlayback.setResampler(8000, (int) format.getSampleRate());
		spPlayback.setNoiseSuppression(1);
		spPlayback.setVAD(1);
		// A failure in any of these AGC calls is swallowed; the calls that follow it in this block
		// are then skipped.
		try
		{
			spPlayback.setAGCLevel(3);
			spPlayback.setAGCCompressionGain(12);
			spRecord.setAGCLevel(6);
			spRecord.setAGCCompressionGain(9);
		}
		catch(Throwable t)
		{
			
		}
		
		String osName=System.getProperty("os.name");
		absPlayLevel =osName.toLowerCase().contains("windows");
		findAudioDevices();
		setLines();
		TimerTask task=new TimerTask()
		{
			public void run()
			{
				try
				{
					checkLines();
				}
				catch( Exception e )
				{
					ResourceStore.error("checkLines",e);
				}
			}
		};
		// The first rescan runs 10 s after construction, then one runs every 3 s on the Timer's
		// own thread.
		new Timer().scheduleAtFixedRate( task,10000,3000);
	}

	private void checkLines()
	{
		// Compares mixer names from before and after a rescan; names starting with "Port " are
		// ignored on both sides.
		Collection<String> old=new HashSet<String>(lines);
		// No change in the mixer list means no events and no line reselection.
		if (!findAudioDevices()) return;
		Collection<String> niou=new HashSet<String>(lines);
		Collection<String> added=new HashSet<String>();
		Collection<String> removed=new HashSet<String>();
		for( String line:old )
			if (!line.startsWith("Port ") && !niou.contains(line)) removed.add(line);
		for( String line:niou )
			if (!line.startsWith("Port ") && !old.contains(line))
			{
				added.add(line);
				// An added name that starts with a removed name counts as the same device
				// reappearing, so neither is reported; for example, removed "Headset" and added
				// "Headset 2" cancel out.
				for( String rem:removed )
				{
					if (line.startsWith(rem))
					{
						added.remove(line);
						removed.remove(rem);
						break;
					}
				}

			}
		String addedName=null;
		String removedName=null;
		for( String line:removed  )
		{
			// keep only the text inside the parentheses, if any
			int i=line.indexOf('(');
			// Only text inside parentheses is reported, so "Speakers (USB Headset)" becomes "USB
			// Headset"; a name whose only '(' is its last character is kept whole.
			if (i!=-1 && i<line.length()-1)
			{
				line=line.substring(i+1);
				i=line.lastIndexOf(')');
				if (i!=-1) line=line.substring(0,i);
			}
			// The first removed name is held in removedName and later names sharing its prefix fold into
			// it. Any other name is reported at once.
			if (removedName!=null && !line.startsWith(removedName))
			{
				if (!removedName.startsWith(line)) deviceListener.deviceRemoved(line);
				continue;
			}
			removedName=line;
		}
		// The held name goes out after every other removed name.
		if (removedName!=null) deviceListener.deviceRemoved(removedName);
		for( String line:added  )
		{
			int i=line.indexOf('(');
			if (i!=-1 && i<line.length()-1)
			{
				line=line.substring(i+1);
				i=line.lastIndexOf(')');
				if (i!=-1) line=line.substring(0,i);
			}
			if (addedName!=null && !line.startsWith(addedName))
			{
				// No added events are sent when the previous list was empty, so the first scan
				// reports nothing.
				if (!addedName.startsWith(line) && !old.isEmpty()) deviceListener.deviceAdded(line);
				continue;
			}
			addedName=line;
		}
		ResourceStore.toLog("checkLines added="+added+" removed="+removed+" tname="+addedName+" sname="+removedName);
		if (addedName!=null && !old.isEmpty()) deviceListener.deviceAdded(addedName);
		// Reselects lines against the new tables; a line missing from the new tables makes
		// setSourceLine or setTargetLine throw, which is only logged.
		setLines();
	}

	private void setLines()
	{
		ResourceStore.toLog("lines="+lines+" selectedPlaybackLine="+selectedPlaybackLine+" selectedCaptureLine="+selectedCaptureLine);
		// Works on a copy, with the user's chosen playback line moved to the front so it is tried
		// first.
		Vector x=(Vector)lines.clone();
		if (selectedPlaybackLine!=null && x.remove(selectedPlaybackLine))
		{
			x.insertElementAt(selectedPlaybackLine,0);
		}
		for( int i=0; i<x.size(); i++ )
		{
			String line=(String)x.get(i);
			if (line.startsWith("Port ")) continue;
			try
			{
				setSourceLine(line);
			}
			catch( Exception e )
			{
				ResourceStore.toLog(line+": "+e);
			}
			// The scan stops once any source line is in place, even one set before this call.
			if (sLine!=null) { break; }
		}
		x=(Vector)lines.clone();
		// Capture prefers the user's choice, otherwise the name of the current playback line, so
		// both directions tend to use the same device.
		if (selectedCaptureLine!=null && x.remove(selectedCaptureLine))
		{
			x.insertElementAt(selectedCaptureLine,0);
		}
		else
		if (sLineName!=null && x.remove(sLineName))
		{
			x.insertElementAt(sLineName,0);
		}
		for( int i=0; i<x.size(); i++ )
		{
			String line=(String)x.get(i);
			if (line.startsWith("Port ")) continue;
			try
			{
				setTargetLine(line);
				// setTargetLine throws when no line matches, so the first name that does not throw
				// ends the scan.
				break;
			}
			catch( Exception e )
			{
				ResourceStore.toLog(line+": "+e);
			}

		}
		ResourceStore.toLog("slines="+slines+"\ntlines="+tlines+"\nscontrols="+scontrols+"\ntcontrols="+tcontrols);
	}

    class Recorder extends Thread
    {
        /**
         * Copy of the outer frame length taken when the thread object is built.
         */
        int frameTime = AudioDevice.this.frameTime;

        public void setAEC(int delay_ms)
        {
            spRecord.setEchoCancellation(delay_ms);
        }

        public void setAGC(int mode)
        {
            spRecord.setAGC(mode);
        }

        public void setNoiseSuppression(int level)
        {
            spRecord.setNoiseSuppression(level);
        }

        public void run()
        {
			ResourceStore.toLog("Recorder line thread started tbuf="+tLine.getBufferSize()+" frameRate="+tLine.getFormat().getFrameRate()+" frameSize="+tLine.getFormat().getFrameSize()+" sampleRate="+tLine.getFormat().getSampleRate()+" vad="+vad);
            // VAD and echo delay are read only here, so later changes to stream_delay_ms reach the
            // processor only when a new Recorder starts.
            spRecord.setVAD(vad?1:0);
            spRecord.setEchoCancellation(stream_delay_ms);
        	// Line buffer in bytes: 120 ms * 2 bytes * 48 = 11520.
        	int buf=(int)(tbufSize*(format.getSampleSizeInBits()/8)*(format.getSampleRate()/1000f));
            // One 10 ms read at 48 kHz: 16*10*48/8 = 960 bytes.
            int rsize = format.getSampleSizeInBits() * frameTime * ((int)(format.getSampleRate()/1000f))/8;
            byte readbuf[] = new byte[rsize];
            // 10 ms at 8 kHz, 16-bit: 10*16 = 160 bytes, the size of every block written to
            // output.
            int wsize=frameTime * 16;
            byte writebuf[] = new byte[wsize];
            byte silence[] = new byte[wsize];
            for( int i=0; i<silence.length; i++ ) silence[i]=0;
            LineListener ll=new LineListener()
            {
                public void update(LineEvent event)
                {
                    ResourceStore.toLog("Recorder Line update:"+event.getType());
                    if (event.getType()==LineEvent.Type.START) tLineStarted=true;
                    else if (event.getType()==LineEvent.Type.STOP) tLineStarted=false;
                }
            };
            tLine.addLineListener(ll);
			try
            {
                // A failed open is reported under its tlines key when one maps to this line, and
                // the loop still runs.
                tLine.open(format, buf);
            }
            catch( LineUnavailableException e )
            {
            	ResourceStore.error("Recorder line", e);
            	String tl=tLine.toString();
                for( String key:(Set<String>)tlines.keySet() )
                { 
                	if (tLine.equals(tlines.get(key)))
                	{
                		tl=key;
                		break;
                	}
                }
            	deviceListener.lineUnavailableError(tl);
            }
            int vadc=0;
            while(recording)
            {
            	try
				{
	                if (output==null)
	                {
	                	// With no output stream the line is stopped, flushed and closed, and the
	                	// thread then polls every frameTime ms until a stream arrives or recording
	                	// ends.
	                	reclevel=0;
	                    ResourceStore.toLog("Recorder line input null");
	                    if (tLine.isActive())
	                    {
	                        tLine.stop();
	                        tLine.flush();
	                    }
	
	                    if (tLine.isOpen()) tLine.close();
	                    ResourceStore.toLog("Recorder line stopped");
	                    while(recording && output==null) { sleep(frameTime); }
	                    ResourceStore.toLog("Recorder line continue. isOpen="+tLine.isOpen());
	                }
	                else
	                {
	
	                    // Reopening and restarting reapply the stored capture level and reset the
	                    // processor, so each capture session starts from a fresh processor state.
	                    if (!tLine.isOpen()) tLine.open(format, buf);
	                    if (!tLine.isActive())
	                    {
	                    	setCaptureLevel(recordlevel);
		                    spRecord.reset();
	                        tLine.start();
	                        ResourceStore.toLog("Recorder line started");
	                    }
	                    // TargetDataLine.read blocks until 960 bytes arrive, or returns early if
	                    // the line is stopped, which is how stopRecorder unblocks this thread.
	                    int read=tLine.read(readbuf, 0, rsize);
		                if (read!=0)
						{
		                	// The 960-byte 48 kHz frame becomes a 160-byte 8 kHz frame in
		                	// writebuf, which also feeds the capture level.
		                	spRecord.resample(readbuf,writebuf);
		                	reclevel=getLevel(writebuf);
			                // output is read again here because stopCapture may have cleared it
			                // during the blocking read.
			                if (output==null) { 
			                    sleep(frameTime);
			                }
			                else
			                {
			                	// while muted, send a block of silence every 300 frames
			                	if (mute) { if (++vadc>300) { vadc=0; output.write(silence,0,silence.length); } }
			                	else
			                	{
				                    // With VAD on, frames where process returns 0 are dropped
				                    // except every 300th, about one every 3 s; vadc is the same
				                    // counter the mute path uses.
				                    int v=spRecord.process(writebuf);
				                    if (vad && v==0)
				                    {
				                    	if (++vadc<300) continue;
				                    	vadc=0;
				                    }
			                        output.write(writebuf,0,writebuf.length);
			                        // In mode 1 the processor's capture level, on a 0..256 scale,
			                        // drives the line volume: 128 becomes setCaptureLevel(0.5),
			                        // half the control range.
			                        if (agcRecordMode==1)
			                        {
				                        int i=spRecord.getSoundCaptureLevel();
				                        setCaptureLevel(i/256f);
				                        spRecord.setSoundCaptureLevel(i);
			                        }
			                	}
			                }
		                }
						else
						{
		                	reclevel=0;
			                sleep(frameTime);
						}
	                }
				}
				catch( LineUnavailableException lue )
				{
					ResourceStore.error( "Recorder line", lue );
					// Emptying the name list makes the next findAudioDevices differ from it, so
					// the timer's next rescan rebuilds the tables and reselects lines; this thread
					// ends.
					lines.clear();
					break;
				}
                catch( Exception e )
                {
                	ResourceStore.error("Recorder line",e);
                	// Other errors only pause one frame, so a persistent failure repeats every 10
                	// ms.
                	try { sleep(frameTime); } catch( Exception ee ) { }
                }
            }
            // Cleanup runs whether the loop ended by stopRecorder or by a line failure.
            spRecord.reset();
            ResourceStore.toLog("Recorder line thread stopping. active="+tLine.isActive()+" running="+tLine.isRunning());
            if (tLine.isActive())
            {
                tLine.stop();
                tLine.flush();
            }
            if (tLine.isOpen()) { tLine.close(); }
            tLine.removeLineListener(ll);
            ResourceStore.toLog("Recorder line thread stopped. rel="+released);
        }
    }


    class Player extends Thread
    {
        /**
         * Result code shown in the final log line; set on end of stream and on release.
         */
        private int result=512;
        int frameTime = AudioDevice.this.frameTime;
		private boolean termstop;

        /**
         * Sets termstop, which ends any idle wait and is cleared on the next loop pass.
         */
        public void release()
        {
			termstop=true;
        }

        public void setAGC(int mode)
        {
            spPlayback.setAGC(mode);
        }

        public void setNoiseSuppression(int level)
        {
            spPlayback.setNoiseSuppression(level);
        }

        public void run()
        {
        	// Line buffer in bytes, for example 120 ms * 2 * 48 = 11520.
        	int buf = (int)(sbufSize * (format.getSampleSizeInBits()/8)*(format.getSampleRate()/1000f));
			// 160 bytes is 10 ms of 8 kHz 16-bit input; writebuf is 6 times larger because
			// 48000/8000 = 6.
			int rsize=frameTime*16;
            byte readbuf[] = new byte[rsize];
            byte writebuf[] = new byte[rsize*6];
            byte silence[] = new byte[rsize];
            for( int i=0; i<rsize; i++ ) silence[i]=0;
            byte silencew[] = new byte[rsize*6];
            for( int i=0; i<rsize*6; i++ ) silencew[i]=0;
            ResourceStore.toLog("Player line thread started sbuf="+sLine.getBufferSize()+" frameRate="+sLine.getFormat().getFrameRate()+" frameSize="+sLine.getFormat().getFrameSize()+" sampleRate="+sLine.getFormat().getSampleRate());
            LineListener ll=new LineListener()
            {
                public void update(LineEvent event)
                {
                    ResourceStore.toLog("Player Line update:"+event.getType());
                    if (event.getType()==LineEvent.Type.START) sLineStarted=true;
                    else if (event.getType()==LineEvent.Type.STOP) sLineStarted=false;
                }
            };
            sLine.addLineListener(ll);
            try
            {
                sLine.open(format, buf);
            }
            catch( LineUnavailableException e1 )
            {
            	ResourceStore.error("Player line", e1);
            	String s=sLine.toString();
                for( String key:(Set<String>)slines.keySet() )
                { 
                	if (sLine.equals(slines.get(key)))
                	{
                		s=key;
                		break;
                	}
                }
            	deviceListener.lineUnavailableError(s);
            }
            int firstread=0;
            while(playing)
            {
            	try
            	{
	            	// Records the release and clears the flag so the idle wait below can exit
	            	// once.
	            	if (termstop) {result=0x100; termstop=false;}
	                if (input==null)
	                {
	                    ResourceStore.toLog("Player line input null");
	                    spPlayback.reset();
	                    if (sLine.isRunning()) { sLine.stop(); }
	                    sLine.close();
	                    ResourceStore.toLog("Player line stopped");
	                    playlevel=0;
	                    // While idle the line is closed and the thread polls every frameTime ms.
	                    while(playing && !termstop && input==null) { sleep(frameTime); }
	                    ResourceStore.toLog("Player line continue");
	                }
	                else
	                {
	
	                    if (!sLine.isOpen()) { sLine.open(format, buf); }
	                    if (!sLine.isActive())
	                    {
	                        sLine.start();
	                        // A 100 ms pause after starting the line, before the first write.
	                        sleep(100);
	                        ResourceStore.toLog("Player line started");
	                    }
	                    int ls=0;
	                    // Fills readbuf from the stream: a read of 0 stops with what is in hand,
	                    // and -1 marks end of stream; a partial frame of ls bytes is written as
	                    // ls*6 bytes, so 100 bytes become 600, with no level update or processing.
	                    while(ls<rsize)
	                    {
		                    int l=input.read(readbuf,ls,rsize-ls);
		                    if (l<=0) { if (l==-1) ls=-1; break; }
		                    ls+=l;
	                    }
	                    // At end of stream the input is dropped, so the next pass takes the idle
	                    // branch and closes the line.
	                    if (ls<0) { result=512; input=null; continue; }
	                    if (ls==0)
	                    {
	                    	// no data available: play noise instead
	                    	System.arraycopy(GAUSSIAN,firstread,readbuf,0,rsize);
		                    // Steps through the noise table one frame at a time and wraps to the
		                    // start after the last 160-byte frame.
		                    firstread+=rsize;
		                    if (firstread>=GAUSSIAN.length) firstread=0;
	                    }
	                    else
	                    if (ls<rsize) { spPlayback.resample(readbuf,writebuf); sLine.write(writebuf,0,ls*6); continue; }
	                	playlevel=getLevel(readbuf);
	                	// A frame where process returns 0 is skipped only while a PipeInputStream
	                	// holds more than its minimum buffer, which lets the backlog shrink.
	                	if (spPlayback.process(readbuf)==0 && input instanceof PipeInputStream && input.available()>((PipeInputStream)input).getMinBufferSize())
	                		continue;
	                	spPlayback.resample(readbuf,writebuf);
	                    sLine.write(writebuf,0,writebuf.length);
	                    // The same 8 kHz frame that was played is also given to spRecord through
	                    // render.
	                    spRecord.render(readbuf);
	                }
            	}
				catch( LineUnavailableException lue )
				{
					ResourceStore.error( "Player line", lue );
					lines.clear();
					break;
				}
                catch( Exception e )
                {
                	ResourceStore.error("Player line",e);
                	try { sleep(frameTime); } catch( Exception ee ) { }
                }
            }
            // Remaining buffered audio is drained before the line stops.
            if (sLine.isRunning())
            {
                sLine.drain();
                sLine.stop();
            }
            if (sLine.isOpen()) sLine.close();
            sLine.removeLineListener(ll);
            spPlayback.reset();
            ResourceStore.toLog("Player line thread stopped. result="+result);
        }
    } 

    /**
     * Stops both threads when the object is finalized.
     */
    public void finalize()
    {
    	stopPlayer();
    	stopRecorder();
    }
    
    public String getSourceLineName()
    {
    	return sLineName;
    }

    public String getTargetLineName()
    {
    	return tLineName;
    }

    public String getPagingLineName()
    {
    	return pLineName;
    }
    
    /**
     * Looks up an exact key first, then any key that is a prefix of lname or has lname as a
     * prefix, so "Speakers" can match "Speakers (USB)"; Hashtable order decides among several
     * matches.
     */
    public void setSourceLine( String lname ) throws LineUnavailableException
    {
    	SourceDataLine line=(SourceDataLine)slines.get(lname);
    	if (line==null)
    	{
	        for( String key:(Set<String>)slines.keySet() )
	        { 
	        	if (lname.startsWith(key) || key.startsWith(lname)) 
	        	{
	        		line=(SourceDataLine)slines.get(key);
	        		break;
	        	}
	        }
    	}
    	if (line==null) throw new LineUnavailableException(lname+" source line not available");
    	// Changing lines stops the running Player, which leaves player null so a new one is
    	// started below on the new line.
    	if (line!=sLine)
    	{
    		if (sLine!=null) stopPlayer();
    		sLine=line;
    	}
    	if (player==null) startPlayer();
    	sLineName=lname;
    	// The paging line defaults to the first source line chosen.
    	if (pLineName==null) pLineName=lname;
        ResourceStore.toLog("setSourceLine "+lname+" line="+sLine);
    }

    /**
     * Same matching as setSourceLine, against capture lines; the stored capture level is reapplied
     * when the line changes.
     */
    public void setTargetLine( String lname ) throws LineUnavailableException
    {
    	TargetDataLine line=(TargetDataLine)tlines.get(lname);
    	if (line==null)
    	{
	        for( String key:(Set<String>)tlines.keySet() )
	        { 
	        	if (lname.startsWith(key) || key.startsWith(lname)) 
	        	{
	        		line=(TargetDataLine)tlines.get(key);
	        		break;
	        	}
	        }
    	}
    	if (line==null) throw new LineUnavailableException(lname+" target line not available");
    	if (line!=tLine)
    	{
    		if (tLine!=null) stopRecorder();
    		tLine=line;
    		setCaptureLevel(recordlevel);
    	}
    	if (recorder==null) startRecorder();
    	tLineName=lname;
        ResourceStore.toLog("setTargetLine "+lname+" line="+tLine);
    }

    public void setPagingLine( String lname ) throws LineUnavailableException
    {
    	pLineName=lname;
        ResourceStore.toLog("setPagingLine "+lname);
    }

    public void startPlayer() throws LineUnavailableException
    {
        player= new Player();
        player.setPriority(Thread.MAX_PRIORITY);
        playing=true;
        released=false;
        player.start();
        ResourceStore.toLog("startPlayer "+player);
    }

    /**
     * Clears the loop flag and waits up to 500 ms, then stops the line so a blocked write returns,
     * and waits up to 3 s more; player is cleared even if the thread is still alive.
     */
    public void stopPlayer()
    {
        ResourceStore.toLog("stopPlayer "+player);
        playing=false;
        if (player!=null && player.isAlive())
        {
        	try { player.join(500); } catch( InterruptedException e ) { }
            if (player.isAlive())
            {
                sLine.stop();
            	try { player.join(3000); } catch( InterruptedException e ) { }
            }
        }
        player=null; 
    }

    public void startRecorder() throws LineUnavailableException
    {
        recorder = this.new Recorder();
        recorder.setPriority(Thread.MAX_PRIORITY);
        recording=true;
        released=false;
        recorder.start();
        ResourceStore.toLog("startRecorder "+recorder);
    }

    public void stopRecorder()
    {
        ResourceStore.toLog("stopRecorder "+recorder);
        recording=false;
        if (recorder!=null && recorder.isAlive())
        {
        	try { recorder.join(500); } catch( InterruptedException e ) { }
            if (recorder.isAlive())
            {
                tLine.stop();
            	try { recorder.join(3000); } catch( InterruptedException e ) { }
            }
        }
        recorder=null;
    }

    public void setMute( boolean b )
    {
        mute=b;
    }

    public boolean getMute()
    {
        return mute;
    }

    public void setPlaybackBuffer(int brb)
    {
    	sbufSize=brb;
    }

    public void setRecordBuffer(int brb)
    {
    	tbufSize=brb;
    }

    public void setAGCRecordMode(int mode)
    {
    	agcRecordMode=mode;
    }

    public void setAGCPlaybackMode(int mode)
    {
    	agcPlaybackMode=mode;
    }

    /**
     * -1 turns the AEC flag off and 0 keeps the current delay; a live Recorder gets the delay at
     * once, otherwise it is stored for the next Recorder start.
     */
    public void setAEC(int delay)
    {
        aecEnabled=delay!=-1;
        if (delay==0) delay=stream_delay_ms;
        if (recorder!=null) recorder.setAEC(delay);
        else
        	stream_delay_ms=delay;
        ResourceStore.toLog("setAEC:"+delay+" recorder="+recorder);
    }

    public boolean getAEC()
    {
        return aecEnabled;
    }

    public boolean getAGCPlayback()
    {
        return agcPlayback;
    }

    public boolean getAGCRecord()
    {
        return agcRecord;
    }

    /**
     * Returns mixer names in scan order that map exactly to a capture line, excluding "Port "
     * names; keys padded with spaces for duplicates are not listed.
     */
    public Enumeration<String> getCaptureLines()
    {
    	Vector<String> lines=new Vector<String>();
    	for(Enumeration e=this.lines.elements(); e.hasMoreElements(); )
    	{
    		String line=(String)e.nextElement();
    		if (tlines.containsKey(line) && !lines.contains(line) && !line.startsWith("Port ")) lines.add(line);
    	}
    	return lines.elements();
    }

    public Enumeration<String> getPlaybackLines()
    {
    	Vector<String> lines=new Vector<String>();
    	for(Enumeration e=this.lines.elements(); e.hasMoreElements(); )
    	{
    		String line=(String)e.nextElement();
    		if (slines.containsKey(line) && !lines.contains(line) && !line.startsWith("Port ")) lines.add(line);
    	}
    	return lines.elements();
    }
    /**
     * Remembers the choice so setLines puts it first after later device changes.
     */
    public void openCaptureLine(String name) throws Exception
    {
        ResourceStore.toLog("openCaptureLine " + (selectedCaptureLine=name));
        setTargetLine(name);
    }


    public void openPlaybackLine(String name) throws Exception
    {
        ResourceStore.toLog("openPlaybackLine " + (selectedPlaybackLine=name));
        setSourceLine(name);
    }

    public void closeCaptureLine()
    {
    	stopRecorder();
    }

    public void closePlaybackLine()
    {
    	stopPlayer();
    }

    /**
     * Only swaps the stream; the Recorder notices within one frame and reopens its line.
     */
    public void startCapture(OutputStream os)
    {
        output=os;
        ResourceStore.toLog("startCapture output="+output+" tLineStarted="+tLineStarted);
    }

    public void startPlayback(InputStream is)
    {
        input=is;
        ResourceStore.toLog("startPlayback input="+input+" sLineStarted="+sLineStarted);
    }

    public void stopCapture()
    {
        ResourceStore.toLog("stopCapture output="+output+" tLineStarted="+tLineStarted);
        output=null;
    }

    /**
     * Stopping a running line makes a blocked write return, so the Player sees the null input
     * promptly.
     */
    public void stopPlayback()
    {
        ResourceStore.toLog("stopPlayback input="+input+" sLineStarted="+sLineStarted);
        if (input!=null && sLine!=null && sLine.isRunning()) sLine.stop();
        input=null;
    }

	/**
	 * Mode 0 turns AGC off; the chosen mode reaches the processor only if a Recorder exists,
	 * otherwise only the flag is stored.
	 */
	public void setCaptureAGC(boolean value)
	{
		agcRecord=value;
		if (recorder!=null) recorder.setAGC(value?agcRecordMode:0);
	}

	public void setPlaybackAGC(boolean value)
	{
		agcPlayback=value;
		if (player!=null) player.setAGC(value?agcPlaybackMode:0);
	}

	public void setVAD(boolean value)
	{
		vad=value;
	}

	public int getPlaybackStreamLevel()
	{
		return playlevel;
	}

	public int getCaptureStreamLevel()
	{
		return reclevel;
	}

	/**
	 * Applies the level to the capture controls as an absolute position and stores it for reuse
	 * when lines restart.
	 */
	public void setCaptureLevel(float value)
	{
		setFloatControlLevel(getRecordControls(), value, true);
		recordlevel=value;
	}

	public void setPlaybackLevel(float value)
	{
		setFloatControlLevel(getPlaybackControls(), value, absPlayLevel);
	}

	public float getCaptureLevel()
	{
		return getFloatControlLevel(getRecordControls());
	}

	public float getPlaybackLevel()
	{
		return getFloatControlLevel(getPlaybackControls());
	}
	
	/**
	 * Writes the level to every control in the list; an empty list changes nothing.
	 */
	private void setFloatControlLevel(List<FloatControl> controls, float level, boolean absolute)
	{
		for(int i=0; i<controls.size(); i++)
		{
			FloatControl fc=controls.get(i);
			// In relative mode the level scales the current value, for example 0.5 of -10 dB gives
			// -5.
			float lvl=absolute?level:fc.getValue()*level;
			// values below 1 are fractions of the control's range
			if( Math.abs( lvl )<1 )
			{
	            // Example: range -80..6 with 0.5 gives -80 + 0.5*86 = -37.
	            float f = lvl * (fc.getMaximum() - fc.getMinimum());
	            lvl = fc.getMinimum() + f;
	            if( lvl > fc.getMaximum() ) lvl = fc.getMaximum();
	            else if( lvl < fc.getMinimum() ) lvl = fc.getMinimum();
			}
			else
			{
				// A magnitude of 1 or more is taken as a raw control value and only clamped to the
				// range.
				if (lvl>=fc.getMaximum()) lvl = fc.getMaximum();
				else
				if (lvl<=fc.getMinimum()) lvl = fc.getMinimum();
			}
			ResourceStore.toLog("setFloatControlLevel "+level+" fc="+fc.getValue()+" value="+lvl);
			fc.setValue(lvl);
		}
	}
	
	/**
	 * Returns the highest position among the controls as a 0..1 fraction, or 0 for an empty list;
	 * -37 on -80..6 gives 43/86 = 0.5.
	 */
	private float getFloatControlLevel(List<FloatControl> controls)
	{
		float lvl=0;
		for(int i=0; i<controls.size(); i++)
		{
			FloatControl fc=controls.get(i);
			float l=(fc.getValue()-fc.getMinimum())/(fc.getMaximum() - fc.getMinimum());
			if (l>lvl) lvl=l;
		}
		return lvl;
	}

    /**
     * Scales each little-endian 16-bit sample by mplr and keeps the low 16 bits, so results
     * outside -32768..32767 wrap around.
     */
    private void amp(byte buff[], double mplr)
	{
        for(int i = 0; i < buff.length;)
        {
			int v=(int)((buff[i + 1] << 8 | buff[i] & 255)*mplr);
            buff[i++] = (byte)(v & 255);
            buff[i++] = (byte)(v >> 8);
        }
	}

    public void setState( boolean on )
    {
    }

	 public void setDeviceListener(DeviceListener dl)
	 {
	 	deviceListener=dl;
	 }
     
    /**
     * Sums absolute sample values but divides by the byte count, giving half the mean magnitude:
     * 80 samples of 1000 in 160 bytes give 80000/160 = 500.
     */
    private int getLevel(byte data[])
    {
        int lvl=0;
        for( int i=0; i<data.length; i+=2 )
        {
        	lvl+=Math.abs((data[i+1]<<8|data[i]&0xff));
        }
        return lvl/data.length;
    }

	/**
	 * Names starting with "Primary Sound" collapse to one, and "Unknown Name" returns null so that
	 * mixer is skipped.
	 */
	protected static String checkName(String name)
	{
        if (name.startsWith("Primary Sound")) return "Primary Sound Device";
        else
        if (name.equals("Unknown Name")) return null;
        else
        return name.trim();
	}

   /**
    * Returns false with the tables untouched when the distinct mixer names equal the current list;
    * the first call always rebuilds because lines starts null.
    */
   public boolean findAudioDevices()
    {
        Vector lns=new Vector();
        Mixer.Info mixers[] = javax.sound.sampled.AudioSystem.getMixerInfo();
        for( int i=0; i<mixers.length; i++ )
        {
            String nm=checkName(mixers[i].getName());
            if (nm!=null && !lns.contains(nm)) lns.add(nm);
        }
        if (lns.equals(lines)) return false;
        Hashtable sl=new Hashtable();
        Hashtable tl=new Hashtable();
        Hashtable sc=new Hashtable();
        Hashtable tc=new Hashtable();
        for( int i=0; i<mixers.length; i++ )
        {
            String nm=checkName(mixers[i].getName());
            if (nm!=null)
            {
            	ResourceStore.toLog("MIXER "+nm);
                Mixer mixer = javax.sound.sampled.AudioSystem.getMixer(mixers[i]);
                Line.Info[] slinfo = mixer.getSourceLineInfo();
                for( int j=0; j<slinfo.length; j++ )
                {
                	try
					{
                        Line line = mixer.getLine(slinfo[j]);
	                    if (line instanceof SourceDataLine)
	                    {
	                        // Several lines on one mixer get keys padded with spaces, so two
	                        // source lines on "X" are stored as "X" and "X ".
	                        String key=nm;
	                        while (sl.containsKey(key)) key+=" ";
	                        sl.put(key, line);
	                        Vector vq=getControls(line,FloatControl.Type.VOLUME);
	                        if (!vq.isEmpty()) { sc.put(key,vq); }
	                        ResourceStore.toLog("SourceDataLine: "+slinfo[j]+" controls="+vq);
	                    }
	                    else
	                    {
	                        // A port among a mixer's source lines is an input to that mixer, so
	                        // its volume controls go into the capture control table.
	                        Vector vq=getControls(line,FloatControl.Type.VOLUME);
	                        if (!vq.isEmpty()) 
	                        { 
	                            String key=nm;
	                            while(tc.containsKey(key)) key+=" ";
	                            tc.put(key,vq); 
	                        }
	                        ResourceStore.toLog("SourcePort: "+slinfo[j]+" controls="+vq);
	                    }
					}
					catch( Exception e )
					{
						ResourceStore.toLog(e.toString());
					}
                }
                Line.Info tlinfo[] = mixer.getTargetLineInfo();
                for( int j=0; j<tlinfo.length; j++ )
                {
                	try
					{
                        Line line = mixer.getLine(tlinfo[j]);
	                    if (line instanceof TargetDataLine)
	                    {
	                        String key=nm;
	                        while (tl.containsKey(key)) key+=" ";
	                        tl.put(key, line);
	                        Vector vq=getControls(line,FloatControl.Type.VOLUME);
	                        if (!vq.isEmpty()) { tc.put(key,vq); }
	                        ResourceStore.toLog("TargetDataLine: "+tlinfo[j]+" controls="+vq);
	                    }
	                    else 
	                    if (line instanceof Port && !line.getLineInfo().matches(Port.Info.MICROPHONE))
	                    {
	                        // An output port's volume controls go into the playback table;
	                        // microphone ports are left out.
	                        Vector vq=getControls(line,FloatControl.Type.VOLUME);
	                        if (!vq.isEmpty()) 
	                        { 
	                            String key=nm;
	                            while(sc.containsKey(key)) key+=" ";
	                            sc.put(key,vq); 
	                        }
	                        ResourceStore.toLog("TargetPort: "+tlinfo[j]+" controls="+vq);
	                    }
					}
					catch( Exception e )
					{
						ResourceStore.toLog(e.toString());
					}
                }
            }
        }
        // All five tables are replaced only after the scan ends.
        lines=lns;
        slines=sl;
        tlines=tl;
        scontrols=sc;
        tcontrols=tc;
        return true;
    }

    /**
     * Opens the line to read its controls and collects those of the requested type, plus the
     * matching members of the first compound control that has any.
     */
    private Vector getControls(Line line, Control.Type type)
    {
    	Vector t=new Vector();
    	try
		{
            line.open();
        	Control cs[]=line.getControls();
        	boolean found=false;
        	for( int j=0; j<cs.length; j++ )
        	{
        		if (cs[j] instanceof CompoundControl)
        		{
        			// only the first compound control with a matching member is used
        			if (!found)
        			{
	        			Control csi[]=((CompoundControl)cs[j]).getMemberControls();
	        			for( int i=0; i<csi.length; i++ )
	        			{
		        			if (csi[i].getType().equals(type)) { t.addElement(csi[i]); found=true; }
	        			}
        			}
        		}
        		else
        		if (cs[j].getType().equals(type)) { t.addElement(cs[j]); }
        	}
            // Data lines are always closed again, and ports only when nothing matched, so ports
            // with controls stay open.
            if (line instanceof DataLine || t.isEmpty()) line.close();
		}
		catch( Exception e )
		{
			ResourceStore.error("getControls", e);
		}
        return t;
    }

    /**
     * Scans playback control entries for a key whose name, less any "[...]" suffix and less a
     * leading "Port ", occurs in the current line name; the first match becomes the only control,
     * otherwise the first control of every entry is used.
     */
    private List<FloatControl> getPlaybackControls()
    {
        List list=new ArrayList();
        if (sLineName!=null)
        {
            for( Enumeration keys=scontrols.keys(); keys.hasMoreElements(); )
            {
                String key=(String)keys.nextElement();
                List controls=(List)scontrols.get(key);
                if (controls!=null && !controls.isEmpty())
                {
                    int bracket=key.indexOf('[');
                    String deviceName;
                    if (bracket!=-1) deviceName=key.substring(0,bracket).trim(); else deviceName=key;
                    // Example: key "Port Speakers [x]" gives "Port Speakers", and "Speakers"
                    // occurs in "Speakers (USB)", so that entry is chosen.
                    if (sLineName.indexOf(deviceName)!=-1 || key.startsWith("Port ") && sLineName.indexOf(deviceName.substring(5))!=-1)
                    {
                        list.clear();
                        list.add(controls.get(0));
                        break;
                    }
                    list.add(controls.get(0));
                }
            }
        }
        // Without any table control, the source line's MASTER_GAIN control is used.
        if (list.isEmpty()) list.add(sLine.getControl(FloatControl.Type.MASTER_GAIN));
        return list;
    }

    /**
     * Same selection as for playback against the capture table, but there is no fallback, so an
     * empty list makes capture levels read 0 and writes change nothing.
     */
    private List<FloatControl> getRecordControls()
    {
        List list=new ArrayList();
        if (tLineName!=null)
        {
            for( Enumeration keys=tcontrols.keys(); keys.hasMoreElements(); )
            {
                String key=(String)keys.nextElement();
                List controls=(List)tcontrols.get(key);
                if (controls!=null && !controls.isEmpty())
                {
                    int bracket=key.indexOf('[');
                    String deviceName;
                    if (bracket!=-1) deviceName=key.substring(0,bracket).trim(); else deviceName=key;
                    if (tLineName.indexOf(deviceName)!=-1 || key.startsWith("Port ") && tLineName.indexOf(deviceName.substring(5))!=-1)
                    {
                        list.clear();
                        list.add(controls.get(0));
                        break;
                    }
                    list.add(controls.get(0));
                }
            }
        }
        return list;
    }

}
