/*
 * Launches the console's real main with font arguments on its own thread, finds its window and
 * collects its controls once for the whole class. Each test then plays the Leo by connecting a
 * socket to port 8888, sending 8-byte frames and reading 80-byte answers whose text ends at the
 * first 0 byte. Controls are driven by dispatching events on the AWT event thread. Because one
 * console serves every test, each test connects first and @After closes the socket, waiting until
 * the console shows "Wait" before the next test starts.
 */
import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the console's real main and plays the Leo's part on port 8888. */
public class LeoConsoleTest {
    /**
     * Static because the console and its window live for the whole class and every test reads the
     * same controls.
     */
    private static Frame window;
    private static List<Label> labels;
    private static List<Button> buttons;
    private static List<Choice> choices;
    private static TextField field;
    private Socket leo;

    @BeforeClass
    public static void startConsole() throws Exception {
        // The font name and size given here are what startShowsConsoleAndClosingExits checks; the
        // separate thread lets this method go on polling for the window.
        new Thread(() -> LeoConsole.main(new String[] {"Serif", "20"})).start();
        window = waitForWindow("Leo III console");
        labels = components(window, Label.class);
        buttons = components(window, Button.class);
        choices = components(window, Choice.class);
        field = components(window, TextField.class).get(0);
    }

    /**
     * Polls every open frame until one with this title is showing; a one-element array carries the
     * result out of the lambda.
     */
    static Frame waitForWindow(String title) throws Exception {
        Frame[] found = new Frame[1];
        waitFor(() -> {
            for (Frame frame : Frame.getFrames()) {
                if (title.equals(frame.getTitle()) && frame.isShowing()) {
                    found[0] = frame;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Searches depth first in the container's own order, so list positions are stable: status()
     * takes the first Label, messageLine() the last, and key() indexes Buttons. A container that
     * is itself of the wanted type is not searched inside.
     */
    static <T> List<T> components(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            } else if (component instanceof Container) {
                found.addAll(components((Container) component, type));
            }
        }
        return found;
    }

    /**
     * Checks before each sleep, so a condition already true costs nothing; 200 tries of 50 ms give
     * about 10 seconds before failing.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            assertTrue("timed out", tries < 200);
            Thread.sleep(50);
        }
    }

    private static Label status() {
        return labels.get(0);
    }

    private static Label lamp(String name) {
        // Lamps are found by their text, so this also serves as an existence check:
        // findFirst().get() throws if no label matches.
        return labels.stream().filter(label -> label.getText().equals(name)).findFirst().get();
    }

    private static Label messageLine() {
        return labels.get(labels.size() - 1);
    }

    private static Button button(String name) {
        return buttons.stream().filter(button -> button.getLabel().equals(name)).findFirst().get();
    }

    /** Keys 12 to 1 follow the four buttons of the top rows, from left to right. */
    private static Button key(int position) {
        // Position 12 gives index 16 - 12 = 4 and position 1 gives index 15.
        return buttons.get(16 - position);
    }

    private static void fire(AWTEvent event) throws Exception {
        // invokeAndWait returns only after the console's listener has run on the event thread, so
        // assertions that follow see its effects.
        EventQueue.invokeAndWait(() -> ((Component) event.getSource()).dispatchEvent(event));
    }

    private static void press(Button button) throws Exception {
        fire(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand()));
    }

    private static void enter(String text) throws Exception {
        // The field text is set as well, because the event alone does not change what the field
        // shows.
        field.setText(text);
        fire(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, text));
    }

    private void connect() throws Exception {
        // Retries because the console may not yet be accepting again after the previous test
        // closed its socket.
        waitFor(() -> {
            try {
                leo = new Socket("localhost", 8888);
                return true;
            } catch (Exception refused) {
                return false;
            }
        });
        // The 5-second read timeout makes answer() fail rather than hang when nothing is sent.
        leo.setSoTimeout(5000);
        waitFor(() -> status().getText().equals("Ready"));
    }

    @After
    public void disconnect() throws Exception {
        // Closing the socket must bring the status back to "Wait" and show "Disconnected".
        if (leo != null) {
            leo.close();
            waitFor(() -> status().getText().equals("Wait"));
            assertEquals("Disconnected", messageLine().getText());
        }
    }

    private void frame(int... bytes) throws Exception {
        // Unused bytes stay zero, so frame(1) sends 01 followed by seven zero bytes.
        byte[] frame = new byte[8];
        for (int index = 0; index < bytes.length; index++) {
            frame[index] = (byte) bytes[index];
        }
        leo.getOutputStream().write(frame);
    }

    private String answer() throws Exception {
        byte[] frame = new byte[80];
        // readFully blocks until all 80 bytes arrive or the read timeout ends.
        new DataInputStream(leo.getInputStream()).readFully(frame);
        int end = 0;
        while (frame[end] != 0) {
            end++;
        }
        return new String(frame, 0, end);
    }

    private String answerTo(int... frame) throws Exception {
        // The reply is read only after the frame, because the console answers the frame it is
        // sent.
        frame(frame);
        return answer();
    }

    private void assertNoAnswer() throws Exception {
        // An absent reply can only be judged by time: after 300 ms nothing may be waiting on the
        // socket.
        Thread.sleep(300);
        assertEquals(0, leo.getInputStream().available());
    }

    @Test
    public void startShowsConsoleAndClosingExits() throws Exception {
        assertEquals(20, window.getFont().getSize());
        assertEquals("Serif", window.getFont().getName());
        for (int position = 1; position <= 12; position++) {
            // At start all twelve lamps are grey and all twelve keys read "0".
            assertEquals(Color.lightGray, lamp(Integer.toString(position)).getBackground());
            assertEquals("0", key(position).getLabel());
        }
        for (String name : new String[] {"Leo2\u00be", "Turbo", "Go", "Stack", "PT", "MT"}) {
            // Called only to fail if no button has this name.
            button(name);
        }
        for (String name : new String[] {"Command", "Option", "Typewriter"}) {
            lamp(name);
        }
        // The nine and fifteen entries are the default tape lists, used when no options.txt is
        // present; the route list's fourth entry is "13".
        assertEquals(9, choices.get(0).getItemCount());
        assertEquals(15, choices.get(1).getItemCount());
        assertEquals("13", choices.get(2).getItem(3));
        // The window is closed while a Leo is connected.
        connect();
        int[] exit = {-1};
        // Every permission is allowed except exit, whose status is recorded and then refused so
        // that this test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {}

            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException();
            }
        });
        try {
            // The refused exit surfaces here as an exception and is ignored.
            fire(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        } catch (Exception exitRefused) {
        } finally {
            System.setSecurityManager(null);
        }
        // Closing the window must exit with status 0.
        assertEquals(0, exit[0]);
    }

    @Test
    public void connectShowsReadyAndNextConnectionIsServed() throws Exception {
        connect();
        assertEquals(Color.GREEN, status().getBackground());
        // On connect the command field is filled with a default tape command and the same tape is
        // selected in the second list.
        assertEquals("m00 MT-start.leo", field.getText());
        assertEquals("MT-start", choices.get(1).getSelectedItem());
        // A direct disconnect, then a second connect, shows the console accepts a new Leo; @After
        // later closes that second socket.
        disconnect();
        connect();
    }

    @Test
    public void lampsFollowFrameAndTypeZeroIsNotAnswered() throws Exception {
        connect();
        // Go is pressed before the frame so its answer is pending when the type 0 frame arrives.
        press(button("Go"));
        // The byte 0x85 has bits 0, 2 and 7 set, and lamps 1, 3 and 8 are the ones expected lit.
        frame(0, 0x10, 0x85);
        waitFor(() -> lamp("8").getBackground() == Color.WHITE);
        for (int position = 1; position <= 12; position++) {
            boolean lit = position == 1 || position == 3 || position == 8;
            assertEquals(lit ? Color.WHITE : Color.lightGray, lamp(Integer.toString(position)).getBackground());
        }
        assertEquals(Color.orange, lamp("Command").getBackground());
        assertEquals(Color.orange, lamp("Option").getBackground());
        // The type 0 frame gets no reply, and the pending "zz" from Go comes only on the type 1
        // frame.
        assertNoAnswer();
        assertEquals("zz", answerTo(1));
    }

    @Test
    public void tapeRequestShowsRouteAndChoosesIt() throws Exception {
        connect();
        frame(3, 0, 0, 'M', 11);
        waitFor(() -> messageLine().getText().equals("Need to load MT on route 13"));
        // A type 3 frame both shows the route in the message line and selects it in the route
        // list.
        assertEquals("13", choices.get(2).getSelectedItem());
    }

    @Test
    public void keysToggleAndStackSendsThem() throws Exception {
        connect();
        press(key(1));
        press(key(12));
        // Pressing key 2 twice leaves it back at "0".
        press(key(2));
        press(key(2));
        assertEquals("1", key(1).getLabel());
        assertEquals(Color.WHITE, key(1).getBackground());
        assertEquals("0", key(2).getLabel());
        press(button("Stack"));
        // Keys 1 and 12 are set, and hex 801 has bits 0 and 11 set.
        assertEquals("D801", answerTo(1));
        // Keys are cleared again because the key state carries over to later tests.
        press(key(1));
        press(key(12));
    }

    @Test
    public void goWaitsForFrameUnlessLeoButtonSendsIt() throws Exception {
        connect();
        press(button("Go"));
        assertEquals("zz", answerTo(1));
        // A second Go is answered without a frame once the Leo button is pressed, so the reply is
        // read directly.
        press(button("Go"));
        press(button("Leo2\u00be"));
        assertEquals("zz", answer());
    }

    @Test
    public void turboQueuesZAndAnswersTypeTwo() throws Exception {
        connect();
        press(button("Turbo"));
        assertEquals(Color.WHITE, button("Turbo").getBackground());
        // With Turbo lit, a type 1 frame gets "z" and a type 2 frame gets "zz".
        assertEquals("z", answerTo(1));
        assertEquals("zz", answerTo(2));
        frame(1);
        assertNoAnswer();
        // Turning Turbo off sends a pending "z" with no frame, and a type 2 frame is no longer
        // answered.
        press(button("Turbo"));
        assertEquals("z", answer());
        frame(2);
        assertNoAnswer();
    }

    @Test
    public void typedCommandIsSentOrActsAsButton() throws Exception {
        connect();
        enter("x1234");
        // Text beginning with x is sent as typed; "Gx" acts as the Go button, and empty text sends
        // nothing.
        assertEquals("x1234", answerTo(1));
        enter("Gx");
        assertEquals("zz", answerTo(1));
        enter("");
        frame(1);
        assertNoAnswer();
    }

    @Test
    public void tapeButtonsSendChosenTapes() throws Exception {
        connect();
        choices.get(0).select("hello.txt");
        press(button("PT"));
        // PT sends "p" followed by the chosen file name.
        assertEquals("phello.txt", answerTo(1));
        choices.get(1).select("TempA6");
        choices.get(2).select("13");
        press(button("MT"));
        // MT sends "m", the chosen route, a space and the tape name with ".leo".
        assertEquals("m13 TempA6.leo", answerTo(1));
    }

    @Test
    public void scriptSendsLinesUntilCancelled() throws Exception {
        File script = File.createTempFile("script", ".txt");
        script.deleteOnExit();
        // Each script line is sent in answer to one type 1 frame; a line beginning with c also
        // shows its text without the c on the message line.
        Files.writeString(script.toPath(), "cLoad the tapes\nzz\nthird\n");
        connect();
        enter("s " + script.getPath());
        assertEquals("cLoad the tapes", answerTo(1));
        assertEquals("Load the tapes", messageLine().getText());
        assertEquals("zz", answerTo(1));
        // "s" alone stops the script, so the third line is never sent.
        enter("s");
        assertEquals("Auto operation cancelled", messageLine().getText());
        frame(1);
        assertNoAnswer();
        enter("s " + script.getPath() + ".missing");
        assertEquals("File not found", messageLine().getText());
    }

    @Test
    public void buttonWithoutLeoFlashesStatus() throws Exception {
        // This test never connects; invokeLater lets the test poll the status colour while the
        // press is still being handled.
        EventQueue.invokeLater(() -> button("Leo2\u00be").dispatchEvent(
                new ActionEvent(button("Leo2\u00be"), ActionEvent.ACTION_PERFORMED, "Leo2\u00be")));
        waitFor(() -> status().getBackground() == Color.RED);
        long start = System.currentTimeMillis();
        waitFor(() -> status().getBackground() == Color.lightGray);
        // The red flash must last more than 2.5 seconds before the status turns grey again.
        assertTrue(System.currentTimeMillis() - start > 2500);
    }
}
