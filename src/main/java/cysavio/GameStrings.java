/*
 * Holds the game's display text as public static strings and string arrays, mostly German with
 * some English entries. None of the fields is final, so any code can replace a text at run time.
 * Several longer texts exist twice: once as a single string with \n line breaks, and once as an
 * array of short lines in reading order.
 */
package cysavio;

/*
 *  This class contains  Van Helsing - 2D constant text string  declarations.  The strings are grouped according
 *  to the screen they are for.
 *
 */

public class GameStrings {
    public static String emptyText="";
    public static String menuLabel="Menu";
    /**
     * Non-ASCII letters here and below only come out right if the file is compiled with its
     * matching source encoding.
     */
    public static String backLabel="Zurück";
    public static String nextLabel="Nächste";
    public static String selectLabel="Auswahl";
    public static String okLabel="OK";
    public static String endLabel="Ende";
    public static String doneLabel="DONE";
    public static String skipLabel="Überspringen";
    public static String enterLabel="Kommen Sie herein";
    public static String yesLabel="Ja";
    public static String noLabel="Nein";
    public static String menuTitle="MENU";
    public static String pauseLabel="Pause";
    public static String continueLabel="Weiter";
    public static String quitTitle="QUIT";
    public static String playLabel="Spielen";
    public static String campaignLabel="Kampagne";
    public static String helterSkelterLabel="Helter Skelter";
    public static String savesLabel="Spielstände";
    public static String aboutLabel="Über";
    public static String helpLabel="Hilfe";
    public static String optionsLabel="Optionen";
    public static String exitLabel="Ende";
    public static String soundOnLabel="Ton AN";
    public static String soundOffLabel="Ton AUS";
    public static String vibrateOnLabel="Vibrate On";
    public static String vibrateOffLabel="Vibrate Off";
    public static String easyLabel="Leicht";
    public static String mediumLabel="Mittel";
    public static String hardLabel="Schwer";
    public static String mainMenuLabel="Main Menu";
    public static String parisLabel="Paris";
    public static String transylvaniaLabel="Transylvanien";
    public static String stagecoachLabel="Stagecoach";
    public static String forestLabel="Wald";
    public static String castleLabel="Schloss";
    public static String draculaLabLabel="Dracula's Lab";
    /**
     * loadingFrames has four rows, each pairing the same word with one to four dots.
     */
    public static String[][] loadingFrames={
        {"Laden",   "."     },
        {"Laden",   ".."    },
        {"Laden",   "..."   },
        {"Laden",   "...."  },
    };
    /**
     * readingScoresText and checkingScoreText are held as one-line arrays, the same shape as the
     * other line lists.
     */
    public static String[] readingScoresText=
        {
          "Reading scores..."
        };
    public static String[] checkingScoreText=
        {
          "Checking score..."
        };
    public static String helpTitle="Hilfe";
    /**
     * controlsHelpText is one English string with \n breaks. helpTextLines holds a German text
     * with the same items, already split into short lines.
     */
    public static String controlsHelpText=    
        "Van Helsing\n\n"+
        "Controls\n"+
        "Up = move up\n"+
        "Down = move down\n"+
        "Left = move left\n"+
        "Right = move right\n"+
        "OK = attack/fire weapon\n"+
        "Hint: crossbow can fire only diagonally, revolver - only horizontally\n"+
        "1 = left or upper left diagonal fire\n"+
        "3 = right or upper right diagonal fire\n"+
        "7 = attack/fire back\n"+
        "9 = attack/fire forward\n\n"+
        "left soft key\n pause";
 
    /**
     * helpTextLines has 32 entries. Sentences are broken across entries, as with "OK -
     * Attackieren" followed by "    /Feuern", so the entries must be shown in order.
     */
    public static String[] helpTextLines={
                "Van Helsing"                     ,""                      , 	      
                "Steuerung"                     , "Rauf - Bewege rauf"                 ,
                "Runter - Bewege runter"	    , "Links - Bewege links"                ,
                "Rechts - Bewege rechts"        , ""                                   ,
                "OK - Attackieren"            , "    /Feuern"         ,
                ""			     , "Tipp: Die Armbrust"                ,   
                "kann diagonal feuern"       ,  "und horizontal, der"        ,
                "Revolver nur horizontal"	        ,""                     ,
                "1 - Links oder nach oben"                ,  "links diagonal feuern"                     ,
                ""                          ,  "3 - Rechts oder nach"                  , 
	        "oben rechts diagonal"			, "feuern"        ,
                ""                    , "7 - Attackieren/Feuer"         ,
                "rückwärts"                 , ""                        ,
                "9 - Attackieren/Feuer"    , "vorwärts"                  ,
                ""                          , "Linke Taste - Pause"           , 
	        ""					,
                ""
	 };


    public static String aboutScreenTitle="About Screen";
    /**
     * aboutText is the same notice as aboutLines, held as one string with \n breaks.
     */
    public static String aboutText=
        "(C)2003 Northwind Pictures.  All Rights Reserved.\n\n"+
        "Developed and published\nby Bluefield Games in association with Riverstone Media and Coldpeak Labs";

    public static String[] aboutLines={"(C)2003 Northwind", "Pictures.", "All Rights Reserved.", 
        "Developed and published",
        "by Bluefield Games in", "association with","Riverstone Media", "and Coldpeak Labs."};




 
    /**
     * storyLines has nine entries, and its sentences run across entries.
     */
    public static String[] storyLines={
        "Paris 1892...Mr. Hyde", "terrorisiert Paris...",
        "es ist Draculas Werk.", "Van Helsing, bring",
        "Dracula zur Strecke,"     , "aber stoppe zuvor",  "Hyde!", "", ""};


    
    /**
     * These are single status messages rather than line arrays.
     */
    public static String levelCompleteText="Level komplett";
    public static String gamePausedText="Spiel Pause";
    public static String gameOverText="Spiel vorbei";
    public static String congratsText="Gratulation!";
}
