/*
 * Plays every menu job of the game in MicroEmulator's headless phone through Phone: each test
 * starts MainMidlet, waits for GameCanvas's private state field to reach the menu (1), presses
 * keys, then checks state and other fields by name, lines the game printed, the record store or
 * pixels of the last painted frame. The state numbers the tests rely on are 999 and 10 before the
 * menu, 1 the menu, and 3, 4 and 6 the screens behind menu entries 1, 2 and 4. Because fields are
 * read by name, renaming one in GameCanvas breaks these tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Every job but Play, played with the phone's keys in the running MIDlet.
 */
public class GameJobsTest {
    /**
     * Phone.pixel drops the alpha byte, so colours here are compared as plain RGB.
     */
    private static final int WHITE = 0xFFFFFF;
    /**
     * Compared exactly against the frame, so a change to the heading's colour in the game must be
     * copied here.
     */
    private static final int HIGHLIGHT = 16742116;

    /**
     * The 8 s wait covers the logo and splash shown before the menu.
     */
    private static void startAtMenu() throws Exception {
        Phone.start("MainMidlet");
        Phone.waitForInt("state", 1, 8000);
        // Gives the game time to paint the menu before keys are pressed or pixels read.
        Thread.sleep(200);
    }

    /**
     * From the top of the menu, moves down to the entry and enters it.
     */
    private static void enter(int entry) throws Exception {
        // Counts from the cursor's place, so this only reaches the entry when the cursor is on
        // entry 0, as right after startAtMenu.
        for (int i = 0; i < entry; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    private static void waitForTheMidletToEnd() throws Exception {
        // The game counts as ended once the emulator's current MIDlet is no longer a MainMidlet;
        // fails after 3 s.
        Phone.waitUntil(new Phone.Condition() {
            public boolean holds() {
                return !(Phone.midlet() instanceof MainMidlet);
            }
        }, 3000);
    }

    private static boolean anyPixel(int color, int left, int top, int right, int bottom) throws Exception {
        // Scans the half-open box left..right-1, top..bottom-1 and stops at the first exact match;
        // for example (0, 204, 50, 220) checks 50 × 16 = 800 pixels.
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (Phone.pixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startTurnsTheBacklightOnShowsLogoAndSplashThenTheMenu() throws Exception {
        Phone.start("MainMidlet");
        // Timing starts at state 999, so logo time is 999 to 10 and splash time 10 to 1; only
        // lower bounds are checked, so a slow emulator still passes.
        Phone.waitForInt("state", 999, 1000);
        long start = System.currentTimeMillis();
        Phone.waitForInt("state", 10, 4000);
        long logo = System.currentTimeMillis() - start;
        Phone.waitForInt("state", 1, 5000);
        long splash = System.currentTimeMillis() - start - logo;
        assertTrue("logo shown " + logo + " ms", logo >= 1400);
        assertTrue("splash shown " + splash + " ms", splash >= 1900);
        // The printed line must match exactly, numbers included.
        assertTrue(Phone.printed().indexOf("DeviceControl: lights 0 at 1000") >= 0);
        Thread.sleep(200);
        // Background.png fills the corner; the soft key labels stand in the bottom strip.
        assertEquals(0x1E0A32, Phone.pixel(0, 0));
        // The bottom-left and bottom-right boxes, rows 204 to 219, where the soft key labels are
        // drawn.
        assertTrue(anyPixel(WHITE, 0, 204, 50, 220));
        assertTrue(anyPixel(WHITE, 126, 204, 176, 220));
    }

    @Test
    public void menuMovesStopsAtBothEndsAndEntersWithFireOrLeftSoft() throws Exception {
        startAtMenu();
        // UP at the top keeps index 0, and seven DOWNs stop at 5, the last of six entries.
        Phone.press(Phone.UP);
        assertEquals(0, Phone.getInt("selectedIndex"));
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(5, Phone.getInt("selectedIndex"));
        // UP to entry 4, whose FIRE gives state 6; three UPs from 4 later land on entry 1, entered
        // with the left soft key as state 3.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.getInt("state"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.getInt("state"));
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, Phone.getInt("state"));
    }

    @Test
    public void helpScrollsWithRepeatStopsAtTheEndAndGoesBack() throws Exception {
        startAtMenu();
        enter(1);
        assertEquals(3, Phone.getInt("state"));
        // The highest first visible line, lines minus the lines that fit: 12 lines with 8 visible
        // gives 4; more than 2 lets the held key scroll past 2 without reaching the end.
        int last = ((String[]) Phone.get("currentLines")).length - Phone.getInt("visibleCount");
        assertTrue(last > 2);
        Thread.sleep(200);
        // The heading is highlighted and the scroll bar shows.
        assertTrue(anyPixel(HIGHLIGHT, 8, 32, 100, 46));
        // A white pixel in columns 166 to 170 shows the scroll bar.
        assertTrue(anyPixel(WHITE, 166, 30, 171, 60));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.getInt("firstVisible"));
        // A short press moved exactly one line; held for about a second the key repeats and moves
        // several.
        Phone.hold(Phone.DOWN);
        Thread.sleep(900);
        Phone.release(Phone.DOWN);
        assertTrue(Phone.getInt("firstVisible") > 2);
        Phone.hold(Phone.DOWN);
        Thread.sleep(3000);
        Phone.release(Phone.DOWN);
        // After three seconds held, scrolling stops clamped at the last first line.
        assertEquals(last, Phone.getInt("firstVisible"));
        Phone.press(Phone.UP);
        assertEquals(last - 1, Phone.getInt("firstVisible"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.getInt("state"));
    }

    @Test
    public void modeIsPickedSavedAtExitAndBackAfterARestart() throws Exception {
        startAtMenu();
        enter(2);
        assertEquals(4, Phone.getInt("state"));
        // LEFT on option 0 keeps 0, and four RIGHTs stop at 3, the last of four modes.
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.getInt("selectedOption"));
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(3, Phone.getInt("selectedOption"));
        Phone.press(Phone.LEFT);
        assertEquals(2, Phone.getInt("selectedOption"));
        // The third mode's name is wider than the screen and scrolls sideways.
        Thread.sleep(300);
        assertTrue(Phone.getInt("textScrollX") > 0);
        // The first right soft key goes back to the menu, the second exits from there, which saves
        // the picked mode.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        waitForTheMidletToEnd();
        // Same phone and in-memory record stores, so the new game reads option 2 back.
        Phone.restart();
        Phone.waitForInt("state", 1, 8000);
        assertEquals(2, Phone.getInt("selectedOption"));
    }

    @Test
    public void aboutScrollsUpByItselfAndStartsOver() throws Exception {
        startAtMenu();
        enter(4);
        assertEquals(6, Phone.getInt("state"));
        int listHeight = Phone.getInt("listHeight");
        // The offset starts at -listHeight and grows by scrollStep each tick.
        assertTrue(Phone.getInt("scrollStep") > 0);
        Thread.sleep(1000);
        int offset = Phone.getInt("scrollOffset");
        assertTrue("offset " + offset, offset > -listHeight);
        // Pushed to lines × 14, the offset comes back to -listHeight within a second, which is the
        // start over.
        Phone.set("scrollOffset", Integer.valueOf(((String[]) Phone.get("currentLines")).length * 14));
        Phone.waitForInt("scrollOffset", -listHeight, 1000);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.getInt("state"));
    }

    @Test
    public void gameCommunityCallsTheLauncherThenShowsTheMenu() throws Exception {
        startAtMenu();
        enter(3);
        // Entry 3 prints its launcher line with mode 0 and returns to the menu at once.
        assertTrue(Phone.printed().indexOf("AdLauncher: mode 0") >= 0);
        assertEquals(1, Phone.getInt("state"));
    }

    @Test
    public void exitCallsTheLauncherWritesTheStoreAndEndsTheMidlet() throws Exception {
        startAtMenu();
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.printed(), Phone.printed().indexOf("AdLauncher: mode 1") >= 0);
        waitForTheMidletToEnd();
        // After an exit with no mode picked, record 1 holds exactly the two bytes 0, 0.
        RecordStore store = RecordStore.openRecordStore("FINGERPRINT", false);
        assertArrayEquals(new byte[] { 0, 0 }, store.getRecord(1));
    }

    @Test
    public void startWithoutActivationGoesBackToTheMenu() throws Exception {
        startAtMenu();
        // FIRE on entry 0 without activation prints the dialog line and stays on the menu.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.printed().indexOf("ActivationDialog: APP_ID not activated") >= 0);
        assertEquals(1, Phone.getInt("state"));
    }
}
