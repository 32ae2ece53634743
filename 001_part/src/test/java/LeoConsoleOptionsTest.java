/*
 * Writes an options.txt file in the working folder, starts the console's main on its own thread
 * and checks its first two Choice lists. From the lines "ab", "PayProg.txt" and "Tape9.leo", the
 * first list must hold only "PayProg.txt" and the second only "Tape9", without its ".leo" ending.
 */
import static org.junit.Assert.*;

import java.awt.Choice;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;

/** Starts the console's real main with options.txt in its start folder, in its own JVM. */
public class LeoConsoleOptionsTest {
    @Test
    public void tapeListsComeFromOptionsFile() throws Exception {
        File options = new File("options.txt");
        // The file must exist before main starts, so it is written first.
        Files.writeString(options.toPath(), "ab\nPayProg.txt\nTape9.leo\n");
        try {
            new Thread(() -> LeoConsole.main(new String[0])).start();
            List<Choice> choices = LeoConsoleTest.components(LeoConsoleTest.waitForWindow("Leo III console"), Choice.class);
            assertEquals(1, choices.get(0).getItemCount());
            assertEquals("PayProg.txt", choices.get(0).getItem(0));
            assertEquals(1, choices.get(1).getItemCount());
            assertEquals("Tape9", choices.get(1).getItem(0));
        } finally {
            // Deleting it in finally keeps later runs from reading these lists even when an
            // assertion fails.
            options.delete();
        }
    }
}
