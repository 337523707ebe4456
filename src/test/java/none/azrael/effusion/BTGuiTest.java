/*
 * Writes an Effusion.ini, binds the IRC port on loopback and calls `BTGui.main` once for the whole
 * class. The tests then script the server side of the connection and inspect the frame found by
 * its title. The static reader, writer and frame are shared, so every test sees the same running
 * program and connection.
 */
package none.azrael.effusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starts the program as a user does, with this machine playing the default IRC server. */
public class BTGuiTest {
    /**
     * A class rule, because the static setup uses the folder and the program keeps reading its
     * paths after setup returns.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static JFrame frame;
    static BufferedReader in;
    static PrintWriter out;

    @BeforeClass
    public static void startWithSharedFolderIndexed() throws Exception {
        File shared = tmp.newFolder("shared");
        new File(shared, "a.torrent").createNewFile();
        new File(shared, "b.txt").createNewFile();
        // The ini is written to the working directory before `main` runs, so the program starts
        // with nick tester, these folders and option flag 1 already set.
        PrintStream ini = new PrintStream("Effusion.ini");
        ini.println("server0=");
        ini.println("nick0=tester");
        ini.println("downloadDir=" + tmp.getRoot());
        ini.println("sharedDir=" + shared);
        ini.println("options=010000000");
        ini.close();

        System.setProperty("defaultServer", "127.0.0.1");
        ServerSocket server = new ServerSocket(6667, 1, InetAddress.getByName("127.0.0.1"));
        BTGui.main(new String[0]);
        Socket client = server.accept();
        // A 10 s read timeout makes a missing client line fail the test instead of hanging it.
        client.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(client.getInputStream()));
        out = new PrintWriter(client.getOutputStream());
        for (Frame f : Frame.getFrames())
            if (BTGui.VERSION.equals(f.getTitle()))
                frame = (JFrame) f;
    }

    @Test
    public void startRegistersAndJoinsTheDefaultChannelAfterTheMotd() throws Exception {
        // Registration must arrive in order: PASS, then NICK, then USER.
        assertEquals("PASS BTGui", in.readLine());
        assertEquals("NICK tester", in.readLine());
        assertTrue(in.readLine().startsWith("USER tester "));
        // Numeric 376 ends the MOTD, and only after it does the client send its JOIN.
        out.print(":srv 376 tester :End of /MOTD command.\r\n");
        out.flush();
        assertEquals("JOIN #Effusion", in.readLine());
        assertEquals(6, ((JTabbedPane) frame.getContentPane().getComponent(0)).getTabCount());
    }

    @Test
    public void applySettingsStoresTheOptions() throws Exception {
        // `invokeAndWait` runs the clicks on the event thread and returns only after Apply
        // Settings has finished, so the options are stored before they are read back.
        SwingUtilities.invokeAndWait(() -> {
            ((JCheckBox) find(frame, "Auto Index Shared")).setSelected(true);
            ((JCheckBox) find(frame, "DCC Auto-Accept")).setSelected(true);
            ((AbstractButton) find(frame, "Apply Settings")).doClick();
        });
        // A new IniLoader reads the stored options. Positions 1 and 7 are the flags these two
        // boxes control.
        String options = new IniLoader().getOptions();
        assertEquals('1', options.charAt(1));
        assertEquals('1', options.charAt(7));
    }

    @Test
    public void autoIndexListsOnlyTheTorrentsOfTheSharedFolder() {
        JTable shared = (JTable) find(frame, SharedTorrentData.class);
        // The shared folder holds a.torrent and b.txt, so one row shows that indexing keeps only
        // the .torrent file.
        assertEquals(1, shared.getRowCount());
        assertEquals("a.torrent", shared.getValueAt(0, 0));
    }

    /** The button labelled with the text, or the table showing a model of the class. */
    static Component find(Container parent, Object key) {
        // Depth-first over the component tree, returning the first match in component order, or
        // null if none.
        for (Component c : parent.getComponents()) {
            // The key is compared both to button text and to the table model's class, so one
            // helper serves both lookups.
            if (c instanceof AbstractButton && key.equals(((AbstractButton) c).getText())
                    || c instanceof JTable && key.equals(((JTable) c).getModel().getClass()))
                return c;
            Component found = (c instanceof Container) ? find((Container) c, key) : null;
            if (found != null)
                return found;
        }
        return null;
    }
}
