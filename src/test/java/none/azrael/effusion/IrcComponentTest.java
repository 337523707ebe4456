package none.azrael.effusion;

import static none.azrael.effusion.FakeIrcServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class IrcComponentTest {

    @Test
    public void channelTabFollowsJoinsNamesMessagesAndDepartures() throws Exception {
        FakeIrcServer s = new FakeIrcServer("me");
        s.send(":me!u@h JOIN :#chan");
        s.send(":srv 353 me = #chan :@me +bob carol dave erin");
        s.send(":frank!f@h JOIN #chan");
        s.send(":bob!b@h PRIVMSG #chan :hello all");
        s.send(":carol!c@h PART #chan :bye");
        s.send(":dave!d@h NICK :dan");
        s.send(":me!u@h KICK #chan erin :behave");
        s.send(":frank!f@h QUIT :gone");
        waitFor(() -> s.tabs.indexOfTab("#chan") != -1);
        IrcComponent.ChannelPanel chan = (IrcComponent.ChannelPanel) s.tabs.getComponentAt(s.tabs.indexOfTab("#chan"));
        waitFor(() -> chan.textArea.getText().contains("<--- QUIT: frank (gone)"));

        String text = chan.textArea.getText();
        assertTrue(text.contains("---> JOIN: frank (f@h)"));
        assertTrue(text.contains(s.irc.formatNickname("<bob> ") + "hello all"));
        assertTrue(text.contains("<--- carol left the channel."));
        assertTrue(text.contains("dave changes nickname to dan"));
        assertTrue(text.contains("<- KICK: erin by me (behave)"));
        assertArrayEquals(new String[] {"+bob", "@me", "dan"}, chan.getNicks());
        assertEquals(Arrays.asList("bob", "me", "dan"), s.irc.getNicks());
    }

    @Test
    public void privateMessageOpensATabAndCtcpVersionAndPingAreAnswered() throws Exception {
        FakeIrcServer s = new FakeIrcServer("me");
        s.send(":bob!b@h PRIVMSG me :hi there");
        s.send(":bob!b@h PRIVMSG me :\001VERSION\001");
        String reply = s.expect("NOTICE bob :\001VERSION");
        assertTrue(reply.contains(BTGui.VERSION));
        s.send("PING :srv.token");
        assertEquals("PONG :srv.token", s.expect("PONG"));

        IrcComponent.UserPanel bob = (IrcComponent.UserPanel) s.tabs.getComponentAt(s.tabs.indexOfTab("bob"));
        assertEquals("bob!b@h", bob.titleArea.getText());
        assertTrue(bob.textArea.getText().contains(s.irc.formatNickname("<bob> ") + "hi there"));
        assertTrue(bob.textArea.getText().contains("CTCP VERSION received from bob"));
    }

    @Test
    public void whoisRepliesAreWrittenOnTheInfoTab() throws Exception {
        FakeIrcServer s = new FakeIrcServer("me");
        s.send(":srv 311 me bob bu bh * :Bob Real Name");
        s.send(":srv 312 me bob srv.local :The test server");
        waitFor(() -> s.infoText.getText().contains("Server:"));
        assertTrue(s.infoText.getText().contains("Whois info for bob\n  bob!bu@bh Bob Real Name\n"));
        assertTrue(s.infoText.getText().contains("  Server: srv.local The test server\n"));
    }

    @Test
    public void linesTypedInTheInfoTabGoToTheServer() throws Exception {
        FakeIrcServer s = new FakeIrcServer("me");
        for (String typed : new String[] {"/msg bob hello there", "/join #x", "PRIVMSG bob :raw"}) {
            s.infoField.setText(typed);
            s.infoField.postActionEvent();
        }
        assertEquals("PRIVMSG bob :hello there", s.expect("PRIVMSG"));
        assertEquals("JOIN #x", s.expect("JOIN"));
        assertEquals("PRIVMSG bob :raw", s.expect("PRIVMSG"));
        assertEquals("", s.infoField.getText());
    }
}
