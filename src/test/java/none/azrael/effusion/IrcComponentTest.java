/*
 * Feeds scripted server lines to an IrcComponent through FakeIrcServer and checks the text areas,
 * tabs and nick lists it builds. Server lines are handled in order on the client's reader thread,
 * so waiting for the text of the last line sent means every earlier line was handled. Replies the
 * client writes back are read with `expect`.
 */
package none.azrael.effusion;

import static none.azrael.effusion.FakeIrcServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class IrcComponentTest {

    @Test
    public void channelTabFollowsJoinsNamesMessagesAndDepartures() throws Exception {
        FakeIrcServer s = new FakeIrcServer("me");
        s.send(":me!u@h JOIN :#chan");
        // Numeric 353 lists the channel's names, with '@' and '+' kept as prefixes.
        s.send(":srv 353 me = #chan :@me +bob carol dave erin @gina +hal @ivy");
        // A JOIN with no colon before the channel, unlike the first one.
        s.send(":frank!f@h JOIN #chan");
        s.send(":bob!b@h PRIVMSG #chan :hello all");
        s.send(":carol!c@h PART #chan :bye");
        s.send(":dave!d@h NICK :dan");
        s.send(":me!u@h KICK #chan erin :behave");
        s.send(":frank!f@h QUIT :gone");
        // A message whose text begins with MODE must stay a message, while the next line is a real
        // MODE change.
        s.send(":bob!b@h PRIVMSG #chan :MODE talk");
        s.send(":me!u@h MODE #chan +m");
        s.send(":gina!g@h NICK :gwen");
        s.send(":me!u@h KICK #chan ivy :out");
        s.send(":hal!h@h QUIT :off");
        waitFor(() -> s.tabs.indexOfTab("#chan") != -1);
        IrcComponent.ChannelPanel chan = (IrcComponent.ChannelPanel) s.tabs.getComponentAt(s.tabs.indexOfTab("#chan"));
        waitFor(() -> chan.textArea.getText().contains("<--- QUIT: hal (off)"));

        String text = chan.textArea.getText();
        assertTrue(text.contains("---> JOIN: frank (f@h)"));
        assertTrue(text.contains(s.irc.formatNickname("<bob> ") + "hello all"));
        assertTrue(text.contains("<--- carol left the channel."));
        assertTrue(text.contains("dave changes nickname to dan"));
        assertTrue(text.contains("<- KICK: erin by me (behave)"));
        assertTrue(text.contains("<--- QUIT: frank (gone)"));
        assertTrue(text.contains(s.irc.formatNickname("<bob> ") + "MODE talk\nme sets MODE: +m\ngina changes nickname to gwen"));
        // The MODE change is written to the channel only, not echoed on the Info tab.
        assertFalse(s.infoText.getText().contains("MODE"));
        // From the names list, frank joins and quits, carol parts, erin and ivy are kicked, dave
        // becomes dan, hal quits and gina becomes gwen, keeping her '@'. Natural order puts '+'
        // before '@' before letters.
        assertArrayEquals(new String[] {"+bob", "@gwen", "@me", "dan"}, chan.getNicks());
        // The same nicks in the same order, with mode prefixes removed.
        assertEquals(Arrays.asList("bob", "gwen", "me", "dan"), s.irc.getNicks());
    }

    @Test
    public void privateMessageOpensATabAndCtcpVersionAndPingAreAnswered() throws Exception {
        FakeIrcServer s = new FakeIrcServer("me");
        s.send(":bob!b@h PRIVMSG me :hi there");
        // A nick equal to the Info tab's title apart from case must not disturb that tab, checked
        // at the end by Info still being tab 0.
        s.send(":info!i@h PRIVMSG me :named like a tab");
        s.send(":Info!i@h NICK :ines");
        s.send(":bob!b@h PRIVMSG me :\001VERSION\001");
        // A CTCP VERSION request is answered by NOTICE with a reply that carries BTGui.VERSION.
        String reply = s.expect("NOTICE bob :\001VERSION");
        assertTrue(reply.contains(BTGui.VERSION));
        // A PING without a prefix is answered with PONG and the same token.
        s.send("PING :srv.token");
        assertEquals("PONG :srv.token", s.expect("PONG"));

        IrcComponent.UserPanel bob = (IrcComponent.UserPanel) s.tabs.getComponentAt(s.tabs.indexOfTab("bob"));
        // The private tab's title shows the sender's full prefix.
        assertEquals("bob!b@h", bob.titleArea.getText());
        assertTrue(bob.textArea.getText().contains(s.irc.formatNickname("<bob> ") + "hi there"));
        assertTrue(bob.textArea.getText().contains("CTCP VERSION received from bob"));
        assertEquals(0, s.tabs.indexOfTab("Info"));
    }

    @Test
    public void whoisRepliesAreWrittenOnTheInfoTab() throws Exception {
        FakeIrcServer s = new FakeIrcServer("me");
        s.send(":srv 311 me bob bu bh * :Bob Real Name");
        s.send(":srv 312 me bob srv.local :The test server");
        waitFor(() -> s.infoText.getText().contains("Server:"));
        // Numeric 311 gives nick!user@host and the real name, and 312 gives the server with its
        // description.
        assertTrue(s.infoText.getText().contains("Whois info for bob\n  bob!bu@bh Bob Real Name\n"));
        assertTrue(s.infoText.getText().contains("  Server: srv.local The test server\n"));
    }

    @Test
    public void linesTypedInTheInfoTabGoToTheServer() throws Exception {
        FakeIrcServer s = new FakeIrcServer("me");
        // Covers a /msg command, a /join command and a raw line sent on unchanged.
        for (String typed : new String[] {"/msg bob hello there", "/join #x", "PRIVMSG bob :raw"}) {
            s.infoField.setText(typed);
            s.infoField.postActionEvent();
        }
        assertEquals("PRIVMSG bob :hello there", s.expect("PRIVMSG"));
        assertEquals("JOIN #x", s.expect("JOIN"));
        assertEquals("PRIVMSG bob :raw", s.expect("PRIVMSG"));
        // The field is cleared after each line is sent.
        assertEquals("", s.infoField.getText());
    }
}
