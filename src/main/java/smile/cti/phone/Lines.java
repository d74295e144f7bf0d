/*
 * Keeps the phone's set of call lines and their one active line, and turns user, menu and
 * incoming-call events into PhoneDevice commands plus matching Line state updates. setProperties
 * loads the answering policy first. setIncomingCall then claims a free line for each new caller,
 * picks an answer mode from the count of lines with call ids, and may start an Answer thread.
 * Dialing, hold, transfer, join and park go through the active line, which setActiveLine switches
 * together with the device's own active line. The synchronized entry points and the Answer thread
 * all lock this instance. setCallInfo can also launch a configured program or class for a call.
 */
package smile.cti.phone;

import java.io.File;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import smile.util.ResourceStore;

public class Lines {

  public static final String INCOMING_LINES = "Incoming lines";

  public static final String AUTO_ANSWER = "Auto answer";
  public static final String AUTO_ANSWER_DELAY = "Auto answer delay";
  /**
   * Set from AUTO_ANSWER; auto-answer is chosen only when exactly one line holds a call id.
   */
  private boolean autooffhook;
  /**
   * Milliseconds before an auto answer; setProperties stores the configured seconds times 1000 and
   * never lets it drop below 1000.
   */
  private int offhookdelay = 3000;

  public static final String PLAY_RING = "Play Ringtone";
  public static final String RING_TONE = "Ring tone";
  public static final String PLAY_GREETING = "Play greeting";
  private boolean playgreeting;
  public static final String PLAY_GREETING_FILE = "Play greeting file";

  public static final String SET_ON_HOLD = "Set on hold";
  public static final String HOLD_DELAY = "Hold delay";
  public static final String HOLD_GREETING = "Hold greeting";
  private boolean autohold;
  /**
   * Milliseconds before an auto hold, in seconds times 1000 as configured, with a floor of 1000.
   */
  private int holddelay = 7000;

  public static final String EXT_LINES_ACTION = "Extended action";
  public static final String FORWARD_NUMBER = "Forward number";
  private String fwdNumber;

  public static final String RUN_APPLICATION = "Run application";
  public static final String RUN_APPLICATION_FILE = "Run application file";
  public static final String RUN_APPLICATION_PRMS = "Run application parameters";
  private String application;
  private String apprms = "";
  private boolean execapp = false;

  public static final String ANSM_AUTORUN = "Answering machine autorun";
  public static final String ANSM_START_DELAY = "Answering machine start";
  /**
   * Milliseconds before the answering machine takes a ringing call when ansmauto is set.
   */
  private int ansmdelay = 10000;
  private boolean ansmauto;

  public static final String ANSM_MAX_TIME = "Max recording time";
  private int ansmmaxtime = 60000;

  public static final String ANSM_SCREENING = "Live call screening";
  private boolean ansmscreening;

  public static final String ANSM_PROMPT = "Answering machine prompt";

  /**
   * Number of lines with call ids allowed before extansMode takes over; setProperties resets it to
   * 2 when the key is missing or not an Integer.
   */
  private int maxinlines = 2;

  /**
   * Localized menu labels matched by menuCommand; they start as language index 0 and change only
   * through setLang.
   */
  public static String[] MENU_ITEMS0 = LinePane.MENU_ITEMS_0[0];
  public static String[] MENU_ITEMS1 = LinePane.MENU_ITEMS_1[0];
  public static String[] MENU_ITEMS2 = LinePane.MENU_ITEMS_2[0];
  public static String[] MENU_ITEMS3 = LinePane.MENU_ITEMS_3[0];

  /**
   * Answer modes used by setIncomingCall and the Answer thread; extansMode holds one of them.
   */
  public static final int ANSWER_INTERACTIVE = 0;
  public static final int ANSWER_AUTO = 1;
  public static final int ANSWER_HOLD = 2;
  public static final int ANSWER_BUSY = 3;
  public static final int ANSWER_FWD = 4;
  public static final int ANSWER_MACHINE = 5;

  /**
   * Mode used when the count of lines with call ids is greater than maxinlines; by default such
   * callers are turned away as busy.
   */
  private int extansMode = ANSWER_BUSY;

  /**
   * Order matters: lookups such as getLine() and getRingingLine() return the first match in
   * insertion order.
   */
  private Vector lines = new Vector();
  private Line activeLine;
  private PhoneDevice device;

  /**
   * Swaps all four menu label sets to the language whose code matches; with no match the current
   * labels are kept.
   */
  public static void setLang(String lang) {
    for (int i = 0; i < LinePane.LANGS.length; i++) {
      if (lang.equals(LinePane.LANGS[i])) {
        MENU_ITEMS0 = LinePane.MENU_ITEMS_0[i];
        MENU_ITEMS1 = LinePane.MENU_ITEMS_1[i];
        MENU_ITEMS2 = LinePane.MENU_ITEMS_2[i];
        MENU_ITEMS3 = LinePane.MENU_ITEMS_3[i];
      }
    }
  }

  public Lines(PhoneDevice device) {
    this.device = device;
  }

  public void addLine(Line line) {
    lines.add(line);
  }

  /**
   * Needs a non-null active line, or the call fails with a NullPointerException; the same holds
   * for getStateDescription.
   */
  public String getConferenceId() {
    return activeLine.getConferenceId();
  }

  public String getStateDescription() {
    return activeLine.getStateDescription();
  }

  public Vector getLines() {
    return lines;
  }

  public Line getActiveLine() {
    return activeLine;
  }

  public void setMaxinlines(int maxinlines) {
    this.maxinlines = maxinlines;
  }

  public int getMaxinlines() {
    return maxinlines;
  }

  /**
   * Each typed read sits in its own try block, so a missing key (null unboxing) or a value of the
   * wrong type leaves the previous setting unchanged. INCOMING_LINES is the one exception and
   * falls back to 2. Delays are given in seconds and stored in milliseconds.
   */
  public void setProperties(Map properties) throws Exception {
    try {
      // A Boolean true selects ring mode 1, false selects 0.
      device.setRingMode((Boolean)properties.get(PLAY_RING) ? 1 : 0);
    }
    catch (Exception pex) {}

    try {
      extansMode = (Integer)properties.get(EXT_LINES_ACTION);
    }
    catch (Exception pex) {}
    // Read without a check, so a missing key clears the forward number to null.
    fwdNumber = (String)properties.get(FORWARD_NUMBER);

    String ringtone = (String)properties.get(RING_TONE);
    if (ringtone != null && ringtone.length() > 0)
      device.setRingtone(ringtone);

    try {
      maxinlines = (Integer)properties.get(INCOMING_LINES);
    }
    catch (Exception pe2) {
      maxinlines = 2;
    }

    try {
      autooffhook = (Boolean)properties.get(AUTO_ANSWER);
    }
    catch (Exception pex) {}

    try {
      offhookdelay = (Integer)properties.get(AUTO_ANSWER_DELAY) * 1000;
    }
    catch (Exception ex) {}

    // A delay of 0 seconds becomes 0 ms here and is then raised to 1000.
    if (offhookdelay < 1000)
      offhookdelay = 1000;

    try {
      playgreeting = (Boolean)properties.get(PLAY_GREETING);
    }
    catch (Exception pex) {}

    // With greetings disabled the device gets null, so any earlier greeting file is dropped.
    if (!playgreeting) {
      device.setPlayGreeting(null);
    }
    else {
      device.setPlayGreeting((String)properties.get(PLAY_GREETING_FILE));
    }

    try {
      autohold = (Boolean)properties.get(SET_ON_HOLD);
    }
    catch (Exception pex) {}

    try {
      holddelay = (Integer)properties.get(HOLD_DELAY) * 1000;
    }
    catch (Exception ex) {}

    if (holddelay < 1000)
      holddelay = 1000;

    try {
      execapp = (Boolean)properties.get(RUN_APPLICATION);
    }
    catch (Exception pex) {}

    // Read without a check, so a missing key turns the application off in setCallInfo.
    application = (String)properties.get(RUN_APPLICATION_FILE);
    apprms = (String)properties.get(RUN_APPLICATION_PRMS);
    if (apprms == null)
      apprms = "";

    String prompt = (String)properties.get(ANSM_PROMPT);
    if (prompt != null)
      device.setAnsmPrompt(prompt);

    try {
      ansmauto = (Boolean)properties.get(ANSM_AUTORUN);
    }
    catch (Exception pex) {}
    try {
      ansmdelay = (Integer)properties.get(ANSM_START_DELAY) * 1000;
    }
    catch (Exception ex) {}
    try {
      ansmmaxtime = (Integer)properties.get(ANSM_MAX_TIME) * 1000;
    }
    catch (Exception ex) {}
    try {
      ansmscreening = (Boolean)properties.get(ANSM_SCREENING);
    }
    catch (Exception pex) {}
    String hgreeting = (String)properties.get(HOLD_GREETING);
    if (hgreeting != null) {
      device.setHoldGreeting(hgreeting);
    }
  }

  public Line makeCall(String number) {
    return makeCall(number, true);
  }

  /**
   * Looks first for a line already linked to this number. A ringing match (state 2) is answered
   * and a state 4 or 16 match is swapped; both return that line. Any other match stops the search,
   * and a free line is used to dial instead. Returns null when no free line exists.
   */
  public Line makeCall(String number, boolean setactive) {
    for (Enumeration e = lines.elements(); e.hasMoreElements(); ) {
      Line l = (Line)e.nextElement();
      if (l.getState() == 0)
        continue;

      if (!number.equals(l.getConnectedNumber()))
        continue;

      if (l.getState() == 2) {
        answerCall(l.getName());
        return l;
      }
      if (l.getState() == 4 || l.getState() == 16) {
        swapCall(l);
        return l;
      }
      break;
    }

    // getLine() skips the active line and any line whose state is not 0.
    Line l = getLine();
    if (l == null)
      return null;

    if (setactive)
      this.setActiveLine(l);

    makeCall(number, l);

    return l;
  }

  /**
   * Marks the line as state 1 after handing the number to the device, so the line shows the dialed
   * number at once.
   */
  public void makeCall(String number, Line l) {
    device.makeCall(number, l.getName());
    l.setConnectedNumber(number);
    l.setState(1);
  }

  public void initCall(String phone) {
    processEnter(phone);
  }

  /**
   * Dials on a fresh line when the active line holds a different number, so the current call is
   * left alone. If no free line is left, nothing is dialed. With no active line, processEnter
   * picks the line itself.
   */
  public void initCall2(String phone) {
    ResourceStore.toLog("initCall2 "+phone+" activeLine="+activeLine);
    if (activeLine != null && phone.length() > 0) {
      if (phone.equals(activeLine.getConnectedNumber()))
        return;

      Line line = getLine();
      if (line == null)
        return;
      setActiveLine(line);
    }
    initCall(phone);
  }

  /**
   * When phone matches the active line's name, every line in state 4 is transferred into the
   * active line. Otherwise the active line is transferred to phone.
   */
  public void transferCall2(String phone) {
    if (activeLine != null) {
      if (activeLine.getName().equals(phone)) {
        for (Enumeration e = lines.elements(); e.hasMoreElements(); ) {
          Line line = (Line)e.nextElement();
          if (line.getState() == 4) {
            transferCall(phone, line.getName());
          }
        }
      }
      else
        transferCall(phone, activeLine.getName());
    }
  }

  /**
   * When phone names one of the lines, the two lines are joined and then the line that was active
   * is dropped after a one-second pause. Otherwise the call is passed on as a plain transfer,
   * either through processEnter on the active line or directly on the device.
   */
  public void transferCall(String phone, String source) {
    Line sourceLine = getLine(source);
    ResourceStore.toLog("transferCall "+phone+" line="+sourceLine+" activeLine="+activeLine);

    Line destLine = getLine(phone);
    if (destLine != null) {
      // Makes the source active when neither line is, so the join below always starts from the
      // active side.
      if (activeLine != sourceLine && activeLine != destLine)  {
        setActiveLine(sourceLine);
      }

      // Stores the name now, because join may change activeLine before the drop.
      String sname = activeLine.getName();
      boolean transferred;
      if (activeLine == sourceLine) {
        transferred = join(sourceLine, destLine);
      }
      else {
        transferred = join(destLine, sourceLine);
      }

      if (transferred) {
        try {
          Thread.sleep(1000);
        }
        catch (Exception ex) {}
        dropCall(sname);
      }
    }
    else {
      if (sourceLine == activeLine) {
        transferCall(phone);
      }
      else if (activeLine == null) {
        setActiveLine(sourceLine);
        transferCall(phone);
      }
      else {
        device.transferCall(source, phone);
        sourceLine.lineStateChanged(1, phone);
      }
    }
  }

  /**
   * With no active line, the first connected line becomes active. processEnter then transfers
   * according to that line's state.
   */
  public void transferCall(String phone) {
    if (activeLine == null) {
      for (Enumeration e = lines.elements(); e.hasMoreElements(); ) {
        Line line = (Line)e.nextElement();
        if (!line.isConnected())
          continue;
        setActiveLine(line);
        break;
      }
    }
    if (activeLine == null || !activeLine.isConnected())
      return;

    processEnter(phone);
  }

  public void transfer() {
    if (activeLine != null && activeLine.canBeTransferred())
      dropCall(activeLine.getName());
  }

  /**
   * Sends the call to the device's answering machine with screening off, limited to ansmmaxtime. A
   * line that was active stops being active so it no longer takes user input.
   */
  public void answerMachine(String name) {
    Line line = getLine(name);
    device.answerMachine(line.getName(), false, ansmmaxtime);
    line.setAuto();
    if (activeLine == line)
      activeLine = null;
  }

  /**
   * mname is compared with the localized labels set by setLang, so the labels must match the
   * current language. The forward item is matched as a prefix, and the text after it is the target
   * number.
   */
  public void menuCommand(String lineName, String mname) {
    ResourceStore.toLog("menuCommand name="+lineName+" command="+mname);
    if (mname.equals(MENU_ITEMS1[0])) {
      answerCall(lineName);
    }
    else if (mname.equals(MENU_ITEMS1[1])) {
      dropCall(lineName);
    }
    else if (mname.equals(MENU_ITEMS1[2])) {
      holdCall(lineName);
    }
    else if (mname.startsWith(MENU_ITEMS1[3])) {
      // An empty remainder makes forwardCall use the configured forward number.
      forwardCall(lineName, mname.substring(MENU_ITEMS1[3].length()));
    }
    else if (mname.equals(MENU_ITEMS1[4])) {
      answerMachine(lineName);
    }
    else if (mname.equals(MENU_ITEMS2[0])) {
      setActiveLine(lineName);
    }
    else if (mname.equals(MENU_ITEMS2[1])) {
      dropCall(lineName);
    }
    else if (mname.equals(MENU_ITEMS2[2])) {
      device.swapCall(lineName);
    }
    else if (mname.equals(MENU_ITEMS2[3])) {
      device.swapCall(lineName);
    }
    else if (mname.equals(MENU_ITEMS2[4])) {
      device.swapCall(lineName);
    }
    else if (mname.equals(MENU_ITEMS2[5])) {
      transfer();
    }
    else if (mname.equals(MENU_ITEMS2[6])) {
      device.makeConference();
    }
    else if (mname.equals(MENU_ITEMS2[7])) {
      parkCall(lineName, "");
    }
    else if (mname.equals(MENU_ITEMS2[8])) {
      join(lineName);
    }
    else if (mname.equals(MENU_ITEMS2[9])) {
      swapCall(lineName);
    }
  }

  /**
   * With a non-null number only that party is removed from the line's own list; the device
   * receives the number in every case.
   */
  public void dropCall(String lineName, String number) {
    Line line = getLine(lineName);
    if (line != null) {
      device.dropCall(lineName, number);
      if (number != null) {
        line.dropParty(number);
      }
    }
  }

  /**
   * A line that is mid-transfer is swapped back instead of dropped.
   */
  public void dropCall() {
    if (activeLine != null) {
      if (activeLine.isTransferring())
        swapCall(activeLine.getName());
      else
        dropCall(activeLine.getName());
    }
  }

  public void dropCall(String name) {
    device.dropCall(name);
  }

  /**
   * The line is marked before the device rejects the call; the device gets the reject even when no
   * line has that name.
   */
  public void rejectCall(String name) {
    Line line = getLine(name);
    if (line != null) {
      line.setReject();
    }
    device.rejectCall(name);
  }

  public void setConnected(String lineName, String number) {
    Line line = getLine(lineName);
    if (line != null)
      line.setConnected(number);
  }

  /**
   * Does nothing when the active line is already in state 4.
   */
  public void holdCall() {
    ResourceStore.toLog("holdCall activeLine="+activeLine+" state="+(activeLine != null ? activeLine.getState() : -1));
    if (activeLine != null) {
      if (activeLine.getState() != 4) {
        device.swapCall(activeLine.getName());
        activeLine.setHold(true);
      }
    }
  }

  public void resumeCall() {
    ResourceStore.toLog("resumeCall activeLine="+activeLine+" state="+(activeLine != null ? activeLine.getState() : -1));
    if (activeLine != null) {
      if (activeLine.getState() == 4) {
        device.swapCall(activeLine.getName());
        activeLine.setHold(false);
      }
    }
  }

  /**
   * Toggles hold through the device for any state except ringing (2). The line must exist, since
   * its state is read without a null check.
   */
  public void holdCall(String name) {
    Line line = getLine(name);
    ResourceStore.toLog("holdCall line="+line+" state="+line.getState());

    if (line.getState() != 2) {
      device.swapCall(name);
      line.setHold(!line.isHold());
    }
  }

  /**
   * Selecting a line that is not active goes through setActiveLine, which already swaps a state 4
   * line back, so the method returns there.
   */
  public void resumeCall(String name) {
    Line line = getLine(name);
    ResourceStore.toLog("resumeCall line="+line+" state="+line.getState());

    if (line != activeLine) {
      setActiveLine(line);
      return;
    }

    if (line.getState() == 4) {
      device.holdCall(name);
      line.setHold(false);
    }
  }

  /**
   * The lot target is "PARK*" followed by lot, with a leading "!" when the line is not in state 4.
   * For example lot "" on a line in state 3 gives "!PARK*".
   */
  public void parkCall(String lineName, String lot) {
    Line line = getLine(lineName);
    line.setPark();

    String lotnumber = "PARK*"+lot;
    lotnumber = (line.getState() != 4) ? "!"+lotnumber : lotnumber;
    device.transferCall(lineName, lotnumber);
  }

  public void splitCall() {
    if (activeLine == null)
      return;
    device.swapCall(activeLine.getName());
  }

  public void swapCall() {
    if (activeLine == null)
      return;
    swapCall(activeLine);
  }

  public void swapCall(String lineName) {
    swapCall(getLine(lineName));
  }

  /**
   * A line that is not connected is dropped instead. Only states 1 and 4 are swapped; any other
   * state is ignored.
   */
  public void swapCall(Line line) {
    if (!line.isConnected()) {
      device.dropCall(line.getName());
      return;
    }

    int state = line.getState();
    if (state != 1 && state != 4)
      return;

    device.swapCall(line.getName());
  }

  /**
   * An empty phone falls back to fwdNumber. With no usable number the call is not forwarded.
   */
  public void forwardCall(String name, String phone) {
    if (phone.length() == 0)
      phone = fwdNumber;
    if (phone != null && phone.length() > 0) {
      device.forwardCall(name, phone);
    }
  }

  public Line getLine(String lineName) {
    for (Enumeration e = lines.elements(); e.hasMoreElements(); ) {
      Line line = (Line)e.nextElement();
      if (line.getName().equals(lineName)) {
        return line;
      }
    }
    return null;
  }

  public void setActiveLine(String lineName) {
    Line line = getLine(lineName);
    if (line != null)
      setActiveLine(line);
  }

  /**
   * Acts as a toggle. Choosing another line, or the active line while it rings, makes that line
   * active. Choosing the active line again leaves the phone with no active line.
   */
  public synchronized void switchLine(String name) {
    Line line = getLine(name);

    if (line != activeLine || activeLine.getState() == 2) {
      setActiveLine(line);
    }
    else {
      if (activeLine != null)
        activeLine.setActive(false);
      device.setActiveLine(null);
      activeLine = null;
    }
  }

  /**
   * When the cleared line was active and autoresume is set, the loop hands the active role to the
   * last other line whose state is neither 0 nor 8, because it does not break. For example, with B
   * in state 4 and C in state 3 after A, C wins. The device's active line is then synced before
   * the line is cleared.
   */
  public synchronized void clearLine(Line line, boolean autoresume) {
    ResourceStore.toLog("clearLine "+line+" autoresume="+autoresume+" activeLine="+activeLine);
    if (line == activeLine) {
      activeLine = null;
      if (autoresume) {
        for (Enumeration e = lines.elements(); e.hasMoreElements(); ) {
          Line l = (Line)e.nextElement();
          if (l == line)
            continue;
          if (l.getState() == 8 || l.getState() == 0)
            continue;

          activeLine = l;
        }
      }
      device.setActiveLine(activeLine != null ? activeLine.getName() : null);
    }
    device.clearLine(line.getName());
  }

  /**
   * Clears the line object and the device line but leaves activeLine as it is; clearLines resets
   * it afterwards.
   */
  public void clearLine(Line line) {
    line.clear();
    device.clearLine(line.getName());
  }

  public synchronized void clearLines() {
    for (Enumeration e = lines.elements(); e.hasMoreElements(); ) {
      clearLine( (Line)e.nextElement());
    }
    activeLine = null;
    device.setActiveLine(null);
  }

  /**
   * A null name joins the active line with the first other connected line. Naming the active line
   * itself counts as success.
   */
  public boolean join(String lineName) {
    if (activeLine == null)
      return false;
    Line line = null;
    if (lineName == null) {
      for (Enumeration e = getLines().elements(); e.hasMoreElements(); ) {
        Line l = (Line)e.nextElement();
        if (l.isConnected() && l != activeLine) {
          line = l;
          break;
        }
      }
    }
    else {
      line = getLine(lineName);
      if (activeLine == line)
        return true;
    }
    if (line == null)
      return false;

    return join(activeLine, line);
  }

  /**
   * Orders the pair so the active line comes first. When neither line is active, line1 becomes
   * active before the join.
   */
  public boolean join(String lineName1, String lineName2) {
    if (activeLine == null)
      return false;
    Line line1 = getLine(lineName1);
    Line line2 = getLine(lineName2);
    if (line1 == null || line2 == null)
      return false;

    if (activeLine == line1) {
      return join(line1, line2);
    }
    else if (activeLine == line2) {
      return join(line2, line1);
    }
    else {
      setActiveLine(line1);
      return join(line1, line2);
    }
  }

  /**
   * Three cases decide which side stays up. If line2 is a conference, it becomes active and line1
   * is added then dropped. If line1 is still in state 1, the device joins into line2's side and
   * line2 is dropped. Otherwise line2 joins line1 and line2 is dropped. A failed device join
   * returns false with nothing dropped.
   */
  public boolean join(Line line1, Line line2) {
    ResourceStore.toLog("join line1="+line1+" state="+line1.getState()+" line2="+line2+" state="+line2.getState()+" conf="+line2.inConference());

    if (line2.inConference()) {
      setActiveLine(line2);
      try {
        // Short pause after switching the active line before the device join.
        Thread.sleep(500);
      }
      catch (InterruptedException ex) {}
      if (!device.join(line2.getName(), line1.getName()))
        return false;
      line2.setJoined(line1);
      dropCall(line1.getName());
    }
    else if (line1.getState() == 1) {
      if (!device.join(line2.getName(), line1.getName()))
        return false;
      dropCall(line2.getName());
    }
    else {
      if (!device.join(line1.getName(), line2.getName()))
        return false;
      line1.setJoined(line2);
      dropCall(line2.getName());
    }
    return true;
  }

  /**
   * A previous active line in state 3 that is not a conference is swapped on the device before it
   * loses focus. A new active line in state 4 is swapped back, so activating a line also resumes
   * it.
   */
  public void setActiveLine(Line line) {
    ResourceStore.toLog("setActiveLine="+line+" state="+line.getState()+" old="+activeLine);
    if (activeLine != line && activeLine != null) {
      if (activeLine.getState() == 3 &&  !activeLine.isConference())
        device.swapCall(activeLine.getName());
      activeLine.setActive(false);
    }
    device.setActiveLine(line.getName());
    activeLine = line;
    activeLine.setActive(true);
    activeLine.setActive();

    if (activeLine.getState() == 4)
      device.swapCall(line.getName());
  }

  /**
   * Counts lines that hold a call id, whatever their state.
   */
  public int getActiveLinesCount() {
    int cnt = 0;
    for (Enumeration e = lines.elements(); e.hasMoreElements(); ) {
      Line line = (Line)e.nextElement();
      if (line.getCallId() != null)
        cnt++;
    }
    return cnt;
  }

  public boolean isConnected() {
    return activeLine != null && activeLine.getState() == 3;
  }

  /**
   * Records into a "records" folder under dir, created on demand. The file is named by
   * System.currentTimeMillis() with ".wav", and the canonical path goes to both the device and the
   * line.
   */
  public boolean startRecording(String dir) throws Exception {
    ResourceStore.toLog("startRecording path="+dir+" activeLine="+activeLine);
    if (activeLine == null) {
      return false;
    }
    File rdir = new File(dir+"/records");
    if (!rdir.exists()) {
      rdir.mkdirs();
    }
    File f = new File(rdir, System.currentTimeMillis() + ".wav");
    String path = f.getCanonicalPath();
    device.startRecording(activeLine.getName(), path);
    activeLine.setRecordingFile(path);
    return true;
  }

  /**
   * Fax commands apply only to a connected active line; stopFax uses the same guard.
   */
  public void startFax() {
    if (activeLine == null || !activeLine.isConnected())
      return;
    device.startFax(activeLine.getName());
  }

  public void stopFax() {
    if (activeLine == null || !activeLine.isConnected())
      return;
    device.stopFax(activeLine.getName());
  }

  public void keyPressed(char key) {
    device.sendChar(key);
  }

  /**
   * Returns the first line in state 0 that is not the active line, or null when every line is
   * busy.
   */
  public Line getLine() {
    for (Enumeration e = lines.elements(); e.hasMoreElements(); ) {
      Line line = (Line)e.nextElement();
      if (line == activeLine || line.getState() != 0)
        continue;
      return line;
    }
    return null;
  }

  public Line getRingingLine() {
    for (Enumeration e = lines.elements(); e.hasMoreElements(); ) {
      Line line = (Line)e.nextElement();
      if (line.getState() == 2)
        return line;
    }
    return null;
  }

  /**
   * Checks lines in every state, including free ones, and returns the first whose connected number
   * matches.
   */
  public Line findLine(String destination) {
    for (Enumeration e = lines.elements(); e.hasMoreElements(); ) {
      Line line = (Line)e.nextElement();
      if (!destination.equals(line.getConnectedNumber())) {
        continue;
      }
      return line;
    }
    return null;
  }

  /**
   * Only the properties are stored on the line; destination is used just for the log, and the line
   * must exist.
   */
  public void setOutgoingCall(String lineName, String destination, Map properties) {
    Line line = getLine(lineName);
    line.setCallProperties(properties);
    ResourceStore.toLog("setOutgoingCall activeLine="+activeLine+" lineName="+lineName+" connectedNumber="+destination+" props="+properties);
  }

  /**
   * Returns the line now handling the caller, or null when the call is turned away. A new caller
   * is refused while the active line is dialing (state 1) or ringing with a call id. A caller
   * already in the active line's conference gets that line back.
   */
  public synchronized Line setIncomingCall(String destination, String connectedNumber, Map properties) {
    ResourceStore.toLog("setIncomingCall activeLine="+activeLine+" callingNumber="+connectedNumber+" props="+properties);

    if (activeLine != null) {
      if (activeLine.getState() == 2 && activeLine.getCallId() != null || activeLine.getState() == 1) {
        return null;
      }
      String confId = activeLine.getConferenceId();
      if (confId != null) {
        // The conference id is a "#"-separated list of numbers, and each part is compared with the
        // caller.
        String[] confIds = confId.split("#");
        for (int i = 0; i < confIds.length; i++) {
          if (confIds[i].equals(connectedNumber))
            return activeLine;
        }
      }
    }

    for (Enumeration e = lines.elements(); e.hasMoreElements(); ) {
      Line line = (Line)e.nextElement();

      if (line.getState() == 0 || !connectedNumber.equals(line.getConnectedNumber()))
        continue;
      ResourceStore.toLog("setIncomingCall line="+line+" state="+line.getState()+" r="+line.getReject());

      // A repeat signal for a line that is already ringing just refreshes its properties. It is
      // refused when the line already has a call id and the new properties are not empty.
      if (line.getState() == 2) {
        if (line.getCallId() != null && !properties.isEmpty()) {
          return null;
        }
        line.setCallProperties(properties);
        return line;
      }
      // When this number is already being dialed out on a line and destination's hash code is
      // greater than the caller's, an IllegalStateException is thrown.
      if (line.getState() == 1 && destination != null && destination.hashCode() > connectedNumber.hashCode()) {
        throw new IllegalStateException();
      }
    }
    Line line = getLine();
    if (line == null) {
      return null;
    }
    line.setConnectedNumber(connectedNumber);
    line.setCallProperties(properties);
    line.setState(2);

    // An incoming call with no properties is dropped at once, but its line is still returned.
    if (properties.isEmpty()) {
      dropCall(line.getName());
      return line;
    }

    // Counts lines with call ids at this point, after the new line took state 2. Auto answer needs
    // the count to be exactly 1; the overflow mode wins when the count is greater than maxinlines,
    // for example 3 with the default of 2; otherwise autohold applies.
    int lines = getActiveLinesCount();

    int ansMode = ANSWER_INTERACTIVE;

    if (lines == 1 && autooffhook) {
      ansMode = ANSWER_AUTO;
    }
    else if (lines > maxinlines) {
      ansMode = extansMode;
    }
    else if (autohold) {
      ansMode = ANSWER_HOLD;
    }

    ResourceStore.toLog("setIncomingCall line="+line+" activeLine="+activeLine+" lines="+lines+" maxinlines="+maxinlines+" ansMode="+ansMode+" props="+properties);

    if (ansMode != ANSWER_INTERACTIVE) {
      switch (ansMode) {
        case ANSWER_MACHINE:
          setAnswerTimer(line, 1000, ANSWER_MACHINE);
          break;
        case ANSWER_AUTO:
          setAnswerTimer(line, offhookdelay, ANSWER_AUTO);
          break;
        case ANSWER_HOLD:
          setAnswerTimer(line, holddelay, ANSWER_HOLD);
          break;
        case ANSWER_FWD:
          device.forwardCall(line.getName(), fwdNumber);
          break;
        // Busy clears the line locally and returns null, so the caller is not given a line.
        case ANSWER_BUSY:
          line.clear();
          return null;
      }
      return line;
    }

    // With no other line holding a call id, the ringing line becomes active so Enter answers it.
    if (lines == 0)
      setActiveLine(line);

    // Answering machine autorun runs even in interactive mode; the Answer thread acts only if the
    // line is still ringing when its delay ends.
    if (ansmauto) {
      setAnswerTimer(line, ansmdelay, ANSWER_MACHINE);
    }

    line.fireAction("arise");

    return line;
  }

  /**
   * The header's first ";" part is the calling number, and the other parts are key=value pairs, of
   * which "to" and "id" are used. A part without "=" throws inside the try, and the error is only
   * printed. When no parameters are set, the application string itself is the template and only
   * the substitution is done.
   */
  public void setCallInfo(String header, String ip, String cid) {
    if (!execapp)
      return;
    String mycommand = application;

    if (mycommand == null || mycommand.length() == 0)
      return;

    try {
      String[] parts = header.split(";");
      String callingnumber = parts[0];
      // A calling number ending in "***" starts nothing.
      if (callingnumber.endsWith("***"))
        return;

      Hashtable htable = new Hashtable();

      for (int i = 1; i < parts.length; i++) {
        int eq = parts[i].indexOf("=");
        htable.put(parts[i].substring(0,eq), parts[i].substring(eq+1));
      }

      String runFile = application;
      String parameters = apprms;
      if (parameters.length() == 0) {
        parameters = application;
        runFile = null;
      }
      // Index order matches the marks in fillParameters: $ caller, * to, ~ id, | ip, ^ cid.
      Object[] values = new Object[] {callingnumber, htable.get("to"), htable.get("id"), ip, cid};

      if (runFile == null) {
        parameters = fillParameters(new String[] {parameters}, 0, values)[0];
        if (parameters.startsWith("http://")) {
          new URI(parameters);
        }
      }
      else {
        String[] cmdarray = getParametersArray(runFile, parameters);
        // For a Java class the array holds only arguments, so substitution starts at 0; for a
        // program, index 0 is its path and is left as is.
        cmdarray = fillParameters(cmdarray, application.endsWith(".class") ? 0 : 1, values);

        if (application.endsWith(".class")) {
          String cname = application.substring(0, application.lastIndexOf('.'));
          // The class name is application without its ".class" suffix; its static main(String[])
          // is called with the filled array.
          Class cl = Class.forName(cname);
          cl.getMethod("main", new Class[] {cmdarray.getClass()}).invoke(null, new Object[] {cmdarray});
        }
        else {
          Runtime.getRuntime().exec(cmdarray);
        }
      }
      // After a one-second pause, the first free line that is not active is told to "arise".
      Thread.sleep(1000);

      Line line = null;
      for (Enumeration e = lines.elements(); e.hasMoreElements(); ) {
        Line l = (Line) e.nextElement();
        if (l == activeLine || l.getState() != 0)
          continue;
        line = l;
        break;
      }
      if (line != null) {
        line.fireAction("arise");
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Replaces each mark character with its value in values, but each mark only once across the
   * whole array, since used is shared by all args. For example, with start 1, ["-n","$","$x"]
   * becomes ["-n", caller, "$x"]. A null value is appended as "null".
   */
  private static String[] fillParameters(String[] args, int start, Object[] values) {
    String marks = "$*~|^";
    boolean[] used = new boolean[marks.length()];
    String[] result = new String[args.length];
    for (int i = 0; i < args.length; i++) {
      if (i < start) {
        result[i] = args[i];
        continue;
      }
      StringBuilder sb = new StringBuilder();
      String arg = args[i];
      for (int j = 0; j < arg.length(); j++) {
        char c = arg.charAt(j);
        int m = marks.indexOf(c);
        if (m != -1 && !used[m]) {
          used[m] = true;
          sb.append(values[m]);
        }
        else {
          sb.append(c);
        }
      }
      result[i] = sb.toString();
    }
    return result;
  }

  /**
   * Splits on spaces but keeps a double-quoted run as one argument when the quote opens the string
   * or follows a space. For example, command "app" with -a "x y" b gives ["app","-a","x y","b"]. A
   * class command is not added.
   */
  private String[] getParametersArray(String command, String parameters) {
    Vector v = new Vector();
    if (command.length() > 0 && !command.endsWith(".class"))
      v.add(command);

    int spos = parameters.indexOf('"');
    while (spos != -1) {

      // A quote inside a word is not treated as an opening quote; the search moves on to the next
      // one.
      if (spos > 0 && parameters.charAt(spos-1) != ' ') {
        spos = parameters.indexOf('"', spos + 1);
        continue;
      }

      StringTokenizer st = new StringTokenizer(parameters.substring(0, spos), " ");
      while (st.hasMoreTokens()) {
        v.addElement(st.nextToken());
      }
      parameters = parameters.substring(spos);

      int qpos = parameters.indexOf('"', 1);
      // With no closing quote the rest is split on spaces, so the quote character stays in a
      // token.
      if (qpos == -1)
        break;

      v.addElement(parameters.substring(1, qpos));
      parameters = parameters.substring(qpos + 1);
      spos = parameters.indexOf('"');
    }
    StringTokenizer st = new StringTokenizer(parameters, " ");
    while (st.hasMoreTokens()) {
      v.addElement(st.nextToken());
    }
    String[] cmdarray = new String[v.size()];
    v.copyInto(cmdarray);
    return cmdarray;
  }

  /**
   * Video is enabled only when the line is still ringing and the device's video mode is not -1.
   */
  public void answerCall(String lineName) {
    setActiveLine(lineName);
    if (activeLine.getState() == 2)
      activeLine.setVideo(device.getVideoMode() != -1);
  }

  /**
   * Enter acts on the active line. With none, the first ringing line is taken, or else the first
   * line for a non-empty number; an empty list would make firstElement throw. Its state then
   * chooses the action: answer when ringing, dial when free, transfer when in a call or on hold.
   */
  public synchronized void processEnter(String phoneNumber) {
    if (activeLine == null) {
      Line line = null;
      for (Enumeration e = lines.elements(); e.hasMoreElements(); ) {
        Line l = (Line)e.nextElement();
        if (l.getState() == 2) {
          line = l;
          break;
        }
      }

      if (line == null) {
        if (phoneNumber.length() == 0)
          return;
        line = (Line)lines.firstElement();
      }
      setActiveLine(line);
      line.setActive(true);
    }
    int state = activeLine.getState();
    ResourceStore.toLog("processEnter activeLine="+activeLine+" number="+phoneNumber+" linestate="+state);


    if (state == 11 || state == 12) {
      // no action in these states
    }
    else if (state == 2) {
      device.answerCall();
      activeLine.setActive(true);
    }
    else if (phoneNumber.equals("video_call")) {
      if (state == 3 || state == 5) {
        new Thread() {
          public void run() {
            device.reinvite(activeLine.getName());
          }
        }.start();
      }
    }
    else if (!phoneNumber.equals("")) {

      switch (state) {
        case 0:
          makeCall(phoneNumber, activeLine);
          break;
        // States 10, 3 and 5 first swap the call, then fall through to the state 4 transfer; other
        // states do nothing.
        case 10:
        case 3:
        case 5:
          device.swapCall(activeLine.getName());
          // fall through
        case 4:
          device.transferCall(phoneNumber);
          activeLine.lineStateChanged(1, phoneNumber);
      }
    }
  }

  /**
   * Only an empty actionId builds the forward list, holding the configured number when one is set.
   */
  public void lineActionMenu(Line ln, int x, int y, String actionId) {
    Vector vFwd = null;
    if (actionId.length() == 0) {
      vFwd = new Vector();
      if (fwdNumber != null && fwdNumber.length() > 0) {
        vFwd.add(fwdNumber);
      }
    }
    ln.showActionMenu(activeLine, x, y, vFwd, actionId);
  }

  public void lineActionMenu(Line ln, int x, int y) {
    ln.showActionMenu(activeLine, x, y, null, "");
  }

  public void setAnswerTimer(Line line, int timeout, int ansMode) {
    (new Answer(line, timeout, ansMode)).start();
  }

  /**
   * Runs a delayed answer action on its own thread. It acts only if the line is still ringing when
   * the delay ends, and it holds the Lines lock while acting.
   */
  class Answer extends Thread {
    Line line;
    int timeout;
    int ansmode;

    public Answer(Line l, int timeout, int ansMode) {
      line = l;
      this.timeout = timeout;
      ansmode = ansMode;
    }

    public synchronized void run() {
      try {
        // Waits on this thread's own monitor, which run holds because it is synchronized; an
        // interrupt just ends the wait early.
        wait(timeout);
      }
      catch (InterruptedException ex) {}

      synchronized (Lines.this) {
      if (line.getState() != 2)
        return;

      switch (ansmode) {
        case ANSWER_AUTO:
          setActiveLine(line);
          line.setActive(true);
          break;
        case ANSWER_HOLD:
          device.answerOnHold(line.getName());
          line.setHold(true);
          break;
        case ANSWER_BUSY:
          device.dropCall(line.getName());
          break;
        case ANSWER_FWD:
          device.forwardCall(line.getName(), fwdNumber);
          break;
        // Interactive mode also falls through to the answering machine here, with the screening
        // setting applied.
        case ANSWER_INTERACTIVE:
        case ANSWER_MACHINE:
          device.answerMachine(line.getName(), ansmscreening, ansmmaxtime);
          line.setAuto();
      }
      }
    }

  }
}
