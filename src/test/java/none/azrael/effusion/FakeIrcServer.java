/*
 * Binds a free loopback port, builds an IrcComponent with an Info tab, points it at that port and
 * connects it. The constructor returns only after the client's USER line has been read. `send`
 * writes CRLF-terminated server lines, and `expect` skips client lines up to the first that
 * matches. `waitFor` polls conditions that other threads make true.
 */
package none.azrael.effusion;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** Plays the IRC server on 127.0.0.1 for one IrcComponent, built as BTGui.createChatPane builds it. */
class FakeIrcServer {
    final JTextArea infoText = new JTextArea();
    final JTextField infoField = new JTextField();
    final JTabbedPane tabs = new JTabbedPane();
    final IrcComponent irc;
    final BufferedReader in;
    final PrintWriter out;
    final ServerSocket listener;

    FakeIrcServer(String nick) throws Exception {
        // Port 0 picks a free port, and backlog 1 suffices since one client connects.
        listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        JPanel ip = new JPanel();
        tabs.add(ip, "Info");
        irc = new IrcComponent(ip, infoText, infoField, new JTextField(), tabs);
        irc.host = "127.0.0.1";
        irc.port = listener.getLocalPort();
        irc.setNickname(nick);
        // Connecting comes before `accept`, which then blocks until the client has dialled the
        // port.
        irc.connectStartRegister();
        Socket client = listener.accept();
        // A 10 s read timeout turns a line the client never sends into a failure instead of a
        // hang.
        client.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(client.getInputStream()));
        out = new PrintWriter(client.getOutputStream());
        // Skips the registration lines, so each test begins after USER.
        expect("USER " + nick);
    }

    void send(String line) {
        out.print(line + "\r\n");
        out.flush();
    }

    /** Reads the client's lines until one starts with the prefix, and returns it. */
    String expect(String prefix) throws Exception {
        String line;
        // Lines that do not match are read and dropped, so later expectations see only what
        // follows.
        while (!(line = in.readLine()).startsWith(prefix)) {
        }
        return line;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and fails after 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(20);
        }
    }
}
