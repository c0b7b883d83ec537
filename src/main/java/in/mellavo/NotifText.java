/*
 * Holds the fixed texts for local notifications: single titles for given cohort steps and
 * weekdays, plus parallel title and body arrays that the senders index with one random number.
 * Each title wraps its phrase in code points turned into strings with Character.toChars, and
 * appName also serves as the notification channel id.
 */
package in.mellavo;

public class NotifText {

    /**
     * Not final. AlarmReceiver.channelId and mixedBodies[1] copy the value it holds when their
     * class initializes, while sendNotification reads it afresh for the channel id, so changing it
     * after AlarmReceiver loads would make those two ids differ.
     */
    public static String appName = "Crossword";

    /**
     * Character.toChars turns a code point above 0xFFFF into a two-char surrogate pair and one at
     * or below it, such as 0x270C, into a single char, so these titles are longer in chars than in
     * visible symbols.
     */
    public static final String earlyT1Title = new String(Character.toChars(0x1F97A)) + "Everyone starts somewhere" + new String(Character.toChars(0x1F607)) + new String(Character.toChars(0x1F608));

    public static final String earlyT2Title = new String(Character.toChars(0x1F92B)) + "The secret to no stress?" + new String(Character.toChars(0x1F60C)) + new String(Character.toChars(0x1F9D8));

    public static final String earlyT3Title = new String(Character.toChars(0x1F624)) + "Never say never" + new String(Character.toChars(0x1F44A)) + new String(Character.toChars(0x270C));

    public static final String u2T1Title = new String(Character.toChars(0x1F9D0)) + "Here's a PRO tip" + new String(Character.toChars(0x1F92B)) + new String(Character.toChars(0x1F92F));

    public static final String u2T2Title = new String(Character.toChars(0x1F62D)) + "Looks like you were unlucky" + new String(Character.toChars(0x1F915)) + new String(Character.toChars(0x1F648));

    public static final String u2T3Title = new String(Character.toChars(0x1F3D7)) + "Rome wasn't built in a day..." + new String(Character.toChars(0x1F9D1)) + new String(Character.toChars(0x1F44F));

    public static final String u3T1Title = new String(Character.toChars(0x1F6A8)) + "Alert! Don't miss out" + new String(Character.toChars(0x1F645)) + new String(Character.toChars(0x1F64F));

    public static final String u3T3Title = new String(Character.toChars(0x1F64B)) + "Are you smarter than a 5th grader?" + new String(Character.toChars(0x1F9E0)) + new String(Character.toChars(0x1F913));

    /**
     * Paired by index with lapserBodies; sendLapserNotif draws one index from this array's length
     * and uses it for both.
     */
    public static final String [] lapserTitles = {
            (new String(Character.toChars(0x1F618)) + "Never gonna give you up"+new String(Character.toChars(0x1F97A)) + new String(Character.toChars(0x1F60D))),
            (new String(Character.toChars(0x1F929))+"Say yes to success " + new String(Character.toChars(0x1F60E)) + new String(Character.toChars(0x1F911)))
    };

    public static final String [] lapserBodies = {
            ("Puzzles and packs on Wordy will never disappoint, ask anyone around!"),
            ("Play Wordy and solve puzzles to become a master of the word world!")
    };

    public static final String topPlayerTitle = new String(Character.toChars(0x1F62B)) + "Is it lonely at the top?" + new String(Character.toChars(0x1F971)) + new String(Character.toChars(0x1F92D));

    public static final String crownTitle = new String(Character.toChars(0x1F934)) + "That crown looks good on you" + new String(Character.toChars(0x1F44C)) + new String(Character.toChars(0x1F485));

    /**
     * morningTitles[i] goes with morningBodies[i], and both arrays hold three entries.
     */
    public static final String [] morningTitles = {
            (new String(Character.toChars(0x1F929))+"The best thing since sliced bread" + new String(Character.toChars(0x1F60B)) + new String(Character.toChars(0x1F60E))),
            (new String(Character.toChars(0x23F0)) + "Title defense time, word champ" + new String(Character.toChars(0x1F608)) + new String(Character.toChars(0x1F44A))),
            (new String(Character.toChars(0x1F44B)) + "New puzzles are waiting for you" + new String(Character.toChars(0x1F917)) + new String(Character.toChars(0x1F44C)))
    };
    public static final String [] morningBodies = {
            "Solve 'em while they're hot!",
            "Get the brain juice flowing!",
            "Don't keep 'em waiting long!"
    };
    /**
     * Fixed weekend titles: eveningSaturdayTitle and eveningSundayTitle while the streak is open,
     * morningSaturdayTitle and sundayChallengeTitle once it is completed.
     */
    public static final String eveningSaturdayTitle = new String(Character.toChars(0x1F61E)) + "It would be a real shame..." + new String(Character.toChars(0x1F616)) + new String(Character.toChars(0x1F625));
    public static final String eveningSundayTitle = new String(Character.toChars(0x1F6A8)) + "You're about to lose out" + new String(Character.toChars(0x1F3C3)) + new String(Character.toChars(0x1F635));
    public static final String morningSaturdayTitle = new String(Character.toChars(0x1F624)) + "Winners never quit" + new String(Character.toChars(0x1F645)) + new String(Character.toChars(0x1F4AA));
    public static final String sundayChallengeTitle = new String(Character.toChars(0x1F607)) + "Today's Challenge is no picnic" + new String(Character.toChars(0x1F61C)) + new String(Character.toChars(0x1F92D));

    /**
     * Used on weekday evenings for players with an open streak who lapsed under 21 days, indexed
     * together with eveningBodies.
     */
    public static final String [] eveningTitles = {
            (new String(Character.toChars(0x1F44B)) + "Buonasera, word buff" + new String(Character.toChars(0x1F647)) + new String(Character.toChars(0x1F64F))),
            (new String(Character.toChars(0x1F6A8)) + "Today's puzzles will expire soon" + new String(Character.toChars(0x1F912)) + new String(Character.toChars(0x2639))),
            (new String(Character.toChars(0x1F6A8)) + "Hurry! There isn't much time" + new String(Character.toChars(0x1F628)) + new String(Character.toChars(0x1F623)))
    };
    public static final String [] eveningBodies = {
            "Solve now on Wordy before it's too late!",
            "It only takes a minute! Play now to continue becoming a master wordsmith!",
            "Play Wordy now and complete Today's Challenge before it expires!"
    };

    /**
     * The first four titles are identical, so an index from 0 to 3 shows the same title with a
     * different body. Adding or removing a title needs the matching body at the same index.
     */
    public static final String [] mixedTitles = {
            (new String(Character.toChars(0x1F632)) + "You can't handle the truth" + new String(Character.toChars(0x1F631)) + new String(Character.toChars(0x1F92F))),
            (new String(Character.toChars(0x1F632)) + "You can't handle the truth" + new String(Character.toChars(0x1F631)) + new String(Character.toChars(0x1F92F))),
            (new String(Character.toChars(0x1F632)) + "You can't handle the truth" + new String(Character.toChars(0x1F631)) + new String(Character.toChars(0x1F92F))),
            (new String(Character.toChars(0x1F632)) + "You can't handle the truth" + new String(Character.toChars(0x1F631)) + new String(Character.toChars(0x1F92F))),
            (new String(Character.toChars(0x1F4AA)) + "Become the champion of the word" + new String(Character.toChars(0x1F451)) + new String(Character.toChars(0x1F525))),
            (new String(Character.toChars(0x1F44B)) + "Your mind deserves love too" + new String(Character.toChars(0x1F9E0)) + new String(Character.toChars(0x1F970))),
            (new String(Character.toChars(0x1F4DE)) + "You had us at 'hello'" + new String(Character.toChars(0x1F60D)) + new String(Character.toChars(0x263A)))
    };

    /**
     * Index 1 is built from appName once, when this class initializes; static fields are set in
     * textual order and appName is declared first.
     */
    public static final String [] mixedBodies = {
            ("Wordy has thousands of puzzles and packs to explore, and they're all free!"),
            (appName + " has thousands of puzzles and packs to explore, and they're all free!"),
            ("Explore thousands of free word puzzles for endless entertainment!"),
            ("Play word puzzles now to train your brain and grow your IQ!"),
            ("Just solve word puzzles and watch your vocabulary expand and grow!"),
            ("Give it the workout it needs by solving some perfectly-crafted word puzzles!"),
            ("Give it the workout it needs by solving some perfectly-crafted word puzzles!")
    };

}
