/*
 * Checks the screens around play by pressing keys on an Emulator and reading GameCanvas fields and
 * screen pixels. The screens covered are the splash, the intro, the sound prompt, the main menu
 * and its sound toggle, help, about and the exit prompt. copy and differ are also used by
 * FirstLevelTest: a screen is snapshotted with copy, and a later frame is compared against it with
 * differ. Each test closes its emulator in a finally block, except the exit test, which ends the
 * midlet through its prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** The screens outside play, each driven by keys as a user does. */
public class ScreensTest {

    static int menuIndex(Emulator emu) throws Exception {
        return emu.getInt("GameCanvas", "menuIndex");
    }

    /** True when the two screenshots differ inside the rectangle. */
    static boolean differ(BufferedImage a, BufferedImage b, int x, int y, int w, int h) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if (a.getRGB(i, j) != b.getRGB(i, j)) {
                    return true;
                }
            }
        }
        return false;
    }

    static BufferedImage copy(BufferedImage image) {
        // Redraws into a new TYPE_INT_RGB image, giving a snapshot that later frames leave
        // unchanged; any alpha is dropped.
        BufferedImage c = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        c.getGraphics().drawImage(image, 0, 0, null);
        return c;
    }

    @Test
    public void startShowsSplashIntroSoundPromptThenMenu() throws Exception {
        Emulator emu = new Emulator("memory");
        try {
            emu.frames(5);
            // State 0 at the start, then state 22, then 60 frames before SELECT brings state 21.
            // SOFT_LEFT there reaches the menu (8) with sound off.
            assertEquals(0, emu.state());
            // the splash placeholder is a framed box in the middle of the screen
            assertEquals(0x222266, emu.pixel(64, 64));
            assertTrue(emu.waitState(22, 10));
            emu.frames(60);
            emu.press(Emulator.SELECT);
            assertTrue(emu.waitState(21, 2));
            emu.press(Emulator.SOFT_LEFT);
            assertTrue(emu.waitState(8, 2));
            assertFalse((Boolean) emu.get("GameCanvas", "soundOn"));
            emu.frames(2);
            assertEquals(0x222266, emu.pixel(40, 50));
        } finally {
            emu.close();
        }
    }

    @Test
    public void mainMenuStepsAndWrapsSkippingContinueWithoutSave() throws Exception {
        Emulator emu = Emulator.toMenu("memory", Emulator.SOFT_LEFT);
        try {
            // With no save, RIGHT from 0 gives 2, skipping 1, and DOWN steps the same way. UP and
            // LEFT step back to 0, LEFT from 0 wraps to 5, and RIGHT from 5 wraps to 0. Two RIGHTs
            // then reach 3, which opens help (6).
            assertEquals(0, menuIndex(emu));
            emu.press(Emulator.RIGHT);
            assertEquals(2, menuIndex(emu));
            emu.press(Emulator.DOWN);
            assertEquals(3, menuIndex(emu));
            emu.press(Emulator.UP);
            emu.press(Emulator.LEFT);
            assertEquals(0, menuIndex(emu));
            emu.press(Emulator.LEFT);
            assertEquals(5, menuIndex(emu));
            emu.press(Emulator.RIGHT);
            assertEquals(0, menuIndex(emu));
            emu.press(Emulator.RIGHT);
            emu.press(Emulator.RIGHT);
            emu.press(Emulator.SELECT);
            assertTrue(emu.waitState(6, 2));
        } finally {
            emu.close();
        }
    }

    @Test
    public void soundItemTogglesAndSilenceMeansNoSound() throws Exception {
        Emulator emu = Emulator.toMenu("memory", Emulator.SOFT_LEFT);
        try {
            // Ends on index 2, the sound item. No Sound object exists until sound is turned on.
            emu.press(Emulator.RIGHT);
            emu.press(Emulator.LEFT);
            emu.press(Emulator.RIGHT);
            assertNull(emu.get("GameCanvas", "sound"));
            BufferedImage off = copy(emu.screen());
            emu.press(Emulator.SELECT);
            assertTrue((Boolean) emu.get("GameCanvas", "soundOn"));
            Object sound = emu.get("GameCanvas", "sound");
            assertNotNull(sound);
            // getState is invoked reflectively; 0 is Sound.SOUND_PLAYING, so turning sound on
            // starts playback.
            assertEquals(0, sound.getClass().getMethod("getState").invoke(sound));
            emu.frames(2);
            // Turning sound on also redraws rows 88 to 105.
            assertTrue(differ(off, emu.screen(), 0, 88, 128, 18));
            emu.press(Emulator.SELECT);
            assertFalse((Boolean) emu.get("GameCanvas", "soundOn"));
        } finally {
            emu.close();
        }
    }

    @Test
    public void helpPagesWrapSwitchModeAndGoBack() throws Exception {
        Emulator emu = Emulator.toMenu("memory", Emulator.SOFT_RIGHT);
        try {
            // Index 3 opens help. DOWN and UP wrap the page between 0 and 1. LEFT sets mode 1 and
            // resets the page to 0, changing both the title rows and the page area. RIGHT restores
            // mode 0, and SOFT_LEFT goes back to the menu.
            emu.press(Emulator.RIGHT);
            emu.press(Emulator.RIGHT);
            emu.press(Emulator.SELECT);
            assertTrue(emu.waitState(6, 2));
            emu.frames(2);
            BufferedImage first = copy(emu.screen());
            emu.press(Emulator.DOWN);
            assertEquals(1, emu.getInt("GameCanvas", "page"));
            assertTrue(differ(first, emu.screen(), 10, 23, 108, 88));
            emu.press(Emulator.DOWN);
            assertEquals(0, emu.getInt("GameCanvas", "page"));
            emu.press(Emulator.UP);
            assertEquals(1, emu.getInt("GameCanvas", "page"));
            emu.press(Emulator.LEFT);
            assertEquals(1, emu.getInt("GameCanvas", "mode"));
            assertEquals(0, emu.getInt("GameCanvas", "page"));
            emu.frames(2);
            assertTrue(differ(first, emu.screen(), 0, 0, 128, 20));
            assertTrue(differ(first, emu.screen(), 10, 23, 108, 88));
            emu.press(Emulator.RIGHT);
            assertEquals(0, emu.getInt("GameCanvas", "mode"));
            emu.press(Emulator.SOFT_LEFT);
            assertTrue(emu.waitState(8, 2));
        } finally {
            emu.close();
        }
    }

    @Test
    public void aboutScrollsCreditsWithVersionAndReturns() throws Exception {
        Emulator emu = Emulator.toMenu("memory", Emulator.SOFT_LEFT);
        try {
            String[] strings = (String[]) emu.get("WorldMap", "strings");
            // The credits text carries the version between bars.
            assertTrue(strings[1].contains("|VERSION 1.0.0|"));
            // Two LEFTs wrap from 0 through 5 to 4, which opens state 7. SELECT or SOFT_LEFT leave
            // it, and left alone it is still showing after 40 frames, then returns to 8 by itself.
            emu.press(Emulator.LEFT);
            emu.press(Emulator.LEFT);
            emu.press(Emulator.SELECT);
            assertTrue(emu.waitState(7, 2));
            emu.press(Emulator.SELECT);
            assertTrue(emu.waitState(8, 2));
            emu.press(Emulator.SELECT);
            assertTrue(emu.waitState(7, 2));
            emu.press(Emulator.SOFT_LEFT);
            assertTrue(emu.waitState(8, 2));
            emu.press(Emulator.SELECT);
            assertTrue(emu.waitState(7, 2));
            emu.frames(40);
            assertEquals(7, emu.state());
            assertTrue(emu.waitState(8, 20));
        } finally {
            emu.close();
        }
    }

    @Test
    public void exitPromptGoesBackOrEndsTheMidlet() throws Exception {
        Emulator emu = Emulator.toMenu("memory", Emulator.SOFT_LEFT);
        // One LEFT reaches 5 and its prompt (19). SOFT_LEFT goes back, while SOFT_RIGHT clears
        // GameMidlet.game and stops WorkerLoop. No close follows.
        emu.press(Emulator.LEFT);
        emu.press(Emulator.SELECT);
        assertTrue(emu.waitState(19, 2));
        emu.press(Emulator.SOFT_LEFT);
        assertTrue(emu.waitState(8, 2));
        emu.press(Emulator.SELECT);
        assertTrue(emu.waitState(19, 2));
        emu.press(Emulator.SOFT_RIGHT);
        assertTrue(emu.waitFor(5, () -> emu.get("GameMidlet", "game") == null));
        assertFalse(emu.field("WorkerLoop", "running").getBoolean(null));
    }
}
