/*
 * Starts a Snark transfer of source into dest on its own thread when BTGui.isTorrent accepts
 * source. The thread then keeps spinning until stop() clears runner.
 */
package none.azrael.effusion;

import java.io.BufferedReader;

import org.klomp.snark.Snark;

public class BitTorrentThread implements Runnable {
	private String source = "", dest = "";
	private Snark proc;
	private BufferedReader br;
	private boolean INUSE;
	private String [] tableEntry;
	private volatile Thread runner;
	
	
	public BitTorrentThread(String src, String dst, String [] tblNtry) {
		source = src;
		// Snark is given the directory with a trailing slash added here.
		dest = dst + "/";
		tableEntry = tblNtry;
	}

	public void start(){
		runner = new Thread(this);
		runner.start();
	}
	
	public void stop() {
		// The run loop compares runner with its own thread on each pass. Because runner is
		// volatile, this null becomes visible there and ends the loop.
		runner = null;
	}
	
	public void run() {
		
		if (BTGui.isTorrent(source)){
			try {
				String[] args = { source };
				proc = new Snark(args, dest, tableEntry);
			} catch (Exception e) {
				System.out.println("Error launching bittorrent: " + e.getMessage());
			}
		}
		// keep the thread alive until stop() is called
		Thread thisThread = Thread.currentThread();
		while (runner == thisThread) {

		}
	}
}
