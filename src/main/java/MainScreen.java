/*
 * Draws and drives one Canvas that switches, by the mode field, between a three-item menu, a
 * scrolling text page, a branching series of pages parsed from markup, and a static loading
 * screen. The constructor picks the mode, and loadContent lays the text out into the lines vector
 * and starts a Timer that runs an AdTask every 65 ms. Key presses only change scrollSpeed or the
 * selection; drawText reads scrollY to place each line. In page mode, OK or FIRE goes through
 * handleAction, either to goToPage, which rebuilds lines from the next record, or to goBack, which
 * hands control to the ContentLoader or a ProfileForm. Commands are removed while a page loads and
 * restored by showCommands, which also sets actionsReady, the flag that gates most actions.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Canvas showing the menu, text pages and the advertisement loading screen.
public final class MainScreen extends Canvas implements CommandListener {
    private ContentLoader loader;
	private int mode; // 1: menu, 2: text, 3: loading screen, 5: pages
	/**
	 * Selected menu row, kept in 1..3 by keyPressed; drawMenu uses it to place the marker.
	 */
	private int menuIndex;
	
	/**
	 * Set by showCommands and cleared whenever new content is laid out; FIRE in text mode and most
	 * page actions in handleAction do nothing until it is true.
	 */
	private boolean actionsReady;
	/**
	 * Vertical offset added to every line's y; scroll keeps it at or below 0, so the text only
	 * moves upward from its start.
	 */
	private int scrollY;
	private int scrollSpeed;
	/**
	 * Recomputed by drawText on every paint; the initial 1 only applies until the first paint.
	 */
	private int maxScroll = 1;
	private Timer timer;
	private long startTime;
	/**
	 * Flat list read in groups of four: Font, text, Integer x, Integer y for each laid-out line
	 * segment.
	 */
	private Vector lines;
	private MainScreen parentScreen;
	private Display display;
	private int textColor;
	private int highlightColor;
	private Image textBackground;
	private Image menuBackground;
	private Image logoImage;
	private boolean centered = true;
	private int pageId;
	private Vector pageList;
	/**
	 * Zero-based index of the highlighted item, counted among lines that start with '#'.
	 */
	private int selectedLine;
	private int itemCount;
	/**
	 * Current page record split on ';': [0] type, [1] page id, [2] centring flag, [3] body text,
	 * then item label and target pairs from index 4.
	 */
	private String[] fields;
	/**
	 * One entry per parsed page, indexed by page id; -1 means no item was chosen on that page.
	 */
	private int[] answers;
	/**
	 * Recomputed on each paint; true only when at least one item line is inside the visible band,
	 * and it gates moving the selection down.
	 */
	private boolean hasSelectable;
	private boolean fromStory;
	private String linkUrl;
	private String pendingUrl;
	private boolean extraShown = false;
	
	/**
	 * Static, so it is shared by every screen; it decides whether goBack also finishes the session
	 * and where a type 3 web action leads.
	 */
	public static boolean returnDirect = true;
	
	private static final Command menuCommand = new Command("Menu", Command.STOP, 1);
	private static final Command okCommand = new Command("OK", Command.OK, 1);
	private static final Command returnCommand = new Command("Return", Command.STOP, 1);
	
	 public MainScreen(ContentLoader loader_, String text, int newMode) {
		mode = newMode;
		loader = loader_;
		// Menu mode only builds the menu image; no content or timer is set up here.
		if (mode == 1) showMenu();
		else if (mode == 2) {
			fromStory = false;
			// A null loader marks the About text opened from the menu, which is drawn left-aligned
			// with a margin and returns to parentScreen in goBack.
			if (loader == null) centered = false;
			loadContent(text);
		} else if (mode == 3) {
			try {
				// An IOException is swallowed, leaving logoImage null.
				logoImage = Image.createImage("/logoZelfi.png");
			} catch (IOException e) {}
		} else if (mode == 5) {
			centered = true;
			fromStory = true;
			loadContent(text);
		}
		setCommandListener(this);
	}
	
	  public final void commandAction(Command command, Displayable next) {
		// Return in menu mode goes back to whichever content mode created the screen, using
		// fromStory to choose between page mode and text mode.
		if (command.equals(returnCommand)) {
			if (mode == 1) {
				mode = (fromStory) ? 5 : 2;
				showCommands();
				repaint();
				return;
			}
		}
		else if (command.equals(okCommand)) {
			if (mode == 1) selectMenuItem();
			else if (mode == 2) goBack();
			else if (mode == 5) handleAction();
		}
		else if (command.equals(menuCommand)) {
			// Menu can be invoked from any mode; the previous mode is recovered later through
			// fromStory.
			mode = 1;
			showMenu();
		}
	}

    public final void paint(Graphics gr) {
       if (mode == 1) drawMenu(gr);
       else if (mode == 2) {
    	   drawText(gr);
    	   gr.setColor(0);
       }
       else if (mode == 3) drawAd(gr);
       else if (mode == 5) drawText(gr);
	}

    public final void keyPressed(int keyCode) {
		int gameaction;
		
		if (mode == 1) {
			gameaction = getGameAction(keyCode);
			// Selection wraps around: UP on row 1 goes to row 3, and DOWN on row 3 goes to row 1.
			if (gameaction == Canvas.UP) {
				if (menuIndex > 1) menuIndex--;
				else menuIndex = 3;
			} else if (gameaction == Canvas.DOWN) {
				if (menuIndex < 3) menuIndex++;
				else menuIndex = 1;
			} else if (gameaction == Canvas.FIRE) selectMenuItem();
			repaint();
		}
		else if (mode == 2) {
			gameaction = getGameAction(keyCode);
			if (gameaction == Canvas.UP) {
				// Only sets the speed and returns without repainting; scroll applies the speed to
				// scrollY, and a positive speed moves the text back toward its top.
				scrollSpeed = 4;
				return;
			} else if (gameaction == Canvas.DOWN) {
				scrollSpeed = -4;
				return;
			} else if (gameaction == Canvas.FIRE && actionsReady) {
				goBack();
				return;
			}
		} else if (mode == 5) {
			gameaction = getGameAction(keyCode);
			if (gameaction == Canvas.UP) {
				if (selectedLine > 0) selectedLine--;
				scrollSpeed = 4;
			} else if (gameaction == Canvas.DOWN) {
				// The selection only moves down while an item line is visible, and it stops at
				// itemCount - 1.
				if (selectedLine < itemCount - 1 && hasSelectable) selectedLine++;
				scrollSpeed = -4;
			} else if (gameaction == Canvas.FIRE) {
				handleAction();
			} else {
				// Digit keys jump straight to an item. For example, key 3 selects index 2, but
				// only when the page has at least three items.
				if (keyCode == Canvas.KEY_NUM1) {
					if (1 <= itemCount) selectedLine = 0;
				} else if (keyCode == Canvas.KEY_NUM2) {
					if (2 <= itemCount) selectedLine = 1;
				} else if (keyCode == Canvas.KEY_NUM3) {
					if (3 <= itemCount) selectedLine = 2;
				} else if (keyCode == Canvas.KEY_NUM4) {
					if (4 <= itemCount) selectedLine = 3;
				} else if (keyCode == Canvas.KEY_NUM5) {
					if (5 <= itemCount) selectedLine = 4;
				} else if (keyCode == Canvas.KEY_NUM6) {
					if (6 <= itemCount) selectedLine = 5;
				} else if (keyCode == Canvas.KEY_NUM7) {
					if (7 <= itemCount) selectedLine = 6;
				} else if (keyCode == Canvas.KEY_NUM8) {
					if (8 <= itemCount) selectedLine = 7;
				} else if (keyCode == Canvas.KEY_NUM9) {
					if (9 <= itemCount) selectedLine = 8;
				}
			}
			repaint();
		}
	}

    public final void keyReleased(int keyCode) {
    	// Releasing UP or DOWN stops scrolling; other keys leave the speed unchanged.
    	if (mode == 2 || mode == 5) {
			if (getGameAction(keyCode) == Canvas.UP || getGameAction(keyCode) == Canvas.DOWN) scrollSpeed = 0;
    	}
	}
    
    private void loadContent(String text) {
    	// Commands are withdrawn while the content loads; showCommands adds them back.
    	removeCommand(menuCommand);
    	removeCommand(returnCommand);
    	removeCommand(okCommand);
    	actionsReady = false;
    	
    	highlightColor = 0xFFFFFF;
    	
    	// The layout version decides the colours and background: 1 gives the tiled frame, 2 the
    	// striped pattern, and anything else the plain bands with white text and a black
    	// highlight.
    	int version = ContentLoader.parseVersion(text);
    	if (version == 1) {
    		textColor = 0;
    		textBackground = createFrameImage();
    	}
    	else if (version == 2) {
    		textColor = 0;
    		textBackground = createPatternImage();
    	}
    	else {
    		textColor = 0xffffff;
    		highlightColor = 0;
    		textBackground = createPlainImage();
    	}
    	
    	// In page mode the text is markup. The URL tags, page list and answers are extracted
    	// first, and the text to lay out is replaced by the page selected by pageId.
    	if (5 == mode) {
	    	pendingUrl = ContentLoader.extractTag(text, "</pq>");
	    	linkUrl = ContentLoader.extractTag(text, "</tl>");
    		pageList = ProfileForm.parseMarkup(text);
    		answers = new int[pageList.size()];
    		for (int i = 0; i < answers.length; i++) answers[i] = -1;
    		text = buildText();
    	}
    	
    	// Leaves out one ninth of the height at the top and at the bottom. For example, a height
    	// of 320 gives 320 - 2 * 35 = 250.
    	int screenHeight = getHeight() - 2 * (getHeight()/9);// the remaining part
    	// The text is wrapped to the width minus two elevenths, indented by one eleventh, and
    	// starts screenHeight/9 plus a quarter of a plain line down. At 240 x 320 that gives a
    	// width of 218, x = 21 and y = 27 + plainHeight/4.
    	lines = ContentLoader.layoutText(ContentLoader.parseStyledText(text), getWidth() - 2 * (getWidth()/11), getWidth() / 11, screenHeight / 9 + ContentLoader.plainFont.getHeight() / 4, centered);
		scrollY = 0;
		// startTime marks when this content was shown; finishSession passes it to loader.finishAd.
		startTime = System.currentTimeMillis();
		timer = new Timer();
		AdTask task = new AdTask(this, 0);
		timer.schedule(task, 0, 65);
	}
    
    private String buildText() {
        removeCommand(menuCommand);
        removeCommand(returnCommand);
        removeCommand(okCommand);
    	int index = 0;
    	// find the current page
    	for (int i = 0; i < pageList.size(); i++) {
    		// Finds the record whose second field equals pageId. If none matches, index stays 0
    		// and the first record is used.
    		if (pageId == Integer.parseInt(ContentLoader.splitString((String)pageList.elementAt(i), ';')[1])) {
    			index = i;
    			break;
    		}
    	}
    	fields = ContentLoader.splitString((String)pageList.elementAt(index), ';');
    	selectedLine = 0;
    	
    	// build the text of the page
    	int type = Integer.parseInt(fields[0]);
    	StringBuffer pText = new StringBuffer(fields[3]);
    	// Any value in fields[2] other than "0" turns on centring for this page's layout and
    	// drawing.
    	centered = !fields[2].equals("0");
    	
    	if (type == 1) {
    		for (index = 4, itemCount = 0; index < fields.length; index += 2, itemCount++) {
    			// Each item line starts with '#', which drawText uses to count and highlight
    			// items. The number (index-1)/2 maps field 4 to 1 and field 6 to 2, and the item's
    			// target sits in the next odd field.
    			pText.append("\n#" + ((index-1)/2) + " - " + fields[index]);
    		}
    	}
    	else if (type == 2) {
    		// Type 2 pages list no items: fields[5] is stored in ContentLoader.webInfo, and
    		// fields[4] is the next page id that handleAction uses.
    		ContentLoader.webInfo = fields[5];
    		itemCount = 1;
    	}
    	else if (type == 3 || type == 4) {
    		for (index = 4, itemCount = 0; index < fields.length; index += 2, itemCount++) {
    			pText.append("\n#" + ((index-1)/2) + " - " + fields[index]);
    		}
            // Type 3 and 4 pages restore the commands at once; the actionsReady this sets is
            // cleared again when goToPage is the caller.
            showCommands();
    	}
    	return pText.toString();
    }
    
    private void showMenu() {
    	menuIndex = 1;
        removeCommand(menuCommand);
        addCommand(returnCommand);
        addCommand(okCommand);
    	// The menu labels are baked into this image, so only the selection marker is drawn on each
    	// paint.
    	menuBackground = createMenuImage();
    }

	private void drawText(Graphics gr) {
		gr.drawImage(textBackground, getWidth()/2, getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
		gr.setGrayScale(0);

		Font font;
		String text;
		int x;
		
		int y = 0;
		int lastHighY = 0;
		
		gr.setColor(textColor);
		hasSelectable = false;
		boolean inItems = false;
		boolean selectedBlock = false;
		int line = 0;
		
		for (int i = 0; i < lines.size(); i += 4) {
			int index = i;
			font = (Font)lines.elementAt(index++);
			text = "" + lines.elementAt(index++);
			x = ((Integer)lines.elementAt(index++)).intValue();
			y = ((Integer)lines.elementAt(index)).intValue();
			
			// Only lines whose top lies between one ninth and seven ninths of the height are
			// drawn, which matches the message box of the frame background.
			if (y + scrollY >= getHeight()/9 && y + scrollY <= 7 * getHeight()/9) {
				// In page mode, the first '#' line starts the item list, and every later line
				// counts as part of an item so that wrapped continuations share its highlight.
				if (mode == 5 && (text.startsWith("#") || inItems)) {
					if (text.startsWith("#")) selectedBlock = false;
					hasSelectable = true;
					inItems = true;

					// A line is highlighted when it is the '#' line of the selected item, or a
					// non-empty continuation of it; an empty line or the next '#' line ends the
					// block.
					if (line == selectedLine && text.startsWith("#") || selectedBlock && text.length() > 0) {
						selectedBlock = true;
						gr.setColor(highlightColor);
						// Segments with the same y share one bar. Refilling it would paint over
						// segments of that row that were already drawn.
						if (lastHighY != y + scrollY - 1) {
							gr.fillRect(getWidth()/9, y + scrollY - 1, 7 * getWidth()/9, font.getHeight()+2);
						}
						gr.setColor(textColor);
						lastHighY = y + scrollY - 1;
					} else selectedBlock = false;
					if (text.startsWith("#")) {
						line++;
						text = text.substring(1, text.length());
					}
				}
				
				gr.setFont(font);
				if (centered) gr.drawString(text, x, y + scrollY, Graphics.TOP | Graphics.LEFT);
				else gr.drawString(text, getWidth()/9 + x, y + scrollY, Graphics.TOP | Graphics.LEFT);
			} else if (text.startsWith("#")) line++;
		}
		// Uses the last line's y. For example, y = 600 on a 320-high screen gives 600 - 320 + 106
		// = 386; short text gives a negative limit, which blocks scrolling.
		maxScroll = y - getHeight() + getHeight()/3;
	}
	
	private void drawMenu(Graphics gr) {
		gr.drawImage(menuBackground, getWidth()/2, getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
		// setColor ignores the high byte, so this draws in orange 0xFF6000.
		gr.setColor(0x0CFF6000);
		// The marker is a circle half a bold line wide; its y follows the row spacing used by
		// createMenuImage. With a bold height of 16, rows are 24 apart.
		gr.fillRoundRect(getWidth()/8, getHeight()/3 + ContentLoader.boldFont.getHeight()/2 + 
				(menuIndex - 1) * (3 * ContentLoader.boldFont.getHeight()/2) - 1, ContentLoader.boldFont.getHeight()/2, ContentLoader.boldFont.getHeight()/2, 360, 360);
    }

    private void drawAd(Graphics gr) {
		int width = getWidth();
		int height = getHeight();

		int mleft = width / 8;
		int mtop = height / 10;
		int mwidth = width - width / 4;
		int mheight = height - height / 5;
		// The dots scale with the smaller side of the inner box. At 240 x 320 the box is 180 x
		// 256, so size is 180, dots are 12 wide and they are spaced 15 apart.
		int size = mwidth;
		if (mheight < mwidth) size = mheight;

		// background

		gr.setColor(0xB7CDFF);
		gr.fillRect(0, 0, width, height);

		gr.setColor(0x716F70);
		gr.fillRect(mleft + 4, mtop + 4, mwidth, mheight);
		
		gr.setColor(0xFFFFFF);
		gr.fillRect(mleft, mtop, mwidth, mheight);
		gr.setColor(0xA00000);
		gr.setStrokeStyle(Graphics.DOTTED);
		gr.drawRect(mleft, mtop, mwidth, mheight);
		
		// draw the loading circles

		gr.setColor(0xFAAF1E);
		int dotSize = size / 15;
		int bottom = mtop + mheight - 2 * size / 15;
		// size/30 is half a dot, so the middle dot of each row is centred on the screen, with one
		// dot size/12 to each side.
		gr.fillRoundRect(width / 2 - size / 30 - size / 12, mtop + dotSize, dotSize, dotSize, 360, 360);
		gr.fillRoundRect(width / 2 - size / 30, mtop + dotSize, dotSize, dotSize, 360, 360);
		gr.fillRoundRect(width / 2 - size / 30 + size / 12, mtop + dotSize, dotSize, dotSize, 360, 360);
		gr.fillRoundRect(width / 2 - size / 30 - size / 12, bottom, dotSize, dotSize, 360, 360);
		gr.fillRoundRect(width / 2 - size / 30, bottom, dotSize, dotSize, 360, 360);
		gr.fillRoundRect(width / 2 - size / 30 + size / 12, bottom, dotSize, dotSize, 360, 360);
				
		// draw the logo

		gr.drawImage(logoImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
		
		// draw text
		
		int top = height / 9 + size / 15 + size / 30;
		int textSpace = height / 2 - logoImage.getHeight()/2 - top;
		gr.setColor(0);
		gr.setFont(ContentLoader.largeBoldFont);
		int offset = ContentLoader.largeBoldFont.getHeight();
		// Falls back to the bold font when the gap between the dots and the logo is shorter than a
		// large bold line.
		if (textSpace < offset) {
			gr.setFont(ContentLoader.boldFont);
			offset = ContentLoader.boldFont.getHeight();
		}
		gr.drawString("Advertisement", width / 2, top + textSpace/2 - offset/2, Graphics.TOP | Graphics.HCENTER);
		top = height / 8 + mheight - 2 * size / 15 - size / 30;
		textSpace = top - (height / 2 + logoImage.getHeight()/2);
		gr.setFont(ContentLoader.plainFont);
		offset = ContentLoader.plainFont.getHeight();
		gr.drawString("...Loading data...", width / 2, top - textSpace/2 - offset/2, Graphics.TOP | Graphics.HCENTER);
	}
	
	private void selectMenuItem() {
		switch (menuIndex) {
		case 1: // your profile
			// The profile form is run on its own thread instead of being set as current here.
			Thread thread = new Thread(new ProfileForm(this, loader.midlet, null, 1, null));
			thread.start();
			break;
		case 2: // tell a friend
			display = Display.getDisplay(loader.midlet);
			ProfileForm form = new ProfileForm(display, this, loader, null);
			display.setCurrent(form);
			break;
		case 3: // about
			display = Display.getDisplay(loader.midlet);
			MainScreen about = new MainScreen(null, "Brightwave\u2019s free game download is financed by adverts. Software advertisements will only be sent on your mobile phone while making use of Brightwave software. " +
					"It will help improving those advertising information, if you would update your profile regularly, so they could be adapted to your interests. " +
					"Thus, it will make it easier for us to keep you informed about great events, hints and offers as well as actions of enterprises near you. " +
					"The adverts are established over the Internet, so it could be possible that your network provider can charge small data communication fees.", 2);
			// The About screen swaps Return for OK and is marked ready at once, so FIRE or OK
			// returns to this menu through goBack's null-loader branch.
			about.removeCommand(returnCommand);
			about.addCommand(okCommand);
			about.parentScreen = this;
			about.actionsReady = true;
			about.display = display;
			display.setCurrent(about);
			break;
		}
	}
	
	private void handleAction() {
        int pageType = Integer.parseInt(fields[0]);
        int pageChoice;
		if (actionsReady && pageType == 1) {
			// Item n (zero-based) takes its target page id from field 2n + 5. For example,
			// selecting the second item reads fields[7].
			pageChoice = (selectedLine + 1) * 2 + 3;
			goToPage(pageChoice);
		}
		else if (pageType == 0) {
			// collect the given answers and send them
			if (answers.length > 0 && answers[0] >= 0) {
				StringBuffer userDetails = new StringBuffer("<i>" + ContentLoader.getSessionId() + "</i>" + "<ia>");
				for (int i = 0; i < answers.length; i++) {
					if (answers[i] >= 0) {
						String detail = "" + i + ":" + answers[i] + ";";
						userDetails.append(detail);
					}
				}
				// Drops the trailing ';' left by the last entry; at least one entry exists because
				// answers[0] is non-negative.
				userDetails.deleteCharAt(userDetails.length() - 1);
				userDetails.append("</ia>");
				try {
					ContentLoader.requestData(userDetails.toString(), ContentLoader.resolvePath("ir"), false, false);
				} catch (Exception e) {}
				// Marks the page as type -1 so that a later OK only goes back and does not send
				// again.
				fields[0] = "-1";
			}
			if (actionsReady) goBack();
		} else if (pageType == -1 && actionsReady) {
			goBack();
		} else if (pageType == 2 && actionsReady) {
			if (extraShown) {
				goBack();
				return;
			}
			// The first OK on a type 2 page jumps to the page id in fields[4] and becomes ready at
			// once; a second OK on this screen goes back.
			pageChoice = 4;
			goToPage(pageChoice);
			actionsReady = true;
			extraShown = true;
		} else if (pageType == 3 && actionsReady) {
			// For type 3, the value in the item's target field is an action code rather than a
			// page id.
			String action = fields[(selectedLine + 1) * 2 + 3];
			if (action.equals("1")) {
				loader.openWebPage();
				ContentLoader.saveWmlState("");
				if (returnDirect) goBack();
				else goToPage(0);
				if (loader.updatePrompted) goBack();
				return;
			}
			if (action.equals("2")) {
				String temp = "<ia>";
				// Code 2 saves the whole page record, rejoined with ';', inside <ia> tags; any
				// other code clears the saved state.
				for (int i = 0; i < fields.length; i++) {
					temp += fields[i] + ";";
				}
				ContentLoader.saveWmlState(temp.substring(0, temp.length() - 1) + "</ia>");
			} else ContentLoader.saveWmlState("");
			goBack();
		} else if (pageType == 4) {
			String softwareLink = fields[(selectedLine + 1) * 2 + 3];
			if (softwareLink.equals("1")) loader.openWebPage();
			// A type 4 page ends the MIDlet regardless of actionsReady, after opening the web page
			// when the code is "1".
			loader.midlet.notifyDestroyed();
		} else {
			// Reached whenever the page is not ready yet, or has an unhandled type; it schedules a
			// one-shot AdTask after 3 s.
			new AdTask(this, 1).scheduleOnce(3000);
		}
	}
	
	private void goToPage(int fieldIndex) {
		int pageType = Integer.parseInt(fields[0]);
		// The selection is stored under the current page id, so page ids must lie below
		// pageList.size().
		if (pageType != 3) answers[pageId] = selectedLine;
		pageId = Integer.parseInt(fields[fieldIndex]);
    	int screenHeight = getHeight() - 2 * (getHeight()/9);
    	// Margins here are one ninth of the width, against the elevenths used by loadContent.
    	lines = ContentLoader.layoutText(ContentLoader.parseStyledText(buildText()), getWidth() - 2 * (getWidth()/9), getWidth() / 9, screenHeight / 9 + ContentLoader.plainFont.getHeight() / 4, centered);
        new AdTask(this, 1).scheduleOnce(3000);
		actionsReady = false;
		scrollY = 0;
		startTime = System.currentTimeMillis();
		// The old timer is cancelled before a new one starts, so only one periodic task runs per
		// screen.
		timer.cancel(); // the previous page's scrolling
		timer = new Timer();
		AdTask task = new AdTask(this, 0);
		timer.schedule(task, 0, 65);
	}
	
	private void goBack() {
		if (loader != null) {
			// Leaving a page opens the link form first; failing that it runs the pending URL once,
			// since pendingUrl is cleared; otherwise it releases the loader.
			if (linkUrl != null) { // link
				display = Display.getDisplay(loader.midlet);
				ProfileForm form = new ProfileForm(display, this, loader, linkUrl);
				display.setCurrent(form);
			} else if (pendingUrl != null) {
				Thread thread = new Thread(new ProfileForm(this, loader.midlet, pendingUrl, 1, null));
				pendingUrl = null;
				thread.start();
			} else {
				// The loader thread waits for this page in waitWhilePaused; when returnDirect is
				// off, the session is also finished, which cancels the refresh timer.
				if (returnDirect)
					loader.resumeWaiting();
				else {
					loader.resumeWaiting();
					finishSession();
				}
			}
		} else { // opened from the menu
			// Only the About screen has no loader; it stops its own timer before showing the menu
			// again.
			timer.cancel();
			display.setCurrent(parentScreen);
		}
	}
	
	private Image createFrameImage() {
		int baseColor = 0xFBFC8F;
		int lineColor = 0xB51010;
    	int width = getWidth();
    	int height = getHeight();
		
        // generate a swirl tile
        int tileWidth = width/10;
        int tileHeight = height/10;
        // Tiles are square with the smaller tenth of the screen. For example, 240 x 320 gives 24 x
        // 24.
        tileWidth = (tileWidth > tileHeight) ? tileHeight : tileWidth;
        tileHeight = tileWidth;
        Image tile;
        Graphics gr2;
        int offset;
        int offset2;
        
       	tile = Image.createImage(tileWidth, tileHeight);
       	gr2 = tile.getGraphics();
		gr2.setColor(baseColor);
		gr2.fillRect(0, 0, getWidth(), getHeight());
		offset = 1;
		gr2.setColor(lineColor);
		// A filled circle in the line colour, with a base-coloured circle inset 3 px on top,
		// leaves a ring about 3 px thick.
		gr2.fillRoundRect(0, 0, tileWidth - offset, tileHeight - offset, 360, 360);
		gr2.setColor(baseColor);
		offset = 3;
		gr2.fillRoundRect(offset, offset, tileWidth - 1 - 2 * offset, tileHeight - 1 - 2 * offset, 360, 360);
       	
		int w2 = (tileWidth - 1)/2;
		int h2 = (tileHeight - 1)/2;
		// The small tile is half the large one minus one. A 24 px tile gives 11 x 11, with a
		// thinner ring drawn the same way.
		Image smallTile = Image.createImage(w2, h2);
		gr2 = smallTile.getGraphics();
		gr2.setColor(baseColor);
		gr2.fillRect(0, 0, getWidth(), getHeight());
		offset = 1;
		offset2 = 2;
		gr2.setColor(lineColor);
		gr2.fillRoundRect(offset-1, offset-1, w2 - 2 * offset + 1, h2 - 2 * offset + 1, 360, 360);
		gr2.setColor(baseColor);
		gr2.fillRoundRect(offset2, offset2, w2 - 1 - 2 * offset2, h2 - 1 - 2 * offset2, 360, 360);
        
        // generate the whole background
		Image background = Image.createImage(width, height);
		Graphics gr = background.getGraphics();
		
        gr.setColor(baseColor);
        gr.fillRect(0, 0, width, height);
        int tileGap = 5;
        offset = -width / 10;
        offset2 = -height / 10;
        int jitter;
        
        // Tiles start and end one tenth of the screen beyond each edge, so the borders are
        // covered. Random values of 5 or less draw the small tile, 6 and 7 the large one, and
        // higher values leave the cell empty. The value also shifts the tile by jitter-4.
        for (int i = offset; i < width + width / 10; i += (tile.getWidth() + tileGap)) {
         	for (int j = offset2; j < height + height / 10; j += (tile.getHeight() + tileGap + 1)) {
        		jitter = ContentLoader.randomDigit();
           		if (jitter <= 5) gr.drawImage(smallTile, i + jitter - 4, j + jitter - 4, Graphics.VCENTER | Graphics.HCENTER);
           		else if (jitter <= 7) gr.drawImage(tile, i + jitter - 4, j + jitter - 4, Graphics.VCENTER | Graphics.HCENTER);
           	}
        }
		
		// draw the message box

		int boxWidth = width - width/9;
		int boxLeft = (width - boxWidth) / 2;
		offset = 5;
		int radius = 15;
		gr.setColor(0xA00000);
		// The dark red rim extends 4 px to each side and 5 px above and below the yellow box,
		// which spans the band of rows that drawText draws.
		gr.fillRoundRect(boxLeft - 4, height/9 - offset, boxWidth + 8, 7 * height/9 + offset*2, radius * 2, radius * 2);
		gr.setColor(0xFFDF60);
		gr.fillRoundRect(boxLeft, height/9, boxWidth, 7 * height/9, radius * 2, radius * 2);
        gr.setColor(0x004FFF);
		gr.setStrokeStyle(Graphics.DOTTED);
        gr.drawRoundRect(boxLeft, height/9, boxWidth, 7 * height/9, radius * 2, radius * 2);
		return background;
	}
	
	private Image createPatternImage() {
		int baseColor = 0xFFFFFF;
		int lineColor = 0xFF0000;
    	int width = getWidth();
    	int height = getHeight();
        int boxWidth = width - width/9;
        int boxLeft = (width - boxWidth) / 2;
        int radius = 15;
    	
    	// generate the whole background
		Image background = Image.createImage(width, height);
		Graphics gr = background.getGraphics();
		
        gr.setColor(baseColor);
        gr.fillRect(0, 0, width, height);
        int linePadding = 3;
		gr.setColor(lineColor);
        // Red lines every 3 px, starting at y = 1, fill the whole background under the box.
        for (int i = 1; i < height; i += linePadding) {
        	gr.drawLine(0, i, width, i);
        }
        
        gr.setColor(0x00A0FF);
		// The blue rim is 5 px taller at both ends, and the light box is inset 2 px on each side,
		// leaving a visible border.
		gr.fillRoundRect(boxLeft, height/9 - 5, boxWidth, 7 * height/9 + 10, radius * 2, radius * 2);
        gr.setColor(0xB7CDFF);
		gr.fillRoundRect(boxLeft + 2, height/9, boxWidth - 4, 7 * height/9, radius * 2, radius * 2);
		return background;
	}
	
	private Image createPlainImage() {
    	int width = getWidth();
    	int height = getHeight();
		
		// generate the whole background
		Image background = Image.createImage(width, height);
		Graphics gr = background.getGraphics();
		
        gr.setColor(0xB7CDFF);
        gr.fillRect(0, 0, width, height);

        gr.setColor(0x004FFF);
        // A darker band from one eighth to seven eighths of the height, on a light blue
        // background.
        gr.fillRect(0, height/8, width, 6 * height/8);
		return background;
	}

	private Image createMenuImage() {
		String[] strings = new String[4];
        strings[0] = "Menu";
        strings[1] = "Your profile";
        strings[2] = "Tell a friend";
        strings[3] = "About Brightwave";
    	int width = getWidth();
    	int height = getHeight();
    	int index = 0;
    	int distance = 0;
		
		// generate the whole background
		Image background = Image.createImage(width, height);
		Graphics gr = background.getGraphics();
		
        gr.setColor(0xB7CDFF);
        gr.fillRect(0, 0, width, height);

        gr.setColor(0x004FFF);
        gr.fillRect(0, height/8, width, 6 * height/8);
        
        // print menu strings
        gr.setColor(0xFFFFFF);
		gr.setFont(ContentLoader.largeBoldFont);
        // The title is bottom-anchored at a quarter of the height; the three item rows follow from
        // height/3 + 3.
        gr.drawString(strings[index++], width/2, height/4, Graphics.BOTTOM | Graphics.HCENTER);
        
        gr.setFont(ContentLoader.boldFont);
        while(index < strings.length) {
    		gr.drawString(strings[index++], width/5, height/3 + distance + 3, Graphics.TOP | Graphics.LEFT);
    		// Rows advance by one and a half bold line heights, the same step drawMenu uses to
    		// place the marker.
    		distance += 3 * ContentLoader.boldFont.getHeight()/2;
        }
		return background;
	}
	
	public final void scroll() {
		scrollY += scrollSpeed;
		// Clamps at the top. Past the bottom limit the step is undone rather than clamped. For
		// example, with maxScroll 386, -384 plus -4 gives -388, which goes back to -384.
		if (scrollY > 0) scrollY = 0;
		else if (scrollY < -maxScroll) scrollY -= scrollSpeed;
	}
	
	public final void showCommands() {
		// Marks the content as ready and, in text or page mode, replaces Return with OK and Menu;
		// it always repaints.
		actionsReady = true;
		// text or page screen commands
		if (mode == 5 || mode == 2) {
			removeCommand(returnCommand);
			addCommand(okCommand);
			addCommand(menuCommand);
		}
		repaint();
	}
	
	public final void finishSession() {
		// Reports the time since the current content was shown and stops this screen's timer.
		loader.finishAd(startTime);
		timer.cancel();
	}
}
