/*
 * Stand-in for org.klomp.snark.Snark, an outside BitTorrent library. It is not that library: it
 * keeps only the constructor that BitTorrentThread calls and hands the download on to ttorrent
 * (com.turn:ttorrent-core), on this machine's loopback address.
 */
package org.klomp.snark;

import java.io.File;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import com.turn.ttorrent.client.Client;
import com.turn.ttorrent.client.SharedTorrent;
import com.turn.ttorrent.client.peer.SharingPeer;

public class Snark
{
    /**
     * Downloads the torrent file args[0] into dest, then seeds it. The row is filled at once and
     * again whenever the client notifies, in the order of BitTorrentData's columns: name (size),
     * % completed, time left, destination, download rate, upload rate.
     */
    public Snark(String[] args, String dest, final String[] row) throws Exception
    {
        final SharedTorrent torrent = SharedTorrent.fromFile(new File(args[0]), new File(dest));
        final Client client = new Client(InetAddress.getLoopbackAddress(), torrent);
        row[0] = torrent.getName() + " (" + torrent.getSize() + " bytes)";
        row[3] = dest;
        fill(client, torrent, row);
        client.addObserver(new Observer() {
            public void update(Observable o, Object arg) {
                fill(client, torrent, row);
            }
        });
        client.share();
    }

    private static void fill(Client client, SharedTorrent torrent, String[] row)
    {
        float down = 0, up = 0;
        for (Iterator i = client.getPeers().iterator(); i.hasNext();) {
            SharingPeer peer = (SharingPeer) i.next();
            down += peer.getDLRate().get();
            up += peer.getULRate().get();
        }
        long left = torrent.getLeft();
        row[1] = (int) torrent.getCompletion() + " %";
        row[2] = (down > 0) ? (long) (left / down) + " s" : ((left == 0) ? "0 s" : "unknown");
        row[4] = String.format("%.1f kB/s", down / 1024);
        row[5] = String.format("%.1f kB/s", up / 1024);
    }
}
