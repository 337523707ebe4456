/*
 * Receives a file over a DCC connection on its own thread and reports progress to registered
 * DCCFileListener objects as DCCFileEvent values. start() fires INITIATED and TOTALBYTES on the
 * caller's thread, then run() connects to host:port, appends each block to file and answers every
 * block with a four-byte running total. An error ends the transfer with an ABORTED event carrying
 * a message. A normal end of stream fires COMPLETED, after which a torrent file is handed to
 * BTGui.addShared.
 */
package none.azrael.effusion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public class DCCFileReceiver implements Runnable
{

    // Data Fields:
    int blockSize;
    Thread receiverThread;
    File file;
    String host;
    int port;
    /**
     * The expected size is only reported in the TOTALBYTES event and is not used to decide when
     * reading stops.
     */
    int filesize;
    Vector listeners;


    /** Create new DCCFileRecevier that will download the file
     * specified by the other DCCFileReceiver parameters. */
    public DCCFileReceiver(File file, String host, int port, int filesize, int blockSize) {
        this.blockSize = blockSize;
        this.host = host;
        this.port = port;
        this.filesize = filesize;
        this.file = file;
        listeners = new Vector();
    }


    // Begin custom methods:

    public void addDCCFileListener(DCCFileListener listener) {
        listeners.addElement(listener);
    }


    public void removeDCCFileListener(DCCFileListener listener) {
        listeners.removeElement(listener);
    }


    /** Hands the event to every listener. */
    public void fireDCCFileEvent(DCCFileEvent ev) {
        // Listeners run synchronously on whichever thread fires the event: the caller's thread for
        // the events from start(), and receiverThread for the rest.
        Enumeration e = listeners.elements();
        while(e.hasMoreElements()) {
            ((DCCFileListener)e.nextElement()).handleDCCFileEvent(ev);
        }
    }


    public void start() {
        // Fire initiated event and start thread:
        fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.INITIATED,
                null, DCCFileEvent.RECV));
        // The INITIATED event above carries RECV as its number to mark the direction, while this
        // one carries the expected size so listeners can scale progress.
        fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.TOTALBYTES,
                null, filesize));
        receiverThread = new Thread(this);
        receiverThread.start();
    }


    public void run() {
        // To run by receiverThread, the file download thread
        FileOutputStream osFile = null;
        InputStream isSocket = null;
        OutputStream osSocket = null;

        // Open file:
        try {
            // The file is opened in append mode, so bytes go after any existing content of file
            // rather than replacing it.
            osFile = new FileOutputStream(file, true);
        }
        catch(Exception e) {
            // An ABORTED event here does not stop the method; the transfer then fails writing to
            // the null osFile.
            fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.ABORTED,
                    "Unable to open output file.", 0));
        }
        // Connecting to sender:
        Socket clientSocket = null;
        try {
            clientSocket = new Socket(host, port);
        }
        catch(Exception e) {
            fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.ABORTED,
                    "Unable to connect.", 0));
            try {
                osFile.close();
            }
            catch(Exception e2) {
            }
            return;
        }
        try {
            isSocket = clientSocket.getInputStream();
            osSocket = clientSocket.getOutputStream();
        }
        catch(Exception e) {
            fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.ABORTED,
                    "Unable to open streams.", 0));
        }
        try {
            // A read that waits more than 90 seconds throws an InterruptedIOException, which lands
            // in the timed-out branch below.
            clientSocket.setSoTimeout(90000);
        }
        catch(Exception e) {
        }

        // Initialize variables for transfer:
        int totalBytesReceived = 0;
        byte[] outputBuffer = new byte[4];
        byte[] inputBuffer = new byte[blockSize];
        int read;

        // Begin transfer:
        fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.CONNECTED, null, 0));
        try {
            // read returns -1 only once the sender closes its end, and that is the only normal way
            // out of the loop. Any single read may fill less than blockSize.
            while((read = isSocket.read(inputBuffer)) != -1) {
                // Write data to file:
                osFile.write(inputBuffer, 0, read);
                // Send ack:
                totalBytesReceived = totalBytesReceived + read;
                // The acknowledgement is the total received so far as four bytes, most significant
                // first. For example, after 70000 bytes it is 0x00, 0x01, 0x11, 0x70.
                outputBuffer[0] = (byte)(totalBytesReceived >> 24 & 0xff);
                outputBuffer[1] = (byte)(totalBytesReceived >> 16 & 0xff);
                outputBuffer[2] = (byte)(totalBytesReceived >> 8 & 0xff);
                outputBuffer[3] = (byte)(totalBytesReceived >> 0 & 0xff);
                osSocket.write(outputBuffer);
                // BYTESRECV carries only this block's length, so listeners must add the values up
                // to get a total.
                fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.BYTESRECV,
                        null, read));
            }
            clientSocket.close();
        }
        catch(InterruptedIOException e) {
            fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.ABORTED,
                    "Timed out waiting for data.", 0));
            try {
                clientSocket.close();
                osFile.close();
            }
            catch(Exception e2) {
            }
            return;
        }
        catch(Exception e) {
            fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.ABORTED,
                    "Error reading data..", 0));
            try {
                clientSocket.close();
                osFile.close();
            }
            catch(Exception e2) {
            }
            return;
        }
        // Close streams and notify completion:
        fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.COMPLETED, null, 0));
        try {
            osFile.close();
            System.out.println("Download done!");
            // The file is offered to the shared list only when BTGui.isTorrent accepts its name.
            // Any exception in this block, including one from close, is swallowed after COMPLETED
            // has already been fired.
            if (BTGui.isTorrent(file.getName())){
                BTGui.addShared(file);
            } else {
                System.out.println("Downloaded " + file.getName() + " and not added it to shared list, as it isn't a torrent.");
            }
        }
        catch(Exception e) {
        }
    }
}
