package platform;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK's activation dialog, a billing check, which is not served. It bills
 * nothing and always answers not activated.
 */
public class ActivationDialog {
    /**
     * Never set by the game: only test code sets it.
     */
    private static boolean activated = false;

    public static boolean confirm(MIDlet midlet, Canvas canvas, String text, String appId, String fee, String channel, int price) {
        System.out.println("ActivationDialog: " + appId + " " + (activated ? "activated" : "not activated"));
        return activated;
    }
}
