/*
 * Alert showing the intro text in the current language, titled with the help entry.
 */
import javax.microedition.lcdui.Alert;

/**
 * Zeigt den Einleitungstext des Spiels.
 **/
public final class InfoAlert extends Alert {
    public InfoAlert() throws Exception {
        super(Texts.getText(Texts.ALERT_TITLE));
        this.setString(Texts.getText(Texts.GAME_INFO));
    }
}
