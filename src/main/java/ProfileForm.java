/*
 * Drives two screens: a server-defined profile editor and a "Tell a friend" form. In the editor, a
 * mode-1 instance shows a placeholder, and its run gets profile markup from initialData or from
 * ContentLoader. parseMarkup flattens that markup into type-code/value pairs, and run turns those
 * into form items kept in fieldList. buildMarkup serialises the items back. commandAction compares
 * that output with the savedData snapshot and, to store changes, starts a thread on a new mode-0
 * instance whose run sends the markup and calls goBack. The Tell-a-friend constructor wires Send
 * and Return to sendRecommendation and goBack.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Profile form and Tell-a-friend form.
 *
 */
public final class ProfileForm extends Form implements Runnable, CommandListener
{
	private Display display;		// The Display object

	private int mode;				// 1 = load and edit the profile, otherwise store it
	private MIDlet midlet;
	/**
	 * Profile markup given by the caller; when non-null, run uses it instead of requesting the
	 * profile, and goBack then finishes the MainScreen session.
	 */
	private String initialData;		// user profile data
	/**
	 * In edit mode this is the markup snapshot taken right after the form is built and is later
	 * compared against fresh markup to detect edits; in store mode it is the markup to send.
	 */
	private String savedData;		// user profile data
	/**
	 * Markup captured when Return is chosen with unsaved edits; it is sent only if the user then
	 * answers Yes.
	 */
	private String newData;			// user profile data

	/**
	 * Alternating Integer type code and Item, in form order; it is created only in mode 1, and
	 * buildMarkup reads it.
	 */
	private Vector fieldList;		// list of Form items
	/**
	 * Result of parseMarkup; stays null in store mode, which is how run skips building the form.
	 */
	private Vector responseItems;	// user profile data

	private Displayable previous;	// Referred to for Back Navigation

	/**
	 * One slot per field pair in fieldList; 1 marks a text field that buildMarkup requires to be
	 * non-empty.
	 */
	private int[] requiredFlags;	// indicates required fields

	/**
	 * Recomputed by every buildMarkup call and checked by commandAction before any save or return.
	 */
	private boolean valid;			// indicates whether the fields contain valid input

	private boolean allOptional;	// indicates whether all fields are optional
	private boolean fromGame;		// indicates whether the profile was called from the game menu
	/**
	 * Starts true in mode 1 and is cleared when a required text field arrives with no initial
	 * text.
	 */
	private boolean returnAllowed;	// indicates whether a return to game is allowed

	private TextField textInput;		// Form TextField item
	private ChoiceGroup choiceGroup;	// Form ChoiceGroup item
	private TextField recipientField = new TextField("To:", null, 20, TextField.PHONENUMBER); // "Tell a friend" form
	private TextField nameField      = new TextField("Your name:", null, 10, TextField.ANY);  // "Tell a friend" form

	/**
	 * Shared across instances; commandAction tests these before the per-instance commands.
	 */
	private static final Command returnCommand = new Command("Return", Command.BACK, 1);    // "Tell a friend" form
	private static final Command sendCommand   = new Command("Send", Command.OK, 0); // "Tell a friend" form

	private Command okCommand;
	private Command noCommand;
	private Command yesCommand;
	private Command returnMenuCommand;

	/**
	 * Used only by the Tell-a-friend form to build the recommendation request.
	 */
	private ContentLoader sender;	// builds the recommendation request

	/**
	 * Constructor.
	 */
	public ProfileForm(Displayable prev, MIDlet midlet, String profile, int mode, String profileData)
	{
		// Edit and store modes share this constructor; neither builds items here, since run does
		// that work on its own thread.
		super("Your profile");

		this.mode = mode;
		this.previous = prev;
		this.initialData = profile;
		this.midlet = midlet;

		this.display = Display.getDisplay(this.midlet);

		// Only mode 1 gets fieldList and returnAllowed, so only a mode-1 instance can build and
		// read the editor.
		if (this.mode == 1)
		{
			this.returnAllowed = true;
			this.fieldList = new Vector();
			this.append("...Loading data...");
		}
		else
		{
			this.append("Data will be stored...");
			this.savedData = profileData;
		}
		// The form becomes current at once, so the placeholder text is visible while run works.
		this.display.setCurrent(this);
	}


	/**
	 * Constructor. Creates the Tell-A-Friend form for recommending the game.
	 */
	public ProfileForm(Display display, MainScreen prev, ContentLoader sender, String reason)
	{
		super("Tell a friend");
		this.display = display;
		this.previous = prev;
		this.sender = sender;

		this.addCommand(sendCommand);
		this.addCommand(returnCommand);

		// A null reason means the form was opened from the menu; otherwise the reason is shown and
		// goBack will finish the MainScreen session.
		if (reason == null)
		{
			this.fromGame = false;
			this.append("Enter mobile phone number for a free recommendation.");
		}
		else
		{
			this.fromGame = true;
			this.append(reason);
		}

		this.append(this.recipientField);
		this.append(this.nameField);
		this.setCommandListener(this);
	}


	/**
	 * Sends a recommendation to specified phone number.
	 * @param phone recipient's mobile number
	 */
	private void sendRecommendation(String phone, ContentLoader sender)
	{
		String msg;
		AlertType type;

		// The check counts the raw characters, separators included, before normalizePhone removes
		// them.
		if (phone.length() > 7)
		{
			if (this.nameField.getString().length() < 1)
			{
				type = AlertType.ERROR;
				msg = "You indicated no name.";
			}
			else
			{
				try
				{
					// The request carries the session id, the normalised number and the sender's
					// name; the remaining request fields are null or -1.
					ContentLoader.requestData(
								sender.buildRequest(
										ContentLoader.getSessionId(),
										null, null, null, -1L,
										normalizePhone(phone),
										this.nameField.getString()),
							            ContentLoader.resolvePath("t"), false, false);
				}
				catch (Exception e)
				{
				}
				msg = "You recommended the game.";
				// Clearing the number means a second Send needs a new recipient.
				this.recipientField.setString("");
				type = AlertType.INFO;
			}
		}
		else
		{
			type = AlertType.ERROR;
			msg = "You entered an incorrect mobile phone number.";
		}
		String title = (type == AlertType.ERROR) ? "Error" : "Info";
		Alert alert = new Alert(title, msg, null, type);
		// The alert shows over this form and returns to it when dismissed.
		this.display.setCurrent(alert, this);
	}


	/**
	 * A leading '+' gets a "0" prefix and every '+' becomes '0'. Separators are turned into '?'
	 * and then removed. For example "+49 170-1234" becomes "0+49 170-1234", then "0049?170?1234",
	 * then "00491701234". Any '?' already in the input is removed as well.
	 */
	private static String normalizePhone(String phone)
	{
		if (phone.startsWith("+"))
		{ phone = "0" + phone; }

		phone = phone.replace('+', '0')
			 .replace('-', '?')
			 .replace('/', '?')
			 .replace('(', '?')
			 .replace(')', '?')
			 .replace('*', '?')
			 .replace('#', '?')
			 .replace(' ', '?');

		// Each pass cuts out the first '?', keeping the text after it unless the '?' was the last
		// character.
		while (phone.indexOf("?") >= 0)
		{
			String joined = phone.substring(0, phone.indexOf("?"));
			if (phone.indexOf("?") < phone.length() - 1)
			{
				joined = joined + phone.substring(phone.indexOf("?") + 1, phone.length());
			}
			phone = joined;
		}
		return phone;
	}


	/**
	 * Build a Vector containing Profile Form data.
	 * @param markup the data to be parsed into a Vector.
	 * @return a Vector containing Profile Form data.
	 */
	public static Vector parseMarkup(String markup)
	{
		// Each recognised tag adds an Integer code followed by the value ContentLoader.extractTag
		// yields: te=0 text, tf=1 text field, ml=2 multiple choice, ex=3 exclusive choice, da=4
		// date. So "<te>..</te><tf>..</tf>" gives 0, value, 1, value.
		Vector ret = new Vector();

		// An empty string yields an empty Vector, which run reports as a communication error.
		while (markup.length() > 0)
		{
			if (markup.startsWith("<te>"))
			{
				ret.addElement(new Integer(0));
				ret.addElement(ContentLoader.extractTag(markup, "</te>"));
				markup = markup.substring(markup.indexOf("</te>") + "</te>".length());
			}
			else if (markup.startsWith("<tf>"))
			{
				ret.addElement(new Integer(1));
				ret.addElement(ContentLoader.extractTag(markup, "</tf>"));
				markup = markup.substring(markup.indexOf("</tf>") + "</tf>".length());
			}
			else if (markup.startsWith("<ex>"))
			{
				ret.addElement(new Integer(3));
				ret.addElement(ContentLoader.extractTag(markup, "</ex>"));
				markup = markup.substring(markup.indexOf("</ex>") + "</ex>".length());
			}
			else if (markup.startsWith("<ml>"))
			{
				ret.addElement(new Integer(2));
				ret.addElement(ContentLoader.extractTag(markup, "</ml>"));
				markup = markup.substring(markup.indexOf("</ml>") + "</ml>".length());
			}
			else if (markup.startsWith("<da>"))
			{
				ret.addElement(new Integer(4));
				ret.addElement(ContentLoader.extractTag(markup, "</da>"));
				markup = markup.substring(markup.indexOf("</da>") + "</da>".length());
			}
			else if (markup.startsWith("<ia>"))
			{
				// Unlike the other tags, <ia> adds only its value, with no type code before it.
				ret.addElement(ContentLoader.extractTag(markup, "</ia>"));
				markup = markup.substring(markup.indexOf("</ia>") + "</ia>".length());
			}
			else break;

			// Parsing stops once no closing tag remains, so trailing text after the last tag is
			// dropped.
			if (markup.indexOf("</") < 0)
			{ break; }
		}
		return ret;
	}


	/**
	 * In update mode, requests the profile form data and constructs the form;
	 * otherwise sends the stored profile data and navigates back.
	 */
	public final void run()
	{
		if (this.mode == 1)
		{
			try
			{
				String profile;
				// Without given markup, the profile is requested with the session id wrapped in
				// <i> tags.
				if (this.initialData == null)
				{
					this.fromGame = false;
					String query = "<i>"+ContentLoader.getSessionId()+"</i>";
					profile = ContentLoader.requestData(query, ContentLoader.resolvePath("pr"), true, true);
				}
				else
				{
					this.fromGame = true;
					profile = this.initialData;
				}
				this.responseItems = parseMarkup(profile);
				// The placeholder is removed only after parsing succeeded.
				this.delete(0);
			}
			catch (Exception e)
			{
				// On failure responseItems stays null, so the communication error below replaces
				// this screen change.
				this.display.setCurrent(previous);
			}

			if (   this.responseItems == null
			    || this.responseItems.size() == 0 )
			{
				this.showCommunicationError();
				return;
			}
		}
		else
		{
			try
			{
				// Store mode sends savedData and goes back, or shows the failure; responseItems
				// stays null, so no form is built.
				this.fromGame = this.initialData != null;
				// Any failure is reported over this form, which then offers Return; on success the
				// user is sent back.
				ContentLoader.requestData(this.savedData, ContentLoader.resolvePath("pr"), false, true);
			}
			catch (Exception e)
			{
				this.showCommunicationError();
				return;
			}
			this.goBack();
		}

		if (this.responseItems != null)
		{
			this.allOptional   = true;
			this.requiredFlags = new int[this.responseItems.size() / 2];

			for (int index=0; index<this.responseItems.size(); index+=2)
			{
				int pos = index;
				// pos++ moves from the type code to the value it describes.
				int type = ((Integer) this.responseItems.elementAt(pos++)).intValue();
				if (type == 0)
				{
					this.append(((String)this.responseItems.elementAt(pos)));
				}
				else if (type == 1)
				{
					// The parts are caption, initial text, maximum length and NUM or ANY; a fifth
					// part marks the field required. For example "Age;;3;NUM;R" makes an empty
					// required numeric field, which also clears returnAllowed.
					String[] part = ContentLoader.splitString((String)this.responseItems.elementAt(pos), ';');
					if (part[3].equals("NUM"))
					{
						this.textInput = new TextField(
												part[0],		// caption
												part[1],	// initial data
												Integer.parseInt(part[2]),  // length
												TextField.NUMERIC);
					}
					else if (part[3].equals("ANY"))
					{
						this.textInput = new TextField(
												part[0],		// caption
												part[1],	// initial data
												Integer.parseInt(part[2]),  // length
												TextField.ANY);
					}

					if (part.length == 5)
					{
						this.allOptional = false;
						// fieldList.size()/2 is the index this field's pair is about to take,
						// because the pair is added after this line.
						this.requiredFlags[this.fieldList.size() / 2] = 1;
						if (part[1].length() == 0)
						{
							this.returnAllowed = false;
						}
					}

					this.fieldList.addElement(new Integer(1));
					this.fieldList.addElement(this.textInput);
					this.append(this.textInput);
				}
				else if (type == 3)
				{
					String[] part = ContentLoader.splitString((String)this.responseItems.elementAt(pos), ';');
					// The first part is the label, the middle parts are the options, and the last
					// part is the selected index, which may be empty.
					this.choiceGroup = new ChoiceGroup(part[0], Choice.EXCLUSIVE);
					int i = 1;
					while (i < part.length - 1)
					{
						this.choiceGroup.append(part[i++], null);
					}
					if (part[i].length() > 0)
					{
						this.choiceGroup.setSelectedIndex(Integer.parseInt(part[i]), true);
					}

					this.fieldList.addElement(new Integer(3));
					this.fieldList.addElement(this.choiceGroup);
					this.append(this.choiceGroup);
				}
				else if (type == 2)
				{
					String[] part = ContentLoader.splitString((String)this.responseItems.elementAt(pos), ';');
					this.choiceGroup = new ChoiceGroup(part[0], Choice.MULTIPLE);
					int i = 1;
					while (i < part.length - 1)
					{
						this.choiceGroup.append(part[i++], null);
					}

					// The last part lists the selected option indices separated by commas; empty
					// entries are skipped.
					String[] sel = ContentLoader.splitString(part[i], ',');
					for (int j=0; j<sel.length; j++)
					{
						if (sel[j].length() > 0)
						{
							this.choiceGroup.setSelectedIndex(Integer.parseInt(sel[j]), true);
						}
					}

					this.fieldList.addElement(new Integer(2));
					this.fieldList.addElement(this.choiceGroup);
					this.append(this.choiceGroup);
				}
				else if (type == 4)
				{
					// The parts are label, year, month and day; an optional leading '-' on the
					// year is allowed.
					String[] part = ContentLoader.splitString((String)this.responseItems.elementAt(pos), ';');
					String field  = part[1];
					if (field.length() > 0)
					{
						if (field.startsWith("-"))
						{
							field = field.substring(1, field.length());
						}

						// every character has to be a digit
						for(int i=0; i<field.length(); i++)
						{
							String next = field.substring(i, i + 1);
							Integer.parseInt(next);
						}
					}

					DateField dateField;
					dateField = new DateField(part[0], DateField.DATE);
					// Some runtimes keep the constructor's label where getLabel does not see it.
					dateField.setLabel(part[0]);
					Calendar cal = Calendar.getInstance();
					// With fewer than four parts the field keeps the current date.
					if (part.length >= 4)
					{
						cal.set(Calendar.YEAR, Integer.parseInt(part[1]));
						// The month comes as buildMarkup sends it, from 1; Calendar counts from 0.
						cal.set(Calendar.MONTH, Integer.parseInt(part[2]) - 1);
						cal.set(Calendar.DATE, Integer.parseInt(part[3]));
					}

					dateField.setDate(cal.getTime());
					this.fieldList.addElement(new Integer(4));
					this.fieldList.addElement(dateField);
					this.append(dateField);
				}
			}

			this.returnMenuCommand = new Command("Return", Command.EXIT, 1);
			this.okCommand    = new Command("OK", Command.SCREEN, 2);

			// Return is offered when no field is required or every required field already has
			// text.
			if (    this.allOptional
				 || this.returnAllowed )
			{
				this.addCommand(this.returnMenuCommand);
			}
			this.addCommand(this.okCommand);

			this.setCommandListener(this);
			this.display.setCurrent(this);
			// The snapshot is taken after all items are built, so later comparisons detect only
			// user edits.
			this.savedData = this.buildMarkup();
		}
	}


	/**
	 * Responds to selected actions.
	 * @param command the Command to respond to.
	 * @param displayable the Displayable where the commands occurred.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		// The Tell-a-friend commands are handled first and never reach buildMarkup.
		if (command.equals(returnCommand))
		{
			this.goBack();
			return;
		}
		else if (command.equals(sendCommand))
		{
			sendRecommendation(this.recipientField.getString(), this.sender);
			return;
		}

		// Even after the Save prompt removes the items from the screen, fieldList still holds
		// them, so this markup still reflects the edits.
		String markup = buildMarkup();

		if (!this.valid)
		{
			Alert alert = new Alert(
					"Error",
					"Some fields are not filled in properly.",
					null, AlertType.ERROR);
			this.display.setCurrent(alert, this);
		}
		else if (command.equals(this.okCommand))
		{
			// When nothing changed, no request is made.
			if (!this.savedData.equals(markup))
			{
				this.savedData = markup;
				// The mode-0 instance makes itself current in its constructor; its run sends the
				// markup and then calls goBack.
				Thread contentThread = new Thread(
												new ProfileForm(
														this.previous,
														this.midlet,
														this.initialData,
														0,
														this.savedData));
				contentThread.start();
			}
			else
			{
				goBack();
			}
		}
		else if (command.equals(this.returnMenuCommand))
		{
			this.newData = markup;
			// Unsaved edits turn this form into a Yes/No prompt instead of leaving.
			if (!this.newData.equals(this.savedData))
			{
				this.removeCommand(this.returnMenuCommand);
				this.removeCommand(this.okCommand);

				// The item count is read once, and index 0 is deleted each time because the
				// remaining items shift down.
				for (int i=0, sz=this.size(); i<sz; i++)
				{
					this.delete(0);
				}
				this.append("Save changes?");

				this.noCommand = new Command("No", Command.EXIT, 1);
				this.yesCommand = new Command("Yes", Command.SCREEN, 2);
				this.addCommand(this.yesCommand);
				this.addCommand(this.noCommand);
				return;
			}
			else
			{
				this.goBack();
			}
		}
		else if (command.equals(this.noCommand))
		{
			this.goBack();
		}
		else if (command.equals(this.yesCommand))
		{
			// Yes stores the markup captured when Return was chosen, not the current snapshot.
			Thread contentThread = new Thread(
											new ProfileForm(
													this.previous,
													this.midlet,
													this.initialData,
													0,
													this.newData));
			contentThread.start();
		}
	}


	/**
	 * Output starts with the session id in <i>, then one tag per field pair: tf as label;text, ex
	 * as label;selectedIndex, ml as label followed by ;index for each selected option, and da as
	 * label;year-month-day with the month counted from 1.
	 */
	private String buildMarkup()
	{
		StringBuffer buf = new StringBuffer();

		buf.append("<i>"+ContentLoader.getSessionId()+"</i>");
		this.valid = true;

		for (int i=0; i<this.fieldList.size(); i+=2)
		{
			int pos = i;
			int type = ((Integer) this.fieldList.elementAt(pos++)).intValue();
			if (type == 1)
			{
				buf.append("<tf>" + ((TextField)this.fieldList.elementAt(pos)).getLabel()
								  + ";" + ((TextField)this.fieldList.elementAt(pos)).getString()
								  + "</tf>");
				if (   ((TextField)this.fieldList.elementAt(pos)).getString().length() == 0
					&& this.requiredFlags[i/2] == 1)
				{
					this.valid = false;
					continue;
				}
			}
			else if (type == 3)
			{
				buf.append("<ex>"
						+ ((ChoiceGroup)this.fieldList.elementAt(pos)).getLabel()
						+ ";");
				buf.append(       ((ChoiceGroup)this.fieldList.elementAt(pos)).getSelectedIndex()
						+ "</ex>");
			}
			else if (type == 2)
			{
				ChoiceGroup cGroup = (ChoiceGroup)this.fieldList.elementAt(pos);

				boolean[] flags = new boolean[cGroup.size()];
				cGroup.getSelectedFlags(flags);
				buf.append("<ml>"
						+ cGroup.getLabel()
						+ ";");

				for (int h=0; h<flags.length; h++)
				{
					if (flags[h])
					{
						buf.append(h+";");
					}
				}
				// This removes the trailing ';', or the ';' after the label when nothing is
				// selected. So selections 0 and 2 give "Label;0;2" and no selection gives "Label".
				buf.deleteCharAt(buf.length()-1);
				buf.append("</ml>");
			}
			else if (type == 4)
			{
				try
				{
					Calendar cal = Calendar.getInstance();
					cal.setTime(((DateField)this.fieldList.elementAt(pos)).getDate());

					buf.append("<da>" + ((DateField)this.fieldList.elementAt(pos)).getLabel()
								   			+ ";"
								   + cal.get(Calendar.YEAR)+"-"
								   + (cal.get(Calendar.MONTH)+1)+"-"
								   + cal.get(Calendar.DATE) + "</da>");
				}
				catch (Exception e) {}
			}
		}
		return buf.toString();
	}


	/**
	 * Shows the communication error over this form, which then offers Return.
	 */
	private void showCommunicationError()
	{
		// Because returnCommand is shared, commandAction routes it to goBack.
		this.addCommand(returnCommand);
		this.setCommandListener(this);
		Alert alert = new Alert("Error", "Communication error", null, AlertType.ERROR);
		this.display.setCurrent(alert, this);
	}


	private void goBack()
	{
		// When fromGame is set, previous must be a MainScreen for this cast to succeed.
		if (this.fromGame)
		{
			((MainScreen)this.previous).finishSession();
		}
		else
		{
			this.display.setCurrent(this.previous);
		}
	}

}
