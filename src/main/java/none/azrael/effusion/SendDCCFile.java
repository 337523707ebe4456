package none.azrael.effusion;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/** Class for sending file using DCC.
 * This class accepts a File and blockSize in its constructor. */

public class SendDCCFile implements Runnable
{

  // Data fields:
  File file;
  int blockSize;
  Thread senderThread;
  int listeningPort;
  ServerSocket serverSocket;
  Socket clientSocket;
  Vector listeners;


  /** Creates new SendDCCFile to send file. In this case, blockSize defaults to 1024. */
  public SendDCCFile(File file) {
      this(file, 1024);
  }


  /** Create new SendDCCFile with user defined block size. */
  public SendDCCFile(File file, int blockSize)
  {
    this.file = file;
    this.blockSize = blockSize;
    listeners = new Vector();
  }


  // Begin custom methods:

  public void addDCCFileListener(DCCFileListener listener) {
    listeners.addElement(listener);
  }


  public void removeDCCFileListener(DCCFileListener listener) {
    listeners.removeElement(listener);
  }


  public void fireDCCFileEvent(DCCFileEvent ev) {
    Enumeration e = listeners.elements();
    while(e.hasMoreElements()) {
      ((DCCFileListener)e.nextElement()).handleDCCFileEvent(ev);
    }
  }


  public void start() {
    fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.INITIATED, null, DCCFileEvent.SEND));
    // Get ServerSocket listening port:
    try {
      // Port 0 lets the system choose a free port; getLocalPort() reports it, and it stays 0 if
      // opening failed.
      serverSocket = new ServerSocket(0);
      listeningPort = serverSocket.getLocalPort();
    } catch(Exception e) { fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.ABORTED, "Unable to open socket.", 0)); }
    // Start thread to send data:
    senderThread = new Thread(this);
    senderThread.start();
  }


  public int getLocalPort() {
    return listeningPort;
  }


  public void run() {
    // To run by senderThread, the file upload thread
    FileInputStream isFile = null;
    InputStream isSocket = null;
    OutputStream osSocket = null;

    // Open file to send:
    try {
      isFile = new FileInputStream(file);
    } catch(Exception e) { fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.ABORTED, "File Not Found.", 0)); }

    // Waiting for a connection:
    clientSocket = null;
    try {
      // accept() waits at most 30 seconds before throwing InterruptedIOException.
      serverSocket.setSoTimeout(30000);
    }
    catch(Exception e) {}
    try {
      clientSocket = serverSocket.accept();
    }
    catch(InterruptedIOException e) {
      fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.ABORTED, "Timed out waiting for connection.", 0));
      try { isFile.close(); } catch(Exception e2) {}
      return;
    }
    catch(Exception e) {
      fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.ABORTED, "Error while waiting for connection.", 0));
      try { isFile.close(); } catch(Exception e2) {}
      return;
    }
    finally {
      try { serverSocket.close(); } catch(Exception e) {}
    }
    fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.CONNECTED, null, 0));

    // Initialize streams:
    try {
      isSocket = clientSocket.getInputStream();
      osSocket = clientSocket.getOutputStream();
    }
    catch(Exception e) {
      fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.ABORTED, "Unable to open streams.", 0));
    }

    // Initialize variables for transfer:
    int totalBytes = (int)file.length();
    int read;
    // Each read is sent whole and then waits for one acknowledgement before reading on, so at most
    // one block is outstanding.
    byte[] outputBuffer = new byte[blockSize];
    byte[] inputBuffer = new byte[4];

    // Begin transfer:
    fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.TOTALBYTES, null, totalBytes));
    try {
      while((read = isFile.read(outputBuffer)) != -1) {
        osSocket.write(outputBuffer, 0, read);
        fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.BYTESSENT, null, read));
        // Acquire ack:
        isSocket.read(inputBuffer);
      }
    }
    catch(InterruptedIOException e) {
      fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.ABORTED, "Timed out sending data.", 0));
      return;
    }
    catch(Exception e) {
      fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.ABORTED, "Error sending data.", 0));
      return;
    }
    finally {
      try { clientSocket.close(); } catch(Exception e) {}
      try { isFile.close(); } catch(Exception e) {}
    }
    // Only a transfer that sent the whole file gets here.
    fireDCCFileEvent(new DCCFileEvent(DCCFileEvent.COMPLETED, null, 0));
  }
}
