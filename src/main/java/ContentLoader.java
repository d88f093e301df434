/*
 * Fetches server-delivered text in a background thread, shows it on MainScreen instances and paces
 * how often that happens using a time interval. Request payloads are scrambled and then
 * base-converted before a NetworkRequestThread sends them, and replies are decoded in reverse
 * order. The replies are parsed from XML-like tags, and styled text is split into Font/String
 * pairs that layoutText positions. The constructor restores session state from the "zelfi" record
 * store and reads limits from /key.txt. run blocks on loadLock until wakeLoader notifies it, then
 * shows content and blocks on pauseLock until resumeWaiting. finishAd restarts the interval, saves
 * state, releases showAd callers waiting on displayLock and restores the screen that showAd saved.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * A Thread whose run loop does the fetching; the static helpers handle encoding, tag parsing and
 * text layout, and are used without an instance.
 */
public final class ContentLoader extends Thread {
    /**
     * When false, requestData returns replies undecoded; showAd sets it before each scheduled
     * fetch.
     */
    public static boolean encodingEnabled = true;
    public static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public boolean updatePrompted = false;
    private boolean paused = false;
    /**
     * Used only as a monitor for the paused flag.
     */
    private Vector pauseLock = new Vector();
    /**
     * Set from the first line of /key.txt, up to "?id=", and blanked to "" when it does not start
     * with one of the two accepted prefixes.
     */
    private static String baseUrl;
    /**
     * Null until the first reply yields an <i> value; it is persisted by saveState and sent as <i>
     * on later requests.
     */
    private static String sessionId;
    /**
     * Saved next to the wml text in the "zelfiwml" store and appended to the openWebPage request.
     */
    public static String webInfo;
    /**
     * Server-sent <ei> value in the form "sysprops;appprops", with each side comma-separated;
     * buildDeviceInfo consumes it once and then clears it.
     */
    private String propertyList;
    private static Random random = new Random(System.currentTimeMillis());
    private String homeUrl = "http://portal.example/";
    private int minIntervalMs = 60000;
    private int maxIntervalMs = 300000;
    private String gameId;
    private long lastShownTime;
    private Displayable savedDisplay;
    private MainScreen contentScreen;
    /**
     * Milliseconds measured by finishAd and sent as <t> on the next request; run resets it to 0
     * once a reply arrives.
     */
    private long storedTimestamp;
    /**
     * Stored as a single byte; run sets it to 2 after a successful reply, and each error lowers it
     * until 0 ends the MIDlet.
     */
    private int retryCount;
    private String appId;
    private Display display;
    public MIDlet midlet;
    /**
     * markerFound, markerOffset and searchOffset form readNextValue's cursor through one reply and
     * are reset when run leaves its inner loop.
     */
    private boolean markerFound = false;
    private int markerOffset = 0;
    private int searchOffset = 0;
    /**
     * Starts at minIntervalMs and switches to maxIntervalMs after the first ad, so only the first
     * wait is the short one.
     */
    private long adIntervalMs;
    private MainScreen loadingScreen;
    private Object displayLock;
    private Object loadLock;
    
    /**
     * The payload is scrambled and then transcoded; the worker is polled every 100 ms, and the
     * loop ends only once worker.result is non-null. A result of "-1" raises SecurityException and
     * "-2" raises a TimeOut Exception. With waitForResponse false, "" is returned at once and the
     * worker's result is never read.
     */
    public static String requestData(String data, String url, boolean allowTimeout,
            boolean waitForResponse) throws Exception {
        String payload = data;
        payload = scrambleText(payload, true);
        payload = transcodeText(payload, true);
        NetworkRequestThread worker = new NetworkRequestThread(payload, url, allowTimeout);
        worker.start();
        if (waitForResponse) {
            while (worker.result == null) {
                sleep(100);
            }
            if (worker.result.equals("-1")) {
                throw new SecurityException();
            } else if (worker.result.equals("-2")) {
                throw new Exception("TimeOut");
            }
            
            String response = worker.result;
            // Decoding mirrors encoding in reverse order (transcode first, then unscramble), and
            // happens only when both encodingEnabled and allowTimeout are true.
            if (encodingEnabled && allowTimeout) {
                response = transcodeText(response, false);
                response = scrambleText(response, false);
            }
            
            return response;
        } else {
            return "";
        }
    }
    
    /**
     * itemId wins over deviceId, and imageId over scaledImageId. A negative timestamp is omitted,
     * but 0 is sent. For example, deviceId "42", timestamp 0, gameId "abcde" and no propertyList
     * give "<di>42</di><gi>abcde</gi><t>0</t>".
     */
    public final String buildRequest(String itemId, String deviceId, String imageId,
            String scaledImageId, long timestamp, String nrValue, String naValue) {
        StringBuffer buffer = new StringBuffer();
        if (itemId != null) {
            buffer.append("<i>" + itemId + "</i>");
        } else if (deviceId != null) {
            buffer.append("<di>" + deviceId + "</di>");
        }
        
        if (gameId != null) {
            buffer.append("<gi>" + gameId + "</gi>");
        }
        
        if (imageId != null) {
            buffer.append("<im>" + imageId + "</im>");
        } else if (scaledImageId != null) {
            buffer.append("<si>" + scaledImageId + "</si>");
        }
        
        if (timestamp >= 0L) {
            buffer.append("<t>" + timestamp + "</t>");
        }
        
        if (nrValue != null) {
            buffer.append("<nr>" + nrValue + "</nr>");
        }
        
        if (naValue != null) {
            buffer.append("<na>" + naValue + "</na>");
        }
        
        // buildDeviceInfo clears propertyList, so device info goes out with only one request.
        if (propertyList != null) {
            buffer.append(buildPlatformInfo() + buildDeviceInfo());
        } else if (System.currentTimeMillis() % 100L == 0L) {
            buffer.append(buildPlatformInfo());
        }
        
        return buffer.toString();
    }
    
    public static String getSessionId() {
        return sessionId;
    }
    
    /**
     * The open tag comes from the close tag by dropping everything up to the slash, so "</i>"
     * gives "<i>". Only the first occurrence is read, and both an absent close tag and empty
     * content give null. For example, "<a><i>7</i>" with "</i>" gives "7".
     */
    public static String extractTag(String text, String closeTag) {
        String openTag = "<" + closeTag.substring(closeTag.indexOf("/") + 1);
        String value = null;
        if (text.indexOf(closeTag) < 0) {
            return null;
        }
        
        String section = text.substring(text.indexOf(openTag), text.indexOf(closeTag) +
                closeTag.length());
        if (section.indexOf(closeTag) > 0) {
            value = section.substring(section.indexOf(openTag) + openTag.length(), section
                    .indexOf(closeTag));
        }
        
        if (value != null && value.equals("")) {
            return null;
        }
        
        return value;
    }
    
    /**
     * Takes alternating Font/String pairs, as produced by parseStyledText, and returns a flat
     * vector of four-element groups: font, text, x and y. Text that overflows is cut by
     * wrapTextLine, and the rest is queued as a new pair for later processing. With justify set,
     * each finished line is centred by adding (width - lineWidth) / 2 + startX to its x values.
     */
    public static Vector layoutText(Vector textParts, int width, int startX, int startY,
            boolean justify) {
        Vector segments = new Vector();
        Vector lines = new Vector();
        int currentY = startY + largeBoldFont.getHeight() / 2;
        int currentX = 0;
        int segmentIndex = 0;
        // textIndex always stays one ahead of segmentIndex, pointing at the String that follows
        // each Font.
        int textIndex = 1;
        int lineWidth = 0;
        int lineWidthForJustify = 0;
        int wordCount = 0;
        
        for (int i = 0; i < textParts.size(); i += 2) {
            segments.addElement(textParts.elementAt(i));
            segments.addElement(textParts.elementAt(i + 1));
            
            // The bound is re-evaluated on every pass, so pairs appended for newline or wrap
            // remainders are laid out in the same pass.
            for (int j = 0; j < segments.size() / 2; j++) {
                int remainderAdded = 0;
                boolean foundNewline = false;
                if (segmentIndex >= segments.size()) {
                    break;
                }
                
                Font font = (Font) segments.elementAt(segmentIndex);
                String text;
                // The part before the newline stays in place and the rest is appended as a new
                // pair. If the newline was the last character, the "\n" is put back so the
                // line-end check below still sees it.
                if (("" + segments.elementAt(textIndex)).indexOf("\n") != -1) {
                    text = "" + segments.elementAt(textIndex);
                    if (text.indexOf("\n") != -1) {
                        segments.setElementAt(text.substring(0, text.indexOf("\n")), textIndex);
                        String remaining = text.substring(text.indexOf("\n") + 1);
                        if (remaining.length() > 0) {
                            segments.addElement(font);
                            segments.addElement(remaining);
                            remainderAdded = 1;
                        } else if (remaining.length() == 0) {
                            segments.setElementAt(segments.elementAt(textIndex) + "\n", textIndex);
                        }
                        
                        foundNewline = true;
                    }
                }
                
                // The width is measured against the running lineWidth, so a segment that fits
                // alone can still overflow what is left of the line.
                if (lineWidth + font.stringWidth((String) segments.elementAt(textIndex)) > width) {
                    text = wrapTextLine((String) segments.elementAt(textIndex), width,
                            lineWidth, font);
                    
                    lineWidth = 0;
                    if (remainderAdded != 1) {
                        segments.addElement(font);
                        // With no pending remainder pair, the text past the wrapped prefix becomes
                        // a new pair. Otherwise it is merged, with a newline, into the segment two
                        // slots ahead.
                        segments.addElement(((String) segments.elementAt(textIndex)).substring(text.length(),
                                ((String) segments.elementAt(textIndex)).length()));
                    } else {
                        segments.setElementAt(((String) segments.elementAt(textIndex))
                                .substring(text.length(), ((String) segments.elementAt(textIndex))
                                .length()) + "\n" + segments.elementAt(textIndex + 2), textIndex + 2);
                    }
                    
                    segments.setElementAt(text, textIndex);
                    foundNewline = true;
                } else {
                    lineWidth += font.stringWidth((String) segments.elementAt(textIndex));
                }
                
                lines.addElement(font);
                text = (String) segments.elementAt(textIndex);
                if (text.endsWith(" \n")) {
                    text = text.substring(0, text.indexOf(" \n"));
                } else if (text.endsWith("\n")) {
                    text = text.substring(0, text.indexOf("\n"));
                }
                
                lines.addElement(text);
                lines.addElement(new Integer(currentX));
                if (font != largeBoldFont) {
                    lines.addElement(new Integer(currentY + 1));
                } else {
                    // Large text is lifted by half the height difference; for example, heights 20
                    // and 14 give a difference of 6, so y moves up by 3.
                    int heightDiff = largeBoldFont.getHeight() - plainFont.getHeight();
                    lines.addElement(new Integer(currentY + 1 - heightDiff / 2));
                }
                
                lineWidthForJustify += font.stringWidth((String) segments.elementAt(textIndex));
                // A line ends on a newline, on a wrap, or at the last segment of the last input
                // pair.
                if (foundNewline || ((String) segments.elementAt(textIndex))
                        .endsWith("\n") || i + 1 == textParts.size() - 1 && textIndex == segments.size() - 1) {
                    if (justify) {
                        // For example, width 100, line width 60 and startX 10 give an offset of 30
                        // for every word on the line.
                        int offset = (width - lineWidthForJustify) / 2 + startX;
                        // x positions sit every fourth element, starting two from the end
                        int lastX = lines.size() - 2;
                        // wordCount counts the earlier segments on this line, so the range covers
                        // them and the last one.
                        int firstX = lastX - 4 * wordCount;
                        for (int k = lastX; k >= firstX; k -= 4) {
                            lines.setElementAt(new Integer(((Integer) lines
                                    .elementAt(k)).intValue() + offset), k);
                            wordCount = 0;
                            lineWidthForJustify = 0;
                        }
                    }
                    
                    currentY += font.getHeight() + 1;
                    currentX = 0;
                    lineWidth = 0;
                } else {
                    // Segments on the same line are separated by a 1-pixel gap.
                    currentX += font.stringWidth((String) segments.elementAt(textIndex)) + 1;
                    wordCount++;
                }
                
                segmentIndex += 2;
                textIndex += 2;
            }
        }
        
        return lines;
    }
    
    /**
     * Carriage returns become spaces and the first <hg>…</hg> block is dropped. <g> text maps to
     * largeBoldFont, <b> text to boldFont and the rest to plainFont. For example, "Hi <b>you</b>"
     * gives plain "Hi " followed by bold "you". A space is split off as its own segment only when
     * it starts the remaining text.
     */
    public static Vector parseStyledText(String data) {
        String payload = data.replace('\r', ' ');
        if (payload.indexOf("<hg>") != -1 && payload.indexOf("</hg>") != -1) {
            payload = payload.substring(0, payload.indexOf("<hg>"))
                    + payload.substring(payload.indexOf("</hg>") +
                            "</hg>".length(), payload.length());
        }
        
        Vector output = new Vector();
        int largeTagLength = "<g>".length() + "</g>".length();
        int boldTagLength = "<b>".length() + "</b>".length();
        String segment = null;
        
        while (payload.length() > 0) {
            int largeIdx = payload.indexOf("<g>");
            int boldIdx = payload.indexOf("<b>");
            int spaceIdx = payload.indexOf(" ");
            
            if (largeIdx == 0) {
                output.addElement(largeBoldFont);
                segment = extractTag(payload, "</g>");
                // extractTag gives null for an empty tag pair
                if (segment == null) {
                    segment = "";
                }
                // Both tags are skipped along with the content; for example, "<g>Hi</g>" consumes
                // 2 + 7 = 9 characters.
                payload = payload.substring(segment.length() + largeTagLength);
            } else if (boldIdx == 0) {
                output.addElement(boldFont);
                segment = extractTag(payload, "</b>");
                if (segment == null) {
                    segment = "";
                }
                payload = payload.substring(segment.length() + boldTagLength);
            } else if (spaceIdx == 0) {
                output.addElement(plainFont);
                segment = payload.substring(0, 1);
                payload = payload.substring(1, payload.length());
            } else {
                output.addElement(plainFont);
                // Plain text runs up to whichever tag comes first; with neither present, the whole
                // rest is taken.
                if (largeIdx < boldIdx && largeIdx != -1 || largeIdx > 0 && boldIdx == -1) {
                    segment = payload.substring(0, largeIdx);
                    payload = payload.substring(largeIdx, payload.length());
                } else if (boldIdx < largeIdx && boldIdx != -1 || boldIdx > 0 && largeIdx == -1) {
                    segment = payload.substring(0, boldIdx);
                    payload = payload.substring(boldIdx, payload.length());
                } else {
                    segment = payload;
                    payload = payload.substring(segment.length());
                }
            }
            
            output.addElement(segment);
        }
        
        return output;
    }
    
    /**
     * Maps the <hg> content "v1", "v2" or "v3" to 1, 2 or 3; any other content, or a missing tag,
     * gives 0.
     */
    public static int parseVersion(String tag) {
        String version = extractTag(tag, "</hg>");
        if (version != null) {
            if (version.equals("v1")) {
                return 1;
            }
            
            if (version.equals("v2")) {
                return 2;
            }
            
            if (version.equals("v3")) {
                return 3;
            }
        }
        
        return 0;
    }
    
    /**
     * Keeps baseUrl up to and including its last slash and appends url; for example, "a/b/c.php"
     * with "d" gives "a/b/d".
     */
    public static String resolvePath(String url) {
        StringBuffer buffer = new StringBuffer();
        String parsedForSlash = baseUrl;
        
        while (parsedForSlash.indexOf("/") != -1) {
            buffer.append(parsedForSlash.substring(0, parsedForSlash.indexOf("/") + 1));
            parsedForSlash = parsedForSlash.substring(parsedForSlash.indexOf("/") + 1);
        }
        
        buffer.append(url);
        return buffer.toString();
    }
    
    /**
     * The last decimal digit of the absolute value of a random int.
     */
    public static int randomDigit() {
        return Math.abs(random.nextInt()) % 10;
    }
    
    /**
     * The array has one more slot than there are delimiters, so "a,,b" gives ["a", "", "b"], and
     * text with no delimiter gives a one-element array.
     */
    public static String[] splitString(String parsedText, char delimiter) {
        int len = parsedText.length();
        int size = 0;
        for (int i = 0; i < len; i++) {
            if (parsedText.charAt(i) == delimiter) {
                size++;
            }
        }
        
        String[] result = new String[size + 1];
        for (int i = 0; i < result.length; i++) {
            if (i == size) {
                result[i] = parsedText;
            } else {
                result[i] = parsedText.substring(0, parsedText.indexOf(delimiter));
                parsedText = parsedText.substring(parsedText.indexOf(delimiter) + 1, parsedText.length());
            }
        }
        
        return result;
    }

    
    /**
     * loadState and loadConfig run before adIntervalMs is set, so the first showAd can only
     * trigger a fetch once minIntervalMs, possibly lowered by /key.txt, has passed since
     * construction.
     */
    public ContentLoader(MIDlet midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        lastShownTime = System.currentTimeMillis();
        displayLock = new Vector();
        loadLock = new Vector();
        loadState();
        loadConfig();
        adIntervalMs = minIntervalMs;
        loadingScreen = new MainScreen(this, null, 3);
    }
    
    /**
     * After wakeLoader, loadLock stays held for the whole cycle, so another wakeLoader call blocks
     * until this thread waits again.
     */
    public final void run() {
        while (true) {
            try {
                synchronized (loadLock) {
                    loadLock.wait();
                    showScreenWithInfo(loadingScreen);
                    sleep(500L);
                    String data;
                    // The first contact sends appId as <di> and keeps the <i> value from the reply
                    // as the session; later contacts send that session as <i>.
                    if (sessionId == null) {
                        data = buildRequest(null, appId, null, null, storedTimestamp, null, null);
                        String result = requestData(data, baseUrl, true, true);
                        sessionId = extractTag(result, "</i>");
                        data = result;
                    } else {
                        String request = buildRequest(sessionId, null, null, null, storedTimestamp, null, null);
                        data = requestData(request, baseUrl, true, true);
                    }
                    
                    boolean loopFlag = true;
                    // Shows successive <w> items from the same reply; each item waits for
                    // resumeWaiting, and the loop ends once readNextValue finds no further marker.
                    while (true) {
                        storedTimestamp = 0L;
                        propertyList = extractTag(data, "</ei>");
                        setContent(readNextValue(data, "</w>"));
                        retryCount = 2;
                        saveState();
                        sleep(3000L);
                        if (!markerFound) {
                            loopFlag = false;
                        }
                        
                        MainScreen.returnDirect = markerFound;
                        // paused is set before the screen gets its commands, so a resumeWaiting
                        // triggered from that screen cannot arrive before the flag and be
                        // overwritten.
                        markPaused();
                        contentScreen.showCommands();
                        waitWhilePaused();
                        if (!loopFlag) {
                            searchOffset = 0;
                            markerOffset = 0;
                            break;
                        }
                    }
                }
            } catch (SecurityException se) {
                // A "-1" server result arrives here as SecurityException; every other failure goes
                // to the Exception branch.
                showErrorAlert(0);
            } catch (Exception ex) {
                showErrorAlert(1);
            }
        }
    }
    
    /**
     * Once adIntervalMs has passed since lastShownTime, the caller's screen is saved for finishAd,
     * an AdTask is scheduled and the loading screen is shown. Before that, the given screen is
     * simply shown. With waitForDisplay, the caller blocks until finishAd notifies displayLock; an
     * interrupt also ends the wait.
     */
    public final void showAd(Displayable display, boolean waitForDisplay, boolean encodeContent) {
        synchronized (displayLock) {
            if (System.currentTimeMillis() - lastShownTime >= adIntervalMs) {
                savedDisplay = display;
                // The caller's encodeContent flag counts only for the second accepted URL prefix;
                // every other base URL always decodes.
                encodingEnabled = baseUrl.startsWith("http://ads.example/03/pa") ? encodeContent : true;
                new AdTask(this).scheduleOnce(0L);
                Display.getDisplay(midlet).setCurrent(loadingScreen);
                adIntervalMs = maxIntervalMs;
                if (waitForDisplay) {
                    try {
                        displayLock.wait();
                    } catch (InterruptedException ie) {
                    
                    }
                }
            } else {
                this.display.setCurrent(display);
            }
        }
    }
    
    /**
     * Shows the stored wml text once per instance, then throws MIDletStateChangeException to the
     * caller. Setting updatePrompted also makes the next finishAd destroy the MIDlet with
     * cleanupRMS set. loadWmlState resets retryCount to 2 as a side effect.
     */
    public final void showUpdatePrompt(MIDlet midlet) throws MIDletStateChangeException {
        String wml = loadWmlState();
        if (wml != null && wml.length() > 0 && !updatePrompted) {
            MainScreen.returnDirect = false;
            MainScreen screen = new MainScreen(this, wml, 5);
            Display.getDisplay(midlet).setCurrent(screen);
            updatePrompted = true;
            throw new MIDletStateChangeException();
        }
    }
    
    public final void wakeLoader() {
        synchronized (loadLock) {
            loadLock.notifyAll();
        }
    }
    
    private void markPaused() {
        paused = true;
    }
    
    public final void resumeWaiting() {
        paused = false;
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }
    
    /**
     * The loop re-checks the flag after each wakeup, so only a resumeWaiting that clears paused
     * lets run continue.
     */
    private final void waitWhilePaused() throws InterruptedException {
        synchronized (pauseLock) {
            while (paused) {
                pauseLock.wait();
            }
        }
    }
    
    /**
     * With no retries left, an info alert is shown for 3 s ahead of the screen, and the thread
     * sleeps through it.
     */
    private void showScreenWithInfo(MainScreen screen) {
        if (retryCount == 0) {
            try {
                Alert info = new Alert("Acme SMS - Info",
                        "Acme’s games are financed by adverts. Thank you for your interest.", null,
                        AlertType.INFO);
                info.setTimeout(3000);
                Display.getDisplay(midlet).setCurrent(info, screen);
                sleep(3000L);
            } catch (Exception ex) {
            
            }
        } else {
            Display.getDisplay(midlet).setCurrent(screen);
        }
    }
    
    /**
     * SecurityException (type 0) takes message set 1 and other errors take set 0. At retryCount 0
     * the MIDlet is destroyed without record-store cleanup after a 4 s alert. Otherwise one retry
     * is used and finishAd(0L) returns to the saved screen, which stores the current clock value
     * itself as storedTimestamp.
     */
    private void showErrorAlert(int errorType) {
        try {
            StringBuffer buffer = new StringBuffer();
            if (errorType == 0) {
                buffer.append(getErrorMessage(1));
            } else {
                buffer.append(getErrorMessage(0));
            }
            
            Alert alert = new Alert("Fehler", buffer.toString(), null, AlertType.ERROR);
            alert.setTimeout(4000);
            if (retryCount == 0) {
                saveState();
                display.setCurrent(alert);
                sleep(4000L);
                destroyMidlet(midlet, false);
            } else {
                retryCount--;
                saveState();
                display.setCurrent(alert, savedDisplay);
                sleep(4000L);
                finishAd(0L);
            }
        } catch (Exception ex) {
        
        }
    }
    
    /**
     * Walks through "<w>" items separated by the marker "<ww></ww></w>". markerFound reports
     * whether another marker follows, and markerOffset adds up marker positions across calls. When
     * a marker follows, the value is cut at "<ww>"; otherwise it is cut at the close tag. Empty
     * content gives null.
     */
    private String readNextValue(String text, String closeTag) {
        int index = -1;
        String openTag = "<" + closeTag.substring(closeTag.indexOf("/") + 1);
        String value = null;
        if (markerOffset > 0) {
            // Later calls skip past the previous marker, by its own length, before looking for the
            // next one.
            String searchText = text.substring(markerOffset + "<ww></ww></w>".length(), text.length());
            if (searchText.indexOf("<ww></ww></w>") >= 0) {
                index = searchText.indexOf("<ww></ww></w>") + "<ww></ww></w>".length();
            }
        } else if (text.indexOf("<w>") > 0) {
            String searchText = text.substring(text.indexOf("<w>"), text.length());
            if (searchText.indexOf("<ww></ww></w>") > 0) {
                index = searchText.indexOf("<ww></ww></w>") + text.indexOf("<w>");
            }
        } else {
            String searchText = text.substring(0, text.length());
            index = searchText.indexOf("<ww></ww></w>");
        }
        
        if (index >= 0) {
            markerFound = true;
            markerOffset += index;
        } else {
            markerFound = false;
        }
        
        String section;
        int valueIndex;
        if (searchOffset > 0) {
            section = text.substring(searchOffset, text.length());
            valueIndex = section.indexOf(openTag);
        } else if (text.indexOf("<w>") > 0) {
            section = text.substring(text.indexOf("<w>") + openTag.length(), text
                    .length());
            valueIndex = section.indexOf(openTag) + text.indexOf("<w>") + openTag.length();
        } else {
            section = text.substring(0 + openTag.length(), text.length());
            valueIndex = section.indexOf(openTag) + openTag.length();
        }
        
        if (valueIndex >= 0) {
            if (section.indexOf(closeTag) < 0) {
                return null;
            }
            
            if (section.indexOf(closeTag) > 0) {
                if (markerFound) {
                    value = section.substring(0, section.indexOf("<ww>"));
                } else {
                    value = section.substring(0, section.indexOf(closeTag));
                }
            }
        } else if (section.indexOf(closeTag) > 0) {
            value = section.substring(0, section.indexOf(closeTag));
            markerFound = false;
        } else {
            value = null;
        }
        
        // searchOffset moves past the found open tag, so the next call starts inside the following
        // item.
        searchOffset += valueIndex + openTag.length();
        if (value != null && value.equals("")) {
            return null;
        }
        
        return value;
    }
    
    private static void destroyMidlet(MIDlet midlet, boolean cleanupRMS) throws Exception {
        // cleanupRMS is passed through to AppCleanup; only finishAd, after an update prompt,
        // passes true.
        AppCleanup.cleanup(midlet, cleanupRMS);
        midlet.notifyDestroyed();
    }
    
    /**
     * Text containing "</ia>" gets MainScreen mode 5 and any other text gets mode 2. A null value
     * makes indexOf throw, which run reports through showErrorAlert(1).
     */
    private void setContent(String text) {
        if (text.indexOf("</ia>") >= 0) {
            contentScreen = new MainScreen(this, text, 5);
        } else {
            contentScreen = new MainScreen(this, text, 2);
        }
        
        display.setCurrent(contentScreen);
    }
    
    /**
     * propertyList "a,b;c,d" gives the system property values for a and b, then the app property
     * values for c and d, each followed by a newline, inside <ei>. It must contain a ';'. The list
     * is cleared and saved so it is sent only once.
     */
    private String buildDeviceInfo() {
        String selection = propertyList.substring(0, propertyList.indexOf(";"));
        String query = propertyList.substring(propertyList.indexOf(";") + 1, propertyList.length());
        String[] systemProps = splitString(selection, ',');
        String[] appProps = splitString(query, ',');
        StringBuffer buffer = new StringBuffer();
        buffer.append("<ei>");
        
        for (int i = 0; i < systemProps.length; i++) {
            buffer.append(System.getProperty(systemProps[i]) + "\n");
        }
        
        for (int i = 0; i < appProps.length; i++) {
            buffer.append(midlet.getAppProperty(appProps[i]) + "\n");
        }
        
        buffer.append("</ei>");
        propertyList = null;
        saveState();
        return buffer.toString();
    }
    
    private String buildPlatformInfo() {
        return "<js>"
                + midlet.getAppProperty("MIDlet-Jar-Size")
                + "</js>" + "<pf>"
                + System.getProperty("microedition.platform")
                + "</pf>";
    }
    
    /**
     * Reads the single-record "zelfi" store: UTF session (with "" meaning null), one byte of
     * retryCount, a long timestamp and UTF propertyList. With several records the last one wins,
     * and any read failure deletes the store.
     */
    private void loadState() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("zelfi", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            retryCount = 0;
            while (enumeration.hasNextElement()) {
                byte[] record = enumeration.nextRecord();
                ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                DataInputStream dataIn = new DataInputStream(byteIn);
                sessionId = dataIn.readUTF();
                if (sessionId.equals("")) {
                    sessionId = null;
                }
                
                // read() returns one unsigned byte, matching the low 8 bits that saveState's
                // write() stores.
                retryCount = dataIn.read();
                storedTimestamp = dataIn.readLong();
                propertyList = dataIn.readUTF();
                if (propertyList.equals("")) {
                    propertyList = null;
                }
                
                dataIn.close();
            }
            
            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
                
                RecordStore.deleteRecordStore("zelfi");
            } catch (Exception ex2) {
            
            }
        }
    }
    
    /**
     * The store is deleted first so that it only ever holds this one record; failures are
     * swallowed, which may leave it without a record.
     */
    private void saveState() {
        RecordStore store = null;
        try {
            RecordStore.deleteRecordStore("zelfi");
        } catch (Exception ex) {
        
        }
        
        try {
            store = RecordStore.openRecordStore("zelfi", true);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeUTF(sessionId != null ? sessionId : "");
            dataOut.write(retryCount);
            dataOut.writeLong(storedTimestamp);
            dataOut.writeUTF(propertyList != null ? propertyList : "");
            dataOut.close();
            store.addRecord(byteOut.toByteArray(), 0, byteOut.toByteArray().length);
            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex2) {
            
            }
        }
    }
    
    /**
     * Reads /key.txt line by line: LF ends a line, CR is dropped and end of file closes the last
     * line. Any exception stops parsing silently, keeping whatever was set so far.
     */
    private void loadConfig() {
        InputStream input = null;
        InputStreamReader reader = null;
        try {
            input = getClass().getResourceAsStream("/key.txt");
            reader = new InputStreamReader(input);
            int ch;
            StringBuffer buffer = new StringBuffer();
            
            int lineNumber = 0;
            do {
                ch = reader.read();
                if (ch == 10 || ch == -1) {
                    if (lineNumber == 0) {
                        // For example, "X?id=123&game=abcde" gives baseUrl "X", appId "123" and
                        // gameId "abcde"; the offset of 6 skips "&game" plus one separator
                        // character, and five characters are taken.
                        baseUrl = buffer.toString().substring(0, buffer.toString().indexOf("?id="));
                        appId = buffer.toString().substring(buffer.toString()
                                .indexOf("?id=") + 4, buffer.toString().indexOf("&"));
                        gameId = buffer.toString().substring(buffer.toString()
                                .indexOf("&game") + 6, buffer.toString().indexOf("&game") + 11);
                        if (!baseUrl.startsWith(homeUrl) && !baseUrl.startsWith("http://ads.example/03/pa")) {
                            baseUrl = "";
                        }
                    } else if (lineNumber == 1) {
                        // The absolute value is used, and a value is kept only when it is below
                        // the current limit.
                        int intervalValue = Math.abs(Integer.parseInt(buffer.toString()));
                        if (intervalValue < minIntervalMs) {
                            minIntervalMs = intervalValue;
                        }
                    } else if (lineNumber == 2) {
                        int intervalValue = Math.abs(Integer.parseInt(buffer.toString()));
                        if (intervalValue < maxIntervalMs) {
                            maxIntervalMs = intervalValue;
                        }
                    }
                    
                    if (ch == -1) {
                        break;
                    }
                    
                    buffer.setLength(0);
                    lineNumber++;
                } else if (ch != 13) {
                    buffer.append((char) ch);
                }
            } while (true);
            
            reader.close();
        } catch (Exception ex) {
        
        }
    }
    
    /**
     * Reads the text as a number whose digits come from sourceAlphabet and rewrites it in base
     * 256, where each char code is a digit; decoding runs the same conversion the other way.
     */
    private static final String transcodeText(String text, boolean encode) {
        String sourceAlphabet = "1234567890abcdefghijklmnopqrstuvwxyzäöüßABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜ .,-!?{}[]&%$§()/=_:;#*+~'€@<>|^°\r\n\t\"";
        String asciiAlphabet = "";
        
        for (int i = 0; i < 256; i++) {
            asciiAlphabet = asciiAlphabet + (char) i;
        }
        
        if (encode) {
            return convertBase(text, sourceAlphabet, asciiAlphabet);
        }
        
        return convertBase(text, asciiAlphabet, sourceAlphabet);
    }
    
    /**
     * Shifts each character through the alphabet by the index of the next key character; decoding
     * subtracts that index and adds the alphabet length to stay non-negative. For alphabet length
     * L, index 5 with key index 3 encodes to 8, and (8 - 3 + L) % L gives 5 back. Characters
     * outside the alphabet are dropped.
     */
    private static final String scrambleText(String text, boolean encode) {
        String key = "KEY_PLACEHOLDER";
        String result = "";
        int[] mapping = new int[key.length()];
        String alphabet = "1234567890abcdefghijklmnopqrstuvwxyzäöüßABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜ .,-!?{}[]&%$§()/=_:;#*+~'€@<>|^°\r\n\t\"";
        for (int i = 0; i <= mapping.length - 1; i++) {
            for (int j = 0; j <= alphabet.length() - 1; j++) {
                if (key.charAt(i) == alphabet.charAt(j)) {
                    mapping[i] = j;
                }
            }
        }
        
        int keyIndex = 0;
        for (int charIndex = 0; charIndex <= text.length() - 1; charIndex++) {
            for (int matchIndex = 0;
                    matchIndex <= alphabet.length() - 1; matchIndex++) {
                if (text.charAt(charIndex) == alphabet.charAt(matchIndex)) {
                    // The key position advances only for characters that are actually shifted, so
                    // dropped characters do not consume key positions.
                    if (keyIndex == mapping.length) {
                        keyIndex = 0;
                    }
                    
                    int shift1;
                    int shift2;
                    if (encode) {
                        shift1 = mapping[keyIndex++];
                        shift2 = matchIndex;
                    } else {
                        shift1 = matchIndex - mapping[keyIndex++];
                        shift2 = alphabet.length();
                    }
                    
                    int symbolIndex = (shift1 + shift2) % alphabet.length();
                    result = result + alphabet.charAt(symbolIndex);
                    break;
                }
            }
        }
        
        return result;
    }
    
    // Repeated long division: rewrites the digits of the input from one alphabet base into another.
    private static final String convertBase(String input, String sourceAlphabet, String targetAlphabet) {
        int sourceBase = sourceAlphabet.length();
        int targetBase = targetAlphabet.length();
        int inputLength = input.length();
        int subSum;
        String output = "";
        // Holds the digits of the current quotient, so the input cannot exceed 10000 characters.
        int[] numbers = new int[10000];
        
        for (int i = 0; i < inputLength; i++) {
            numbers[i] = sourceAlphabet.indexOf(input.charAt(i));
        }
        
        // Each pass divides the whole number by targetBase: the quotient digits are written back
        // into numbers and the remainder becomes the next output digit, prepended. For example,
        // "20" in base 10 goes to base 16 as remainder 4 with quotient 1, then remainder 1, giving
        // "14".
        do {
            int baseValue = 0;
            subSum = 0;
            for (int j = 0; j < inputLength; j++) {
                baseValue = baseValue * sourceBase + numbers[j];
                if (baseValue >= targetBase) {
                    numbers[subSum++] = baseValue / targetBase;
                    baseValue %= targetBase;
                } else if (subSum > 0) {
                    // A zero goes into the quotient only after its first non-zero digit, so
                    // leading zeros disappear and the number shrinks each pass.
                    numbers[subSum++] = 0;
                }
            }
            
            inputLength = subSum;
            output = targetAlphabet.charAt(baseValue) + output;
        } while (subSum != 0);
        
        return output;
    }
    
    /**
     * More than one retry reports the count, exactly one announces the last attempt and zero
     * announces termination. For example, retryCount 2 with type 0 gives the connection text
     * followed by "2 attempts left…".
     */
    private final String getErrorMessage(int errorType) {
        String firstMessage = "Connecting error. Connection to server failed. Check your phones data connection.";
        String thirdMessage = new StringBuffer().append("").append(retryCount).append(" attempts left to establish a connection.").toString();
        String fourthMessage = "One attempt left to establish connection.";
        String fifthMessage = "The game will be terminated now. A server connection is required to go on playing.";
        String seventhMessage = "Unfortunately, no connection could be established. To go on playing, a server connection is required.";
        String ninthMessage = new StringBuffer().append("").append(retryCount).append(" attempts following to establish connection.").toString();
        String tenthMessage = "The last attempt is starting in a few seconds.";
        String twelfthMessage = "The game will be terminated now.";
        if (retryCount > 1 && errorType == 0) {
            return new StringBuffer().append(firstMessage).append(thirdMessage).toString();
        } else if (retryCount > 0 && errorType == 0) {
            return new StringBuffer().append(firstMessage).append(fourthMessage).toString();
        } else if (retryCount > 1 && errorType == 1) {
            return new StringBuffer().append(seventhMessage).append(ninthMessage).toString();
        } else if (retryCount > 0 && errorType == 1) {
            return new StringBuffer().append(seventhMessage).append(tenthMessage).toString();
        } else {
            return errorType == 0 ? new StringBuffer().append(firstMessage).append(fifthMessage).toString() :
                    new StringBuffer().append(seventhMessage).append(twelfthMessage).toString();
        }
    }
    
    /**
     * Returns the longest prefix of line that fits in the room left after currentX. It breaks at
     * spaces or dashes, and cuts a word one character at a time when that word alone is wider than
     * the room.
     */
    private static final String wrapTextLine(String line, int width, int currentX, Font font) {
        if (line == null) {
            return null;
        }
        
        width -= currentX;
        // nothing fits when no room is left or less than half of the full width remains
        if (width == 0 || width + currentX > width * 2) {
            return "";
        }
        
        // For example, a 100-pixel room and an 80-pixel string give 80 / 100 + 1 = 1, so the whole
        // line is returned.
        int linesNeeded = font.stringWidth(line) / width + 1;
        if (linesNeeded == 1) {
            return line;
        }
        
        String combined = "";
        String remainder = "";
        String word = null;
        
        // Tokens are added until combined reaches the width; remainder keeps the last version that
        // still fit.
        while (font.stringWidth(combined) < width) {
            remainder = combined;
            int consumed = combined.length();
            if (line.length() <= consumed) {
                break;
            }
            
            String rest = consumed > 0 ? line.substring(consumed)
                    : line;
            int spaceIndex = rest.indexOf(" ");
            int dashIndex = rest.indexOf("-");
            char[] characters = null;
            int charIndex = 0;
            int wordLength = 0;
            boolean breakFound = false;
            if (spaceIndex == -1 && dashIndex == -1) {
                word = rest;
                breakFound = true;
            } else if (spaceIndex == 0) {
                word = " ";
                breakFound = true;
            } else if (spaceIndex > 0 && dashIndex < 0 ||
                    spaceIndex < dashIndex && spaceIndex > 0) {
                characters = rest.toCharArray();
                charIndex = 0;
                wordLength = spaceIndex;
            } else if (dashIndex == 0) {
                word = "-";
                breakFound = true;
            } else {
                characters = rest.toCharArray();
                charIndex = 0;
                wordLength = dashIndex;
            }
            
            while (true) {
                if (!breakFound) {
                    word = new String(characters, charIndex, wordLength);
                    breakFound = true;
                }
                
                // A token wider than the room is shortened by one character and measured again.
                if (font.stringWidth(word) > width - 1) {
                    characters = word.toCharArray();
                    charIndex = 0;
                    wordLength = word.length() - 1;
                    breakFound = false;
                } else {
                    if (combined.indexOf(" ") == 0 && combined.length() > 1) {
                        combined = combined.substring(1);
                    }
                    
                    combined = combined + word;
                    if (combined.length() == 0) {
                        return remainder;
                    }
                    break;
                }
            }
        }
        
        return remainder;
    }
    
    /**
     * Reads "zelfiwml", where the last record wins and also sets the static webInfo. It returns ""
     * when nothing is stored, and a read failure deletes the store.
     */
    private String loadWmlState() {
        String wml = "";
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("zelfiwml", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            retryCount = 2;
            while (enumeration.hasNextElement()) {
                byte[] record = enumeration.nextRecord();
                ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                DataInputStream dataIn = new DataInputStream(byteIn);
                wml = dataIn.readUTF();
                webInfo = dataIn.readUTF();
                dataIn.close();
            }
            
            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
                
                RecordStore.deleteRecordStore("zelfiwml");
            } catch (Exception ex2) {
            
            }
        }
        
        return wml;
    }
    
    /**
     * resumeWaiting comes first to release run; then the interval restarts, the elapsed time since
     * startTime is saved and showAd callers are released. After an update prompt the MIDlet is
     * destroyed with record-store cleanup, and finally the saved screen is restored.
     */
    public final void finishAd(long startTime) {
        resumeWaiting();
        lastShownTime = System.currentTimeMillis();
        storedTimestamp = System.currentTimeMillis() - startTime;
        saveState();
        synchronized (displayLock) {
            displayLock.notifyAll();
        }
        
        if (updatePrompted) {
            try {
                destroyMidlet(midlet, true);
            } catch (Exception ex) {
            
            }
        }
        
        display.setCurrent(savedDisplay);
    }
    
    /**
     * Config and state are reloaded when still missing; null values end up in the request as the
     * text "null", and exceptions from platformRequest are swallowed.
     */
    public final void openWebPage() {
        if (gameId == null) {
            loadConfig();
        }
        
        if (sessionId == null) {
            loadState();
        }
        
        try {
            midlet.platformRequest("http://portal.example/wap/wap.php?login=_gi_"
                    + gameId + "_id_" + sessionId + "_wi_"
                    + webInfo);
        } catch (Exception e) {
        
        }
    }
    
    /**
     * Same delete-then-write single-record pattern as saveState; writeUTF throws on a null
     * webInfo, so the record is not added and the store is left empty.
     */
    public static void saveWmlState(String wml) {
        RecordStore store = null;
        try {
            RecordStore.deleteRecordStore("zelfiwml");
        } catch (Exception ex) {
        
        }
        
        try {
            store = RecordStore.openRecordStore("zelfiwml", true);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeUTF(wml);
            dataOut.writeUTF(webInfo);
            dataOut.close();
            store.addRecord(byteOut.toByteArray(), 0, byteOut.toByteArray().length);
            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex2) {
            
            }
        }
    }
}
