/*
 * An AWT console window for a Leo machine, serving one TCP connection at a time on port 8888. The
 * constructor builds the lamps, keys and file pickers, then loops accepting connections and runs
 * IndicatorUpdate on its own thread until the stream ends. Each incoming eight-byte frame updates
 * the lamps, and a frame whose first byte is not zero is answered through sendToLeo with one
 * 80-byte command frame. Button and text-field actions on the event thread leave a command in
 * cmdSet or a key value in stkReady for the next answer. When the last frame went unanswered
 * (cmdWait), they send it at once, holding the console's lock as the reader does.
 */
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

public class LeoConsole implements WindowListener, ActionListener {
    private static final int WIDTH = 665;
    private static final int HEIGHT = 360;
    private Frame window;
    /**
     * Action commands and the chosen command are logged here.
     */
    PrintStream outstr = System.out;
    /**
     * Lamps and keys use positions 1 to 12, so index 0 stays empty.
     */
    private Label[] light = new Label[13];
    private Button[] key = new Button[13];
    private Color colour0 = Color.lightGray;
    /**
     * A key is 1, and a lamp lit, when its background is this colour; Nudge and the Stack action
     * test it by identity, not equals.
     */
    private Color colour1 = Color.WHITE;
    private Button stack = new Button(" ");
    private Label topReady = new Label("Wait", Label.CENTER);
    private Label cmdReady = new Label("Command", Label.CENTER);
    private Label optWait = new Label("Option", Label.CENTER);
    private Label twAlarm = new Label("Typewriter", Label.CENTER);
    private Button comflag;
    private byte[] indreg = new byte[8];
    /**
     * Command text waiting to go out, or null; sendToLeo clears it once it is sent.
     */
    private String cmdSet = null;
    /**
     * Key value waiting to go out after Stack, or -1 when none is pending.
     */
    private int stkReady = -1;
    /**
     * True when the last frame got no answer, so the next action must send straight away rather
     * than wait for a frame.
     */
    private boolean cmdWait = false;
    private boolean turbo = false;
    private Button turbut;
    private boolean keepAlive = true;
    private Label messageZone = new Label(" ");
    /**
     * Open script whose lines are sent one per answered frame; null when no script is running.
     */
    private BufferedReader auto = null;
    private IndicatorUpdate connectLeo;
    private OutputStream reply = null;
    /**
     * Reused for every outgoing frame.
     */
    private byte[] buff80 = new byte[80];
    private static final byte[] hex = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    /**
     * Automatic answer in turbo mode.
     */
    private static final byte[] zz = {'z', 'z'};
    private Choice ptrFile = new Choice();
    private Choice mtFile = new Choice();
    private Choice mtRoute = new Choice();

    /** Reads indicator states from the Leo connection and sends pending commands back. */
    private class IndicatorUpdate implements Runnable {
        private InputStream instr;
        private byte[] buff = new byte[8];

        /**
         * Chooses one message in priority order: a pending command, then stacked keys, then "zz"
         * for a type-2 frame in turbo mode, then the next script line. With nothing to send it
         * only sets cmdWait.
         */
        public void sendToLeo() throws IOException {
            byte[] message = null;
            if (cmdSet != null) {
                message = cmdSet.getBytes();
                cmdReady.setBackground(Color.red);
                cmdSet = null;
            } else if (stkReady >= 0) {
                // 'D' followed by the stacked key value as three hex digits
                message = new byte[5];
                message[0] = 'D';
                // Keys 1 and 12 set give stkReady 0x801, sent as "D801"; the fifth byte stays
                // zero.
                message[1] = hex[stkReady >> 8 & 0xf];
                message[2] = hex[stkReady >> 4 & 0xf];
                message[3] = hex[stkReady & 0xf];
                stkReady = -1;
                stack.setBackground(Color.green);
            } else if (buff[0] == 2 && turbo) {
                message = zz;
            } else if (auto != null) {
                // An empty script line leaves cmdSet as an empty string, which the next call sends
                // as an empty message.
                if ((cmdSet = auto.readLine()) == null) {
                    auto.close();
                    auto = null;
                    // End of script: the reader is closed and the pink background marks automatic
                    // operation as over.
                    messageZone.setBackground(Color.pink);
                } else if (cmdSet.length() > 0) {
                    // Lines starting with 'c' are shown in the message zone and still sent whole,
                    // the 'c' included.
                    if (cmdSet.charAt(0) == 'c') {
                        messageZone.setText(cmdSet.substring(1).trim());
                    }
                    message = cmdSet.getBytes();
                    cmdSet = null;
                }
            }
            if (message == null) {
                cmdWait = true;
            } else {
                // The message goes into a fixed 80-byte frame with a zero terminator, so only its
                // first 79 bytes are sent. All 80 bytes are always written, and those after the
                // terminator keep what an earlier message left.
                int length = Math.min(message.length, buff80.length - 1);
                int index = -1;
                while (++index < length) {
                    buff80[index] = message[index];
                }
                buff80[index] = 0;
                reply.write(buff80);
                reply.flush();
                System.out.println("Written: " + new String(message));
                // Cleared so that later actions wait for the next frame instead of sending
                // straight away.
                cmdWait = false;
            }
        }

        public void run() {
            try {
                int read;
                // Each frame is eight bytes, read whole even when it arrives in parts.
                while ((read = instr.readNBytes(buff, 0, buff.length)) > 0) {
                    System.out.println("Bytes read = " + read + " : " + (buff[0] & 0xff) + " " + (buff[1] & 0xff) + " "
                            + (buff[2] & 0xff) + " " + (buff[3] & 0xff));
                    // Bits 0 to 11 light lamps 1 to 12 and bit 12 lights the command lamp. For
                    // example buff[1] = 0x10 and buff[2] = 0x05 light lamps 1 and 3 and turn
                    // Command orange.
                    int lamps = (buff[1] << 8) + (buff[2] & 0xff);
                    for (int position = 1; position < 13; position++) {
                        Label label = light[position];
                        if ((lamps & 1) != 0) {
                            label.setBackground(colour1);
                        } else {
                            label.setBackground(colour0);
                        }
                        lamps >>= 1;
                    }
                    if ((lamps & 1) != 0) {
                        cmdReady.setBackground(Color.orange);
                    } else {
                        cmdReady.setBackground(colour0);
                    }
                    // Bit 7 of buff[2] also drives lamp 8, so Option and lamp 8 light together.
                    if ((buff[2] & 0x80) != 0) {
                        optWait.setBackground(Color.orange);
                    } else {
                        optWait.setBackground(colour0);
                    }
                    // A type-3 frame asks for a tape: buff[3] is the letter and buff[4] holds the
                    // route as two 3-bit digits. Route 11 shows as "13", and 11 & 3 = 3 selects
                    // "13" in mtRoute.
                    if (buff[0] == 3) {
                        int route = buff[4] & 0xff;
                        messageZone.setText("Need to load " + (char) buff[3] + "T on route "
                                + (char) ((route >> 3) + '0') + (char) ((route & 7) + '0'));
                        if (buff[3] == 'M') {
                            mtRoute.select(route & 3);
                        }
                    }
                    // Frames whose first byte is zero are displayed but never answered.
                    // The event thread also sends, so both do it holding the console's lock.
                    if (buff[0] != 0) {
                        synchronized (LeoConsole.this) {
                            sendToLeo();
                        }
                    }
                }
                // readNBytes returns 0 only at end of stream; a short final frame is still
                // processed before this.
                System.out.println("Connection closed");
                topReady.setText("Closed");
                topReady.setBackground(colour0);
            } catch (Throwable e) {
                // Any error, including a failed write to the Leo, ends the reader silently apart
                // from the trace.
                e.printStackTrace();
            }
        }

        public IndicatorUpdate(InputStream instr) {
            this.instr = instr;
        }
    }

    /** Toggles a single console key between 0 and 1. */
    private class Nudge implements ActionListener {
        private int position;
        private Button button;

        public void actionPerformed(ActionEvent event) {
            try {
                if (button.getBackground() != colour1) {
                    button.setBackground(colour1);
                    button.setLabel("1");
                } else {
                    button.setBackground(colour0);
                    button.setLabel("0");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public Nudge(int position) {
            this.position = position;
            button = key[this.position];
        }
    }

    private void display() {
        window.setVisible(true);
    }

    /**
     * args[0] is a font name and args[1] its size; with fewer than two arguments a 30-point
     * monospaced font is used. A non-numeric size makes parseInt throw.
     */
    private LeoConsole(String[] args) throws IOException {
        int fontSize = 30;
        Font font;
        if (args.length >= 2) {
            fontSize = Integer.parseInt(args[1]);
            font = new Font(args[0], Font.BOLD, fontSize);
        } else {
            font = new Font("MonoSpaced", Font.BOLD, fontSize);
        }
        Font smallFont = new Font("MonoSpaced", Font.BOLD, fontSize / 2);
        // Built from 12 down, though the order does not matter because each position is filled
        // separately.
        for (int position = 12; position > 0; position--) {
            (light[position] = new Label(Integer.toString(position), Label.CENTER)).setBackground(colour0);
            light[position].setFont(smallFont);
            (key[position] = new Button("0")).addActionListener(new Nudge(position));
            key[position].setBackground(colour0);
        }
        // Three groups of four lamps above four keys
        Container[] keyGroups = new Container[3];
        for (int group = 0; group < 3; group++) {
            Container keyGroup = new Container();
            keyGroups[group] = keyGroup;
            keyGroup.setLayout(new GridLayout(2, 4));
            for (int column = 0; column < 4; column++) {
                // Group 0 holds positions 4 to 1, group 1 holds 8 to 5 and group 2 holds 12 to 9,
                // each with the highest on the left.
                keyGroup.add(light[4 - column + 4 * group]);
            }
            for (int column = 0; column < 4; column++) {
                keyGroup.add(key[4 - column + 4 * group]);
            }
        }
        topReady.setText(" Wait ");
        stack.setLabel("Stack");
        FlowLayout topLayout = new FlowLayout();
        topLayout.setHgap(29);
        Container topRow = new Container();
        topRow.setLayout(topLayout);
        Button leoButton = new Button("Leo2\u00be");
        leoButton.addActionListener(this);
        topRow.add(leoButton);
        leoButton.setBackground(Color.cyan.darker());
        topRow.add(topReady);
        turbut = new Button("Turbo");
        topRow.add(turbut);
        turbut.setBackground(colour0);
        FlowLayout statusLayout = new FlowLayout();
        statusLayout.setHgap(9);
        Container statusRow = new Container();
        statusRow.setLayout(statusLayout);
        statusRow.add(cmdReady);
        statusRow.add(optWait);
        statusRow.add(twAlarm);
        Container controlPanel = new Container();
        controlPanel.setLayout(new GridLayout(2, 2));
        comflag = new Button("Go");
        controlPanel.add(comflag);
        controlPanel.add(stack);
        window = new Frame("Leo III console");
        window.setSize(WIDTH, HEIGHT);
        window.setFont(font);
        window.setLayout(new GridLayout(5, 1));
        window.setBackground(Color.gray);
        window.add(topRow);
        window.add(statusRow);
        Container keyRow = new Container();
        GridLayout keyRowLayout = new GridLayout(1, 4);
        keyRow.setLayout(keyRowLayout);
        keyRowLayout.setHgap(9);
        keyRow.add(controlPanel);
        // Groups are added last first so the keys run from 12 on the left down to 1 on the right.
        keyRow.add(keyGroups[2]);
        keyRow.add(keyGroups[1]);
        keyRow.add(keyGroups[0]);
        window.add(keyRow);
        TextField field = new TextField("Not yet connected", 80);
        Container messageRow = new Container();
        messageRow.setLayout(new GridLayout(2, 1));
        messageRow.add(field);
        messageRow.add(messageZone);
        window.add(messageRow);
        Container fileRow = new Container();
        fileRow.setLayout(new FlowLayout());
        Button ptButton = new Button("PT");
        ptButton.addActionListener(this);
        fileRow.add(ptrFile);
        fileRow.add(ptButton);
        fileRow.add(mtFile);
        fileRow.add(mtRoute);
        Button mtButton = new Button("MT");
        mtButton.addActionListener(this);
        fileRow.add(mtButton);
        // Read from the working directory; without this file the built-in lists below are used.
        File file = new File("options.txt");
        if (file.exists()) {
            // ".leo" entries are magnetic tape files, the rest paper tape files
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines shorter than three characters are skipped.
                if (line.length() >= 3) {
                    if (line.endsWith(".leo")) {
                        // The ".leo" suffix is dropped here and put back when the MT command is
                        // built.
                        mtFile.add(line.substring(0, line.lastIndexOf('.')));
                        continue;
                    }
                    ptrFile.add(line);
                }
            }
            reader.close();
        } else {
            ptrFile.add("bigprog.txt");
            ptrFile.add("PayProg.txt");
            ptrFile.add("PayAmend.txt");
            ptrFile.add("hello.txt");
            ptrFile.add("runprog.txt");
            ptrFile.add("runprog2.txt");
            ptrFile.add("rti.txt");
            ptrFile.add("numbers.txt");
            ptrFile.add("runnum.txt");
            mtFile.add("08000");
            mtFile.add("TempA6");
            mtFile.add("TempA2");
            mtFile.add("HelloA6");
            mtFile.add("HelloA2");
            mtFile.add("08000A6");
            mtFile.add("08000A2");
            mtFile.add("08004A6");
            mtFile.add("08004A2");
            mtFile.add("09001A6");
            mtFile.add("09001A2");
            mtFile.add("19001A6");
            mtFile.add("19001A2");
            mtFile.add("MT-R02");
            mtFile.add("MT-start");
        }
        mtRoute.add("00");
        mtRoute.add("01");
        mtRoute.add("02");
        mtRoute.add("13");
        window.add(fileRow);
        window.addWindowListener(this);
        window.setVisible(true);
        // Opened after the window is shown; if the port is taken the constructor throws and main
        // prints the trace.
        ServerSocket serverSocket = new ServerSocket(8888);
        stack.addActionListener(this);
        comflag.addActionListener(this);
        field.addActionListener(this);
        // Listeners go on after the window and socket are set up, so earlier clicks do nothing.
        turbut.addActionListener(this);
        // Serve one Leo connection at a time
        while (keepAlive) {
            topReady.setText("Wait");
            // Blocks until the Leo connects; only one connection is served at a time.
            Socket connection = serverSocket.accept();
            messageZone.setBackground(Color.pink);
            topReady.setText("Ready");
            topReady.setBackground(Color.GREEN);
            twAlarm.setBackground(Color.yellow);
            // Pressing Enter in the field sends this default command once connected.
            field.setText("m00 MT-start.leo");
            cmdWait = false;
            messageZone.setText(" ");
            turbut.setBackground(colour0);
            turbo = false;
            mtFile.select("MT-start");
            connectLeo = new IndicatorUpdate(connection.getInputStream());
            reply = connection.getOutputStream();
            // run is called directly, so the next connection is only accepted after this one
            // closes.
            connectLeo.run();
            // Setting reply to null afterwards makes actions flash the "not connected" warning
            // again.
            reply.close();
            reply = null;
            messageZone.setText("Disconnected");
        }
    }

    public static void main(String[] args) {
        try {
            new LeoConsole(args).display();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void windowOpened(WindowEvent event) {}

    public void windowClosing(WindowEvent event) {
        // Closing the window ends the whole process, including any open connection.
        System.exit(0);
    }

    public void windowClosed(WindowEvent event) {}

    public void windowIconified(WindowEvent event) {}

    public void windowDeiconified(WindowEvent event) {
        display();
    }

    public void windowActivated(WindowEvent event) {
        display();
    }

    public void windowDeactivated(WindowEvent event) {}

    /**
     * Synchronized so that this and the reader's call to sendToLeo never build a frame at the same
     * time. An empty action command makes charAt throw, which the catch below prints.
     */
    public synchronized void actionPerformed(ActionEvent event) {
        try {
            String actionCommand = event.getActionCommand();
            outstr.println(" --- " + actionCommand);
            char first = actionCommand.charAt(0);
            // The three-second sleep runs on the event thread while holding the lock, so the
            // window does not respond meanwhile. The action is still recorded afterwards.
            if (reply == null) {
                // Flash the status label when not connected
                topReady.setBackground(Color.RED);
                Thread.sleep(3000L);
                topReady.setBackground(colour0);
            }
            // Buttons send their labels: Stack, Turbo, Go, Leo2¾, PT and MT start with S, T, G, L,
            // P and M. Typed text is matched by the same first letter.
            if (first == 'S') {
                stkReady = 0;
                for (int position = 1; position < 13; position++) {
                    if (key[position].getBackground() == colour1) {
                        // Key position p sets bit p-1, so key 1 is the lowest bit.
                        stkReady |= 1 << position - 1;
                    }
                }
                stack.setBackground(Color.red);
            } else if (first == 'T') {
                turbut.setBackground(turbo ? colour0 : colour1);
                turbo = !turbo;
                // Each turbo toggle also sends "z" to the Leo.
                cmdSet = "z";
            } else if (first == 'G') {
                cmdSet = "zz";
            } else if (first == 'L') {
                // Leo2¾ adds no command; it only forces a send attempt below for anything already
                // pending.
                cmdWait = true;
            } else if (first == 's') {
                File file = new File(actionCommand.substring(1).trim());
                if (auto != null) {
                    auto.close();
                    auto = null;
                    messageZone.setBackground(Color.pink);
                    messageZone.setText("Auto operation cancelled");
                } else if (file.exists()) {
                    auto = new BufferedReader(new FileReader(file));
                    messageZone.setBackground(Color.yellow);
                } else {
                    messageZone.setText("File not found");
                }
            } else if (first == 'P') {
                cmdSet = 'p' + ptrFile.getSelectedItem();
                messageZone.setText(".");
            } else if (first == 'M') {
                // Route "02" with file "MT-start" gives "m02 MT-start.leo".
                cmdSet = 'm' + mtRoute.getSelectedItem() + ' ' + mtFile.getSelectedItem() + ".leo";
                messageZone.setText(".");
            } else {
                // Any other typed text is sent to the Leo as it stands.
                cmdSet = actionCommand;
                cmdReady.setBackground(Color.red);
                messageZone.setText(".");
            }
            outstr.println(" --- " + cmdSet);
            // If the last frame got no answer and the Leo is still connected, the command goes out
            // now from the event thread rather than on the next frame.
            if (cmdWait && reply != null) {
                connectLeo.sendToLeo();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
