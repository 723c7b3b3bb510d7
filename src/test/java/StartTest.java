/*
 * Starts the midlet in an Emulator and checks that the displayed canvas is a GameCanvas 128 pixels
 * wide with the worker loop running. It then checks that closing the emulator stops the loop and
 * clears GameMidlet.game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletShowsItsCanvasRunsTheWorkerAndStopsIt() throws Exception {
        final Emulator emu = new Emulator("memory");
        try {
            // Waits until GameCanvas has a directScreen before checking the display.
            assertTrue(emu.waitFor(5, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return emu.get("GameCanvas", "directScreen") != null;
                }
            }));
            assertEquals("GameCanvas", emu.current().getClass().getName());
            assertNotNull(emu.screen());
            assertEquals(128, emu.screen().getWidth());
            assertTrue(emu.field("WorkerLoop", "running").getBoolean(null));
        } finally {
            emu.close();
        }
        // Read after close(); the loop must have stopped by the time close returns.
        assertFalse(emu.field("WorkerLoop", "running").getBoolean(null));
        assertEquals(null, emu.get("GameMidlet", "game"));
    }
}
