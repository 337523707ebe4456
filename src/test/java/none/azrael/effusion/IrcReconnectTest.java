/*
 * Registers a client with option 0 set, closes the server's end of the connection and waits on the
 * same listener for the client to dial again. The second registration must repeat PASS, NICK and
 * USER. Afterwards exactly one thread may be inside IrcComponent.run, so the first reader must
 * have ended rather than being left running beside the new one.
 */
package none.azrael.effusion;

import static none.azrael.effusion.FakeIrcServer.waitFor;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

/** A class of its own, so that its JVM runs no other test's IrcComponent threads. */
public class IrcReconnectTest {

    @Test
    public void autoReconnectRegistersAgainAndLeavesOneThreadReading() throws Exception {
        BTGui.iniLoader = new IniLoader();
        // Option 0 is the flag this test expects to make the client reconnect.
        BTGui.iniLoader.setOptions("1", 0, 1);
        FakeIrcServer s = new FakeIrcServer("me");
        // Closing the writer closes the socket, so the client's reader sees the end of the stream.
        s.out.close();

        // If no new connection arrives within 8 s, `accept` throws and the test fails.
        s.listener.setSoTimeout(8000);
        Socket again = s.listener.accept();
        again.setSoTimeout(10000);
        BufferedReader in = new BufferedReader(new InputStreamReader(again.getInputStream()));
        assertEquals("PASS BTGui", in.readLine());
        assertEquals("NICK me", in.readLine());
        assertEquals("USER me 0 * :me", in.readLine());
        // Counts threads with IrcComponent.run on their stack. A count of exactly one means the
        // old reader is gone and the new one is running.
        waitFor(() -> Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
                frame -> frame.getClassName().equals(IrcComponent.class.getName()) && frame.getMethodName().equals("run"))).count() == 1);
    }
}
