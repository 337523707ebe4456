/*
 * Runs BitTorrentThread against a real ttorrent tracker and seeder on loopback, and against bad
 * input. It checks that the launching run returns quickly while the transfer goes on, and that the
 * shared row array is filled in column order. The thread scan in `running` tells whether any
 * thread is still executing BitTorrentThread code.
 */
package none.azrael.effusion;

import static none.azrael.effusion.FakeIrcServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.turn.ttorrent.client.Client;
import com.turn.ttorrent.client.SharedTorrent;
import com.turn.ttorrent.common.Torrent;
import com.turn.ttorrent.tracker.TrackedTorrent;
import com.turn.ttorrent.tracker.Tracker;

public class BitTorrentThreadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void launchDownloadsFromASeederAndFillsTheRow() throws Exception {
        File seedDir = tmp.newFolder("seed");
        byte[] data = new byte[300000];
        new Random(5).nextBytes(data);
        Files.write(new File(seedDir, "payload.bin").toPath(), data);

        // Binding to port 0 and closing again yields a free port for the tracker to take.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = free.getLocalPort();
        free.close();
        Tracker tracker = new Tracker(new InetSocketAddress("127.0.0.1", port));
        tracker.start();
        Torrent torrent = Torrent.create(new File(seedDir, "payload.bin"), tracker.getAnnounceUrl().toURI(), "test");
        File torrentFile = tmp.newFile("payload.torrent");
        FileOutputStream fos = new FileOutputStream(torrentFile);
        torrent.save(fos);
        fos.close();
        TrackedTorrent tracked = tracker.announce(new TrackedTorrent(torrent));
        Client seeder = new Client(InetAddress.getLoopbackAddress(), new SharedTorrent(torrent, seedDir, true));
        seeder.share();
        // The download starts only after the tracker counts the seeder, so the client's first
        // announce finds a source.
        waitFor(() -> tracked.seeders() == 1);

        File downloads = tmp.newFolder("downloads");
        // Six distinct strings, so each column that gets overwritten is visible.
        String[] row = {"Temp", "Data", "This", "Code", "Needs", "Fixing"};
        Thread launch = new Thread(new BitTorrentThread(torrentFile.getPath(), downloads.getPath(), row));
        launch.start();
        // `run` must return within 10 s even though the transfer continues, since the row is
        // filled later through the client's notifications.
        launch.join(10000);
        assertFalse(launch.isAlive());

        File got = new File(downloads, "payload.bin");
        // Completion is reached when the row reads "100 %" and the file has all 300000 bytes.
        waitFor(() -> "100 %".equals(row[1]) && got.length() == data.length);
        assertArrayEquals(data, Files.readAllBytes(got.toPath()));
        assertTrue(row[0], row[0].startsWith("payload.bin (300000"));
        // The destination column is the download folder with a trailing '/'.
        assertEquals(downloads.getPath() + "/", row[3]);
        seeder.stop();
        tracker.stop();
    }

    @Test
    public void aFileThatIsNoTorrentLeavesTheRowAsItWas() throws Exception {
        File fake = tmp.newFile("x.torrent");
        Files.write(fake.toPath(), "not a torrent".getBytes());
        String[] row = {"Temp", "Data", "This", "Code", "Needs", "Fixing"};
        Thread launch = new Thread(new BitTorrentThread(fake.getPath(), tmp.getRoot().getPath(), row));
        launch.start();
        launch.join(10000);
        assertFalse(launch.isAlive());
        // A file that fails to parse as a torrent must leave all six entries untouched.
        assertArrayEquals(new String[] {"Temp", "Data", "This", "Code", "Needs", "Fixing"}, row);
    }

    @Test
    public void stopEndsTheThreadThatStartBegan() throws Exception {
        BitTorrentThread bt = new BitTorrentThread(tmp.newFile("notes.txt").getPath(), tmp.getRoot().getPath(), new String[6]);
        bt.start();
        Thread.sleep(1000);
        // After `start` a BitTorrentThread frame must be on some thread's stack, even for a file
        // that is no torrent.
        assertTrue(running());
        bt.stop();
        waitFor(() -> !running());
    }

    static boolean running() {
        // Checks every live thread's stack for a frame of BitTorrentThread, whatever the thread is
        // named.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack).anyMatch(
                frame -> frame.getClassName().equals(BitTorrentThread.class.getName())));
    }
}
