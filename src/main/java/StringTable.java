/**
 * The game's texts, by the ids GameCanvas asks for. English only: ids it never asks for are null.
 */
public final class StringTable {
    private static final String[] TEXTS = {
            null,
            // 1..6: the menu; 3 and 5 are also the titles of their screens
            "Start", "Help", "Mode", null, "About", "Exit",
            // 7..10: the help headings and their text
            "How to play",
            "Two players put a finger each on their own tile. Press any key and the phone scans both prints and tells how well they match.",
            "Modes",
            "In every mode the phone rolls the match. In the last two a digit key pressed while the fingers are down fixes it: 2, 5, 6, 8 or 9. The first and third modes end with a verdict.",
            // 11: the mode screen's label; 12, 14, 16, 18: the four modes
            "Choose a mode:", "Match and verdict", null, "Match only", null, "Secret match and verdict", null, "Secret match only", null,
            null, null, null,
            // 23..26: the about headings and their text
            "Fingerprint Match", "A love test for two, just for fun: the phone scans two fingerprints and shows how well they match.",
            "Keys", "Arrows move, fire or the left soft key selects, the right soft key goes back.",
            // 27: the text in both tiles before a key is pressed
            "Put your finger here",
            null,
            // 29: the panels while scanning; 30: over the progress bar; 31: over the result
            "Hold still while we read", "Comparing prints", "Your match",
            null, null, null, null, null,
            // 37: before the verdict; 38..42: the verdicts, highest tier first
            "Our verdict", "Soulmates!", "A great pair", "A good match", "Just friends", "Keep looking",
            // 43..49: the soft key labels; 44..47 are never shown
            "Select", null, null, null, null, "Exit", "Back" };

    public static String getString(int id) {
        return TEXTS[id];
    }
}
