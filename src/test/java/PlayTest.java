/*
 * Plays the matching game itself after turning activation on through Phone.setActivated; the
 * @After method turns it off again so later tests start unactivated. Each test picks a mode,
 * starts Play, presses a key once phase reaches 1 and waits for frame 37, then follows phase,
 * matchPercent and resultTier. Results are checked against bands 80, 69, 50, 23 and -11, tier 0
 * highest, and verdict texts 38 onward.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * Play behind the activation check, which test code alone turns to activated.
 */
public class PlayTest {
    /**
     * The key code of the 0 key, so DIGIT + n is key n.
     */
    private static final int DIGIT = 48;

    /**
     * Starts the game activated, picks the mode (0..3) on the mode screen and starts Play.
     */
    private static void startPlay(int mode) throws Exception {
        // The mode screen is menu entry 2, the mode is picked with RIGHT presses, then back, two
        // UPs to Start and FIRE; state 2 is Play.
        Phone.setActivated(true);
        Phone.start("MainMidlet");
        Phone.waitForInt("state", 1, 8000);
        Thread.sleep(200);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < mode; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.getInt("state"));
    }

    /**
     * Once both fingers are down (phase 1), presses the key and waits for the decision frame.
     */
    private static void pressAtTheDecision(int key) throws Exception {
        // Phase 1 means both fingers are down; the key is pressed then, and frame 37 follows.
        Phone.waitForInt("phase", 1, 3000);
        Phone.press(key);
        Phone.waitForInt("frame", 37, 4000);
    }

    @After
    public void deactivate() throws Exception {
        Phone.setActivated(false);
    }

    @Test
    public void modeThreeWithDigitFiveScansToFiftyPercentAndTheTierTwoVerdict() throws Exception {
        // The third mode with digit 5: the result is fixed at 50.
        startPlay(2);
        pressAtTheDecision(DIGIT + 5);
        Phone.waitForInt("phase", 4, 15000);
        Phone.waitUntil(new Phone.Condition() {
            // The third bubble appears during the scan before phase 5.
            public boolean holds() throws Exception {
                return ((Object[]) Phone.get("bubbles"))[2] != null;
            }
        }, 12000);
        Phone.waitForInt("phase", 5, 12000);
        Phone.waitForInt("phase", 6, 12000);
        Phone.waitForInt("phase", 7, 12000);
        assertEquals(50, Phone.getInt("matchPercent"));
        Phone.waitForInt("phase", 9, 15000);
        // Tier 2 is verdict text 40, 38 plus the tier; the wrapped lines joined by single spaces
        // must give back the whole text.
        assertEquals(2, Phone.getInt("resultTier"));
        String[] lines = (String[]) Phone.get("currentLines");
        StringBuffer verdict = new StringBuffer(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            verdict.append(' ').append(lines[i]);
        }
        assertEquals(StringTable.getString(40), verdict.toString());
        final Player[] players = (Player[]) Phone.get("players");
        // The verdict's sound, sample 7, is played through MMAPI on the next tick.
        Phone.waitUntil(new Phone.Condition() {
            public boolean holds() {
                return players[7] != null;
            }
        }, 1000);
        // Going back to the menu empties every player slot.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.getInt("state"));
        for (int i = 0; i < players.length; i++) {
            assertNull(players[i]);
        }
    }

    @Test
    public void digitsFixTheResultOnTheBandEdgesOnlyInTheLastTwoModes() throws Exception {
        // The last mode: each digit fixes a value on a band edge, 2 gives 23 tier 3, 5 gives 50
        // tier 2, 6 gives 69 tier 1, 8 gives -8 tier 4, 9 gives 99 tier 0.
        startPlay(3);
        int[] digits = { 2, 5, 6, 8, 9 };
        int[] values = { 23, 50, 69, -8, 99 };
        int[] tiers = { 3, 2, 1, 4, 0 };
        for (int i = 0; i < digits.length; i++) {
            if (i > 0) {
                // After the first round the menu cursor is on Start, so FIRE begins Play again.
                Phone.press(Phone.FIRE);
            }
            pressAtTheDecision(DIGIT + digits[i]);
            assertEquals(values[i], Phone.getInt("matchPercent"));
            assertEquals(tiers[i], Phone.getInt("resultTier"));
            Phone.press(Phone.RIGHT_SOFT);
        }
        // In the first mode the digits fix nothing: the value is rolled, and its tier follows it.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Three LEFTs from option 3 reach 0, the first mode.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        // Lower bounds of tiers 0 to 4: the tier is the first index whose bound is at most the
        // value, so 50 gives tier 2 and -10 gives tier 4.
        int[] bands = { 80, 69, 50, 23, -11 };
        boolean rolled = false;
        for (int i = 0; i < 2; i++) {
            Phone.press(Phone.FIRE);
            pressAtTheDecision(DIGIT + 9);
            int value = Phone.getInt("matchPercent");
            assertTrue(value >= -10 && value <= 99);
            int tier = 0;
            while (value < bands[tier]) {
                tier++;
            }
            assertEquals(tier, Phone.getInt("resultTier"));
            // Fails only if both rolls came out as 99, the value digit 9 fixes in the last two
            // modes.
            rolled |= value != 99;
            Phone.press(Phone.RIGHT_SOFT);
        }
        assertTrue(rolled);
    }

    @Test
    public void anOddModeStopsAtTheResultWithoutAVerdict() throws Exception {
        startPlay(1);
        // The second mode, with FIRE instead of a digit; phase 7 shows the result.
        pressAtTheDecision(Phone.FIRE);
        Phone.waitForInt("phase", 7, 45000);
        // Still at phase 7 after five more seconds, so no verdict follows.
        Thread.sleep(5000);
        assertEquals(7, Phone.getInt("phase"));
    }
}
