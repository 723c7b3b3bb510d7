/** The global strings, /s chunk 0, by the index GameCanvas and Unit read; '|' starts a line. */
final class Texts {

    static final String[] GLOBAL = {
        /* 0 story */ "Long ago the keep|fell silent.|A lone wanderer|sets out to wake|its halls again.",
        /* 1 credits */ "A GAME|FOR 128 X 128|HANDSETS||VERSION x||THANKS FOR|PLAYING",
        /* 2 footer */ "5: choose",
        /* 3 help prompt */ "Need help?|Yes: read help|No: play on",
        /* 4 help pages */ "CONTROLS A"
            + "|4: up-left|6: down-right|2: up-right|8: down-left|5: lift, act|1: jump"
            + "|CONTROLS B"
            + "|2: up-left|8: down-right|6: up-right|4: down-left|5: lift, act|1: jump"
            + "|7 9: choose item|3: use item|Right soft: pause|Blocks stack.|Plates open gates.|Pits cost energy.",
        /* 5 potion */ "A potion!|Energy restored.",
        /* 6 intro */ "WELCOME|Press 5 to|go on",
        /* 7 sound */ "Sound on?",
        /* 8 */ "Main menu",
        /* 9 */ "New game",
        /* 10 */ "Continue",
        /* 11 */ "About",
        /* 12 */ "Exit",
        /* 13 */ "Sound",
        /* 14 */ "Help",
        /* 15 */ "Resume",
        /* 16 */ " on",
        /* 17 */ " off",
        /* 18 */ "Loading",
        /* 19 overwrite */ "Start a new game?|The saved game|will be lost.",
        /* 20 right soft */ "Yes",
        /* 21 left soft */ "No",
        /* 22 help back */ "Back",
        /* 23 */ "",
        /* 24 game over */ "GAME OVER|Try again?",
        /* 25 exit */ "Quit the game?",
        /* 26 ending */ "THE KEEP IS|AWAKE AGAIN.||THE END",
    };
}
