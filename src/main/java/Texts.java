/**
 * Verwaltet einfache Sprachunterstuetzung deutsch / englisch durch Abgleich von 2-String in Array.
 * Pseudo-Internazionalisierung.
 **/
public final class Texts {
    /**
     * Selects the column of strings: 0 is English, 1 is German; any other value throws.
     */
    public static int languageIndex = 0; // 0=english

    // Indizes fuer getText (ab 1 gezaehlt):
    public final static int ALERT_TITLE = 4;
    public final static int SCORE_RANK1 = 9;
    public final static int SCORE_RANK2 = 10;
    public final static int SCORE_RANK3 = 11;
    public final static int FLOWERS_COLLECTED = 12;
    /**
     * The intro is row 40, the last row.
     */
    public final static int GAME_INFO = 40;

    private static final String introEnglish = new String(
        "The dike is breaking! Just Hubert, the world best Bulldozer driver, can save the island. " +
        "The flodding of the island can be prevented only, " +
        "if you bring the stones to the breaks in time. " +
        "You have to push them with the Bulldozer into the breaking wall to fix it.\n" +
        "Otherwise Hubert will say again: \"Bulldozer down!\" (\"Raupe ab!\")\n" +
        "Collect the boxes to get technical equipment like a break indicator or a second Bulldozer " +
        "and solve the small special tasks waiting for Hubert on the islands.\n");
    private static final String introGerman = new String("Der Damm bricht! " +
            "Nur Hubert, seines Zeichens der weltbeste Raupenfahrer, kann die Insel retten. " +
            "Nur wenn Du die Steine schnell genug an die Bruchstellen bringst, kann der Wassereinbruch verhindert werde.\n" +
            "Du musst hierf\u00fcr die Steine mit der Raupe in die Bruchstelle schieben.\n" +
            "Sonst heisst es wieder: Raupe ab!\n" +
            "Sammle die Kisten um technische Hilfsger\u00e4te zu finden, " +
            "wie zum Beispiel ein Kompass f\u00fcr Br\u00fcche oder eine zweite Raupe " +
            "und l\u00f6se die kleinen Zusatzaufgaben, die auf den Inseln auf Hubert warten.\n");

    /**
     * Umlauts are written as Unicode escapes so the source stays plain ASCII.
     */
    private final static String[][] strings = {
        {"", ""}, // blank
        {"Start", "Start"}, // start
        {"Highscore", "Highscore"}, // highscore
        {"Help", "Hilfe"}, // help
        {"Info", "Info"}, // info
        {"End", "Ende"}, // end
        {"", ""}, // space
        {"0", "0"}, // zero
        {"Bulldozer-King", "Raupen-K\u00f6nig"}, // best score 1
        {"Superb Assistant", "Edel-Helfer"}, // best score 2
        {"Trainee", "Azubi"}, // best score 3
        {"Flowers collected!", "Blumen gepfl\u00fcckt!"}, // flowers collected
        {"Special solved!", "Special solved!"}, // special solved
        {"House destroyed!", "Schuppen abgerissen!"}, // house destroyed
        {"Build Bridge!", "Br\u00fccke gebaut!"}, // bridge built
        {"Indicator", "Warnsystem"}, // indicator
        {"Compass", "Kompass"}, // compass
        {"Faster", "Schneller"}, // fast
        {"Turbo Boost", "Turbo Boost"}, // turbo
        {"Fixed all", "Alle Repariert"}, // all fixed
        {"", ""}, // nothing
        {"", ""}, // nothing
        {"New Things", "Neue Kisten"}, // new boxes
        {"Second Car", "Zweite Raupe"}, // second bulldozer
        {"Bonus Points", "Bonuspunkte"}, // bonus points
        {"Trashure found", "Schatzkiste gefunden"}, // treasure found
        {"Slower Breaks", "Langsame Br\u00fcche"}, // slower breaks
        {"New ", "Neuer "}, // new
        {"", ""}, // nothing
        {"End", "ENDE"}, // end
        {"New ", "Neuer "}, // new
        {"", ""}, // nothing
        {"End", "ENDE"}, // end
        {"Island ", "Insel "}, // island #
        {" saved!", " gerettet!"}, // saved
        {"<FIRE> to continue", "Weiter mit <FIRE>"}, // continue
        {"CONGRATULATION!", "GRATULATION!!"}, // finished 1
        {"Saved all Islands!", "Alle Inseln gerettet!"}, // finished 2
        {"<FIRE> to continue", "Weiter mit <FIRE>"}, // finished 3
        {introEnglish, introGerman} // intro
    };

    private Texts() {}

    /**
     * Reicht sprachspezifischen Text aus der passenden Sprache zurueck.
     **/
    public static String getText(final int index) {
        // index must be 1 to 40; 0 or anything larger throws ArrayIndexOutOfBoundsException.
        return strings[index - 1][languageIndex];
    }
}
