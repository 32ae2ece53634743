/*
 * A plain stand-in for the Leo III, the host machine at the other end of both programs' sockets. The
 * Leo is not part of this project and is not rebuilt here: this only plays its part from what is typed.
 *
 *   java stubs/Leo.java console [host] [port]   each line typed, up to eight bytes in hex ("01 10 05"),
 *                                               is sent as one 8-byte frame, the rest zero; each 80-byte
 *                                               frame that comes back is printed up to its 0 byte
 *   java stubs/Leo.java printer [host] [port]   standard input is sent unchanged, then the connection closes
 *
 * The host is this machine (localhost) and the port 8888 or 8889 unless given.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

public class Leo {
    public static void main(String[] args) throws IOException {
        boolean console = args.length > 0 && args[0].equals("console");
        String host = args.length > 1 ? args[1] : "localhost";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : console ? 8888 : 8889;
        try (Socket socket = new Socket(host, port)) {
            OutputStream out = socket.getOutputStream();
            if (!console) {
                System.in.transferTo(out);
                return;
            }
            Thread commands = new Thread(() -> printCommands(socket));
            commands.setDaemon(true);
            commands.start();
            BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = typed.readLine()) != null;) {
                byte[] frame = new byte[8];
                String[] bytes = line.trim().split("\\s+");
                try {
                    for (int index = 0; index < bytes.length && index < 8 && !bytes[index].isEmpty(); index++) {
                        frame[index] = (byte) Integer.parseInt(bytes[index], 16);
                    }
                    out.write(frame);
                } catch (NumberFormatException notHex) {
                    System.err.println("A frame is up to eight bytes in hex, such as: 01 10 05");
                }
            }
        }
    }

    private static void printCommands(Socket socket) {
        byte[] frame = new byte[80];
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                in.readFully(frame);
                int end = 0;
                while (end < 80 && frame[end] != 0) {
                    end++;
                }
                System.out.println(new String(frame, 0, end));
            }
        } catch (IOException closed) {
            System.out.println("Connection closed");
        }
    }
}
