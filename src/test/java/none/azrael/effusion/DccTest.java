/*
 * Drives DCC transfers between IrcComponents connected to FakeIrcServer instances, and between a
 * bare receiver or sender and a raw socket. It checks delivery into the shared folder, aborted
 * transfers and resume. Setup points the shared BTGui.iniLoader at a fresh shared folder with
 * option 7 set, the flag BTGuiTest sees Apply Settings store for DCC Auto-Accept, so offers are
 * taken without a prompt.
 */
package none.azrael.effusion;

import static none.azrael.effusion.FakeIrcServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DccTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File shared;
    byte[] data = new byte[5000];

    @Before
    public void autoAcceptIntoSharedFolder() throws Exception {
        shared = tmp.newFolder("shared");
        BTGui.iniLoader = new IniLoader();
        BTGui.iniLoader.setSharedDir(shared.getPath());
        BTGui.iniLoader.setOptions("1", 7, 8);
        new Random(7).nextBytes(data);
    }

    @Test
    public void dccSendOfferCarriesTheFileToTheReceiversSharedFolder() throws Exception {
        File file = tmp.newFile("movie.torrent");
        Files.write(file.toPath(), data);
        FakeIrcServer alice = new FakeIrcServer("alice");
        FakeIrcServer bob = new FakeIrcServer("bob");

        // The command goes through the same two steps a typed "/dcc send" takes.
        alice.irc.parseSendToCommand(alice.irc.initPane.analyzeCommand("/dcc send bob " + file.getPath()));
        String offer = alice.expect("PRIVMSG bob :");
        assertTrue(offer, offer.matches("PRIVMSG bob :\001DCC SEND movie\\.torrent 2130706433 \\d+ 5000\001"));
        // Bob gets the offer exactly as the server would relay it, with Alice's prefix added.
        bob.send(":alice!a@h " + offer);

        File received = new File(shared, "movie.torrent");
        waitFor(() -> received.length() == data.length);
        assertArrayEquals(data, Files.readAllBytes(received.toPath()));
        // Waits for every thread running SendDCCFile code to end before checking that the source
        // file was let go.
        for (Thread sending : Thread.getAllStackTraces().keySet())
            if (Arrays.stream(sending.getStackTrace()).anyMatch(frame -> frame.getClassName().equals(SendDCCFile.class.getName())))
                sending.join();
        assertFalse(open(file));
    }

    @Test
    public void aSendNobodyTakesIsAbortedAndLetsGoOfItsPortAndFile() throws Exception {
        File file = tmp.newFile("unwanted.torrent");
        SendDCCFile sender = new SendDCCFile(file);
        List<Integer> events = new Vector<>();
        sender.addDCCFileListener(ev -> events.add(ev.getType()));
        sender.start();
        // Nobody connects, so the test waits up to 40 s for the sender thread to give up.
        sender.senderThread.join(40000);

        assertEquals(DCCFileEvent.ABORTED, (int) events.get(events.size() - 1));
        assertFalse(events.contains(DCCFileEvent.COMPLETED));
        // Binding the sender's port again would throw if the port were still held.
        new ServerSocket(sender.getLocalPort(), 1, InetAddress.getByName("127.0.0.1")).close();
        assertFalse(open(file));
    }

    @Test
    public void aReceiveCutOffMidwayIsAbortedNotCompleted() throws Exception {
        ServerSocket sender = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // A receiver pointed at a socket that will send only 1000 of the 5000 bytes.
        DCCFileReceiver receiver = new DCCFileReceiver(new File(shared, "cut.torrent"), "127.0.0.1", sender.getLocalPort(), 5000, 1024);
        List<Integer> events = new Vector<>();
        receiver.addDCCFileListener(ev -> events.add(ev.getType()));
        receiver.start();
        Socket peer = sender.accept();
        peer.getOutputStream().write(data, 0, 1000);
        // Reads one 4-byte acknowledgement so the cut comes after data has been taken.
        new DataInputStream(peer.getInputStream()).readInt();
        // A linger of 0 makes `close` reset the connection, an abrupt cut rather than an orderly
        // end of stream.
        peer.setSoLinger(true, 0);
        peer.close();
        receiver.receiverThread.join(10000);

        assertEquals(DCCFileEvent.ABORTED, (int) events.get(events.size() - 1));
        assertFalse(events.contains(DCCFileEvent.COMPLETED));
    }

    /** Whether this JVM holds the file open. */
    static boolean open(File file) throws Exception {
        // On Linux, /proc/self/fd holds one link per descriptor this JVM has open, and resolving
        // it yields the file's path.
        for (File fd : new File("/proc/self/fd").listFiles())
            if (fd.getCanonicalFile().equals(file.getCanonicalFile()))
                return true;
        return false;
    }

    @Test
    public void dccResumeAppendsTheRestToThePartHeld() throws Exception {
        File part = new File(shared, "part.torrent");
        Files.write(part.toPath(), Arrays.copyOf(data, 2000));
        ServerSocket sender = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = sender.getLocalPort();
        FakeIrcServer bob = new FakeIrcServer("bob");

        // The offered size is 5000 while 2000 bytes are already on disk, so the receiver asks to
        // resume at 2000 on the same port.
        bob.send(":alice!a@h PRIVMSG bob :\001DCC SEND part.torrent 2130706433 " + port + " 5000\001");
        assertEquals("PRIVMSG alice :\001DCC RESUME part.torrent " + port + " 2000\001", bob.expect("PRIVMSG alice"));
        bob.send(":alice!a@h PRIVMSG bob :\001DCC ACCEPT part.torrent " + port + " 2000\001");
        Socket peer = sender.accept();
        peer.getOutputStream().write(data, 2000, 3000);
        DataInputStream acks = new DataInputStream(peer.getInputStream());
        // Only the 3000 remaining bytes are sent, and the acknowledgements reach exactly 3000, so
        // this loop ends once all of them have been taken.
        while (acks.readInt() != 3000) {
        }
        peer.close();

        // 2000 held plus 3000 appended gives the full 5000 bytes, which must equal the original
        // data.
        waitFor(() -> part.length() == data.length);
        assertArrayEquals(data, Files.readAllBytes(part.toPath()));
    }
}
