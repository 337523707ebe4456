/*
 * Runs a Swing IRC client inside one panel. connectStartRegister opens a socket, starts a daemon
 * reader thread and sends the registration lines, in that order, because the reader needs
 * fromServer and registration needs toServer. The reader passes each server line to
 * parseFromServer, which updates tabs in the shared JTabbedPane: channel tabs, private-message
 * tabs keyed by nick, web tabs for topic URLs, and the Info tab written through tabInitUpdate.
 * Every outgoing line goes through parseSendToCommand, and typed "/" commands are first rewritten
 * by InitPanel.analyzeCommand. CTCP DCC SEND offers are kept in the dccInfo ring, where they start
 * a DCCFileReceiver or a resume request.
 */
package none.azrael.effusion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The panel is also the Runnable that start() hands to the reader thread, so run() and the Swing
 * handlers both reach the same fields: socket, streams, nickname and tabbedPane.
 */
public class IrcComponent extends JPanel implements Runnable
{
    /**
     * connect() uses host and port, and the connection title text and the 433 handler show them
     * again.
     */
    String host = "eu.undernet.org";
    int    port = 6667;
    /**
     * Filled in the constructor as "name (arch) (version)" from the os.name, os.arch and
     * os.version system properties.
     */
    String whatOS = "";
    JTabbedPane tabbedPane;
    InitPanel initPane;
   
    /**
     * One row per DCC offer, as 128 rows of 5 strings. By column: 0 port, 1 IP address, 2 file
     * name, 3 file size, 4 resume offset. A later ACCEPT is matched to a row by its port string.
     */
    String[][] dccInfo = new String[128][5];
    /**
     * Index of the row last written. It is advanced before each write, so rows fill from 1 upward
     * and wrap to 0 after 127, and the oldest offer is overwritten.
     */
    int    numDcc = 0;
    
    String   nickname;
    String   realname;
    
    String nicknames[] = new String[3];
    String servers[]  = new String[50];
    String channels[] = new String[50];

    /**
     * Flag string from BTGui.iniLoader, read by position. Character 0 equal to '1' reconnects
     * after the server drops the link, and character 7 equal to '1' accepts DCC SEND offers
     * without asking.
     */
    String options = "";
    
    private Action newChannelAction;
    private Action newUserAction;  
    private Action changeNickAction;
    private Action whoisAction;
    private Action aboutAction;    
    private Action disconnectAction;
    private Action channelListAction;
    private JDialog dialog;
    JTextField nickJTextField;
    JTextField bitJTextField;
    JTextField downJTextField;
    JTextField shareJTextField;
    
    String nickname1;
    
    JList serverList;
    DefaultListModel serverListModel;
    
    /**
     * connect() sets the socket and both streams, and closeAll() clears them. DisconnectAction
     * treats a non-null toServer as "connected".
     */
    private Socket chatSocket;
    BufferedReader fromServer;
    PrintWriter toServer;
    
    /**
     * Rebuilt by each start() call. run() clears it before a reconnect starts a fresh thread.
     */
    private Thread listener;
    /**
     * The InitPanel wraps the text widgets supplied by the caller instead of building its own. It
     * is registered as both action and key listener on the input field, so Enter sends a line and
     * the arrow keys walk the typed history.
     */
    public IrcComponent(JPanel ip, JTextArea textArea, JTextField textField, JTextField titleArea, JTabbedPane jt)
    {
        whatOS = System.getProperty("os.name") + " (" + System.getProperty("os.arch") + ") (" + System.getProperty("os.version") + ")";
        initPane = new InitPanel(this, "Info", textArea, textField, titleArea);
        textField.addActionListener(initPane);
        textField.addKeyListener(initPane);
        tabbedPane = jt;
    }
    
    /**
     * If connect() throws, start() and register() are skipped. The error is only printed, so
     * callers cannot tell that the connection failed.
     */
    public void connectStartRegister()
    {
        try {
            connect();
            start();
            register();
        } catch(Exception e) {
            System.out.println("Error connecting: " + e.getMessage());
        }
    }
    
    /**
     * Fills chatSocket, fromServer and toServer, and writes "nick connected to: host:port" into
     * the title field. An IOException is printed and then rethrown, so connectStartRegister stops
     * before starting the reader.
     */
    private void connect() throws IOException
    {
        try {        
            if (host != null)
            {
                // The Socket constructor either returns a connected socket or throws, so the null
                // check that follows always passes.
                chatSocket = new Socket(host, port);
                
                if(chatSocket != null)
                {
                    fromServer = new BufferedReader(new InputStreamReader(chatSocket.getInputStream()));
                    // The writer is created without autoflush, so parseSendToCommand flushes after
                    // every line.
                    toServer = new PrintWriter(chatSocket.getOutputStream());
                    initPane.setTitleArea(nickname + " connected to: " + host + ":" + port);
                }
            } else {
                System.out.println("Connection refused to: " + host + ":" + port);
            }
        } catch(IOException e) {
            System.out.println("Connection refused to: " + host + ":" + port);
            throw e;
        }
    }
    
    /**
     * Registration sends PASS, NICK and USER in that order, using the nickname as the real name.
     * For nickname "amy" the last line is "USER amy 0 * :amy".
     */
    private void register()
    {        
        realname = nickname;
        parseSendToCommand("PASS BTGui");
	parseSendToCommand("NICK " + nickname);
        parseSendToCommand("USER " + nickname + " 0 * :" + realname);        
    }
    
    public String getNickname()
    {
        return nickname;
    }
    
    public void setNickname(String nickname)
    {
        this.nickname = nickname;
    }
    
    public void changeNickname(String oldNickname, String newNickname)
    {        
        for (int i = 0; i < tabbedPane.getTabCount(); i++)
        {
            Component aComponent = tabbedPane.getComponentAt(i);
            if (aComponent instanceof ChannelPanel) {
                // listedNick returns the bare nick when no prefixed form is present. The contains
                // test then fails, and channels where the user is absent are left unchanged.
                String listedNick = ((ChannelPanel) aComponent).listedNick(oldNickname);
                if (((ChannelPanel) aComponent).usernameList.contains(listedNick))
                {
                    ((ChannelPanel) aComponent).updateUserArea(listedNick, "remove");
                    ((ChannelPanel) aComponent).updateUserArea(listedNick.substring(0, listedNick.length() - oldNickname.length()) + newNickname, "add");
                    ((ChannelPanel) aComponent).updateTextArea(oldNickname + " changes nickname to " + newNickname);
                }
            } else if (aComponent instanceof UserPanel) {
            }
        }    	
    }
    
    /**
     * Pads on the right with spaces to 12 characters so message text lines up in a column. For
     * example "<amy> " has 6 characters and gets 6 spaces. Strings of 12 or more characters come
     * back unchanged.
     */
    public String formatNickname(String nickname)
    {
        int formatlen = 12, len;
        String blank = "";
	len = nickname.length();
	if (len >= formatlen) return nickname;
	for (int i = 0; i < formatlen-len; i++) blank = blank + " ";
	return (nickname + blank);
    }    
    
    /**
     * Collects the distinct nicks from all channel tabs in first-seen order, with one leading "@"
     * or "+" removed. Any exception inside one panel's loop is printed, the rest of that panel is
     * skipped, and the other tabs are still read.
     */
    public ArrayList getNicks()
    {
        ArrayList returnMe = new ArrayList();
        for (int i = 0; i < tabbedPane.getTabCount(); i++)       	
        {
            Component aComponent = tabbedPane.getComponentAt(i);
            if (aComponent instanceof ChannelPanel) {
                System.out.println("Got a channelpanel at " + i);
                try
                {
                    Object temp[] = ((ChannelPanel) aComponent).usernameList.getAll();
                    for (int j = 0; j < temp.length; j++)
                    {
                        String nextNick = (String) temp[j];
                        // Only the first character is examined, so "@+bob" would keep its "+". An
                        // empty entry throws at charAt, which lands in the catch below.
                        if ((nextNick.charAt(0) == '@') || (nextNick.charAt(0) == '+'))
                            nextNick = nextNick.substring(1);
                        if (!returnMe.contains(nextNick))
                            returnMe.add(nextNick);
                    }
                } catch (Exception ex) {
                    System.out.println("error: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }       
        }
        
        return returnMe;
    }
    
    public String getRealname()
    {
	return realname;
    }
    
    /**
     * A daemon thread does not keep the JVM alive once the window's other threads end.
     */
    public void start()
    {
	listener = new Thread(this);
	listener.setDaemon(true);
	listener.start();
    }

    /**
     * Reads lines until the thread is interrupted or the stream ends. A null from readLine means
     * the server closed the link. Channel tabs and Info are then notified, the connection is
     * closed, the thread waits 5 seconds, and, if options character 0 is '1', connectStartRegister
     * runs from this thread and starts a new reader before this one returns.
     */
    public void run()
    {
	String line;
        try {
            while (!Thread.interrupted()) {
                // Any exception raised while a line is being parsed leaves the loop through the
                // outer catch, and that also ends this reader thread.
                if((line = fromServer.readLine()) != null) {
                    parseFromServer(line);
                } else {
                    for (int i = 0; i < tabbedPane.getTabCount(); i++)       
                    {
                        Component aComponent = tabbedPane.getComponentAt(i);
                        if (aComponent instanceof ChannelPanel) {
                            ((ChannelPanel) aComponent).updateTextArea("You have been disconnected.. you need to rejoin the channel after connecting.");
                        }
                    }
                    tabInitUpdate("You have been disconnected.");
                    
                    closeAll();
                    try {
                        // sleep is the static Thread.sleep, so the pause applies to the running
                        // thread, which is this reader.
                        listener.sleep(5000);
                    } catch(InterruptedException e) {
                    }
                    listener = null;
                    // Options are reread here so a setting changed during the session decides
                    // whether to reconnect.
                    options = BTGui.iniLoader.getOptions();
                    if (options.charAt(0) == '1')
                    {
                        connectStartRegister();
                    }
                    return;
                }
            }
        } 
        catch(Exception e) {
            System.out.println(e.getMessage());
        }
    }
    
    /**
     * Closes the socket, then the reader, then the writer, and ignores any exception. A failure in
     * one close skips the later closes, but all three fields are still cleared afterwards.
     */
    public void closeAll()
    {
        try
        {
            chatSocket.close();
            fromServer.close();
            toServer.close();
        } catch(Exception e) {
            
        }
        chatSocket = null;
        fromServer = null;
        toServer = null;
    }
    
    /**
     * Chooses a branch by command name. The first if/else chain covers PING, JOIN and PRIVMSG. A
     * second chain, starting at PART, is then tested too, so a PING line falls through it without
     * matching. Several numeric branches return early. Output goes to the matching tab and is
     * marked by a red tab background when that tab is not selected.
     */
    public void parseFromServer(String lineFromServer) throws IOException
    {
	// Tested on the raw line before parsing, so any line containing that text, including a chat
	// message, triggers BTGui.onServerJoin.
	if (lineFromServer.indexOf("End of /MOTD command") != -1)
	    BTGui.onServerJoin();
	myParser parser = new myParser(lineFromServer);
	String command = parser.getCommand();
	
	if(command.equals("PING"))
	{
	    // The server expects its own PING token back unchanged in the PONG.
	    parseSendToCommand("PONG :" + parser.getTrailing());
	} 
	else if (command.equals("JOIN"))
	{
	    // Only joins whose trailing text starts with "#" are handled. When no tab exists for the
	    // channel, a tab is opened and selected, whichever nick joined. Otherwise the join is
	    // shown and the nick is added to the user list.
	    String channelName = parser.getTrailing();
	    if (channelName.startsWith("#"))
	    {
		// The "#" is removed because addChannel adds it back, and every findTab call here puts it
		// back the same way.
		channelName = channelName.substring(1);
	
                int indexOfChannel = findTab(tabbedPane, "#" + channelName);
                if (indexOfChannel == -1)
                {
                    ChannelPanel channel = addChannel(tabbedPane, channelName);
                    indexOfChannel = findTab(tabbedPane, "#" + channelName);
                    tabbedPane.setSelectedIndex(indexOfChannel);
                    channel.updateTextArea("*** Now talking in: " + parser.getTrailing());
                    if (tabbedPane.getSelectedIndex() != findTab(tabbedPane, "#" + channelName))
                    {
                        tabbedPane.setBackgroundAt(findTab(tabbedPane, "#" + channelName), Color.red);
                    }
                }
                else
                {
                    ChannelPanel channel = (ChannelPanel) tabbedPane.getComponentAt(indexOfChannel);                
                    channel.updateTextArea("---> JOIN: " + parser.getNick() + " (" + parser.getUser() + "@" + parser.getHost() + ")");
                    if (tabbedPane.getSelectedIndex() != indexOfChannel)
                    {
                        tabbedPane.setBackgroundAt(indexOfChannel, Color.red);
                    }                
                    channel.updateUserArea(parser.getNick(), "add");
                }
	    }
	} 
	else if (command.equals("PRIVMSG"))
	{
	    // A "#" target is a channel. Any other target is a private message to us, and its tab is
	    // keyed by the sender's nick.
	    String destination = parser.getMiddle();
            if (destination.startsWith("#"))
            {
                String channelName = destination.substring(1);
                
                int indexOfChannel = findTab(tabbedPane, destination);
                if (indexOfChannel != -1)
                {
                    Component aComponent = tabbedPane.getComponentAt(indexOfChannel);
                    if (aComponent instanceof ChannelPanel)
                    {
                        String nick = parser.getNick();
                        String trailing = parser.getTrailing();
                        
                        //spam filter///////////
                        if (trailing.indexOf(1) != -1)
                        {
                            trailing = trailing.substring(1, trailing.length()-1);
                            ((ChannelPanel) aComponent).updateTextArea(formatNickname("[" + nick + "] ") + trailing);
                        }
                        //spam filter///////////
                        
                        if (nick.equals(nickname))
                        {
                            ((ChannelPanel) aComponent).updateTextArea(formatNickname("<" + nick + "> ") + trailing);
                        } else {
                            ((ChannelPanel) aComponent).updateTextArea(formatNickname("<" + nick + "> ") + trailing);
                        }                        
                        if (tabbedPane.getSelectedIndex() != indexOfChannel)
                        {
                            tabbedPane.setBackgroundAt(indexOfChannel, Color.red);
                        }
                    }
                }
                else
                {
                    // A channel message with no open tab opens one. channelName has no "#", and
                    // addChannel adds it.
                    ChannelPanel channel = addChannel(tabbedPane, channelName);
                    channel.updateTextArea(formatNickname("<" + parser.getNick() + "> ") + parser.getTrailing());        
                    if (tabbedPane.getSelectedIndex() != findTab(tabbedPane, "#" + channelName))
                    {
                        tabbedPane.setBackgroundAt(findTab(tabbedPane, "#" + channelName), Color.red);
                    }
                }                
            }
            else
            {
                // Makes sure a tab titled with the sender's nick exists and shows nick!user@host
                // in its title. The index is looked up again below because addUser appends the new
                // tab at the end.
                int indexOfUser = findTab(tabbedPane, parser.getNick());
                if (indexOfUser == -1)
                {
                    UserPanel userPanel = addUser(tabbedPane, parser.getNick());
                    userPanel.setTitleArea(parser.getNick() + "!" + parser.getUser() + "@" + parser.getHost());
                }
                
                indexOfUser = findTab(tabbedPane, parser.getNick());
                if (indexOfUser != -1)
                {
                    Component aComponent = tabbedPane.getComponentAt(indexOfUser);
                    // If the tab with that title is not a UserPanel, such as a channel or web tab,
                    // the message is not shown.
                    if (aComponent instanceof UserPanel)
                    {
                        UserPanel userPanel = (UserPanel) aComponent;
                        char firstOne = 0x01;
                        String trailing = parser.getTrailing();
                        if (trailing.indexOf(firstOne) != -1)
                        {
                            String ctcpCommand;
                            
                            if (trailing.indexOf(" ") != -1)
                                ctcpCommand = trailing.substring(1, trailing.indexOf(" "));
                            else
                                ctcpCommand = trailing.substring(1, trailing.indexOf(firstOne, 2));                            
                            
                            if (ctcpCommand.equalsIgnoreCase("DCC"))
                            {
                                System.out.println("Spotted a DCC");
                                String dccType = trailing.substring(5, trailing.indexOf(" ", 5));
                                
                                if (dccType.equals("SEND"))
                                {
                                    System.out.println("Spotted a DCC SEND");
                                    ctcpCommand = ctcpCommand + " " + dccType;
                                    
                                    //select the next row in the array:
                                    numDcc = (numDcc + 1) % dccInfo.length;                                    
                                    StringTokenizer st = new StringTokenizer(trailing.substring(trailing.indexOf(" ")+6), " ");
                                    dccInfo[numDcc][2] = st.nextToken(); //filename
                                    dccInfo[numDcc][1] = st.nextToken(); //ip
                                    dccInfo[numDcc][0] = st.nextToken(); //port
                                    // The size is taken from the last space to one character
                                    // before the end, which drops the closing 0x01.
                                    dccInfo[numDcc][3] = trailing.substring(trailing.lastIndexOf(" ")+1, trailing.length()-1); //filesize
				    dccInfo[numDcc][4] = "0";
                                    
                                    options = BTGui.iniLoader.getOptions();
                                    boolean getFileBool = false;
                                    // Names that could leave the download directory are refused
                                    // first. Otherwise option 7 accepts the offer without asking,
                                    // or a dialog asks. The dialog runs on the reader thread, so
                                    // no server lines are processed until it is answered.
                                    if (!isPlainFileName(dccInfo[numDcc][2]))
                                    {
                                        System.out.println("Ignoring DCC SEND with invalid filename: " + dccInfo[numDcc][2]);
                                    } else if (options.charAt(7) == '1')
                                    {
                                        getFileBool = true;
                                    } else {
                                        // A Yes answer also counts, because JOptionPane.YES_OPTION
                                        // and OK_OPTION share the same value.
                                        if (JOptionPane.showConfirmDialog(this, " DCC Get " + dccInfo[numDcc][2] + " ?") == JOptionPane.OK_OPTION)
                                        {   
                                            getFileBool = true;
                                        }
                                    }
                                    if (getFileBool)
                                    {
                                        //create a directory for downloads if there isnt one
                                        File downloadDir = new File(BTGui.iniLoader.getSharedDir());
                                        // mkdir creates one level only. If the parent path is
                                        // missing, it returns false and nothing more is done here.
                                        if(!downloadDir.isDirectory())
                                        {
                                            downloadDir.mkdir();
                                        }
                                        downloadDir = null;

                                        //see if the file exists, if it does, see how large and then resume from there
                                        File newFile = Paths.get(BTGui.iniLoader.getSharedDir(), dccInfo[numDcc][2]).toFile();
                                        // An existing file of that name triggers a DCC RESUME
                                        // request that gives the port and the current length, and
                                        // that length is also stored as the row's offset. No
                                        // receiver starts yet; it waits for the sender's ACCEPT,
                                        // handled below.
                                        if (newFile.exists())
                                        {					
                                            dccInfo[numDcc][4] = Long.toString(newFile.length());
                                            newFile = null;
                                            System.out.println("File exists: PRIVMSG " + parser.getNick() + " " + firstOne + "DCC RESUME " + dccInfo[numDcc][2] + " " + dccInfo[numDcc][0] + " " + dccInfo[numDcc][4] + firstOne);

                                            parseSendToCommand("PRIVMSG " + parser.getNick() + " :" + firstOne + "DCC RESUME " + dccInfo[numDcc][2] + " " + dccInfo[numDcc][0] + " " + dccInfo[numDcc][4] + firstOne);
                                        } else {
                                            System.out.println(dccInfo[numDcc][2] + ":" + dccInfo[numDcc][3] + " Bytes" + " From: " + parser.getNick());
                                            newFile = null;
                                            
					    System.out.println("File doesnt exist: " + dccInfo[numDcc][1] + " " + dccInfo[numDcc][0] + " " + dccInfo[numDcc][2] + " " + dccInfo[numDcc][3] + " " + dccInfo[numDcc][4]);
					    System.out.println("About to process readdccfile");
                                            // A new file starts a DCCFileReceiver at once with the
                                            // address string, the port and size parsed as ints,
                                            // and 1024. Integer.parseInt throws on a size above
                                            // 2147483647.
                                            new DCCFileReceiver(Paths.get(BTGui.iniLoader.getSharedDir(), dccInfo[numDcc][2]).toFile(), dccInfo[numDcc][1].toString(), Integer.parseInt(dccInfo[numDcc][0]), Integer.parseInt(dccInfo[numDcc][3]), 1024).start();                                                                                        
					   
                                        }
                                    }
                                }
                                if (dccType.equals("ACCEPT"))
                                {
                                    ctcpCommand = ctcpCommand + " " + dccType + " (RESUME reply) ";
				    StringTokenizer st = new StringTokenizer(trailing.substring(trailing.indexOf(" ")+8), " ");
                                    String dccPort = st.nextToken();
                                    dccPort = st.nextToken(); //actual port
				    for (int i=0; i < dccInfo.length; i++)
				    {
					if (dccPort.equals(dccInfo[i][0]) && isPlainFileName(dccInfo[i][2]))
					{
					    System.out.println("ACCEPT RESUME");
					    System.out.println("About to process readdccfile 2");
					    new DCCFileReceiver(Paths.get(BTGui.iniLoader.getSharedDir(), dccInfo[i][2]).toFile(), dccInfo[i][1].toString(), Integer.parseInt(dccInfo[i][0]), Integer.parseInt(dccInfo[i][3]), 1024).start();
					}
				    }
                                }
                            }
                            else if (ctcpCommand.equalsIgnoreCase("PING"))
                            {
                                // The whole trailing text, delimiters included, is echoed back in
                                // a NOTICE, as a CTCP PING reply.
                                parseSendToCommand("NOTICE " + parser.getNick() + " :" + trailing);
                            }
                            else if (ctcpCommand.equalsIgnoreCase("VERSION"))
                            {
                                parseSendToCommand("NOTICE " + parser.getNick() + " :" + firstOne + ctcpCommand + " Using Quillfeather's (Java) " + BTGui.VERSION + firstOne);
                            }
                            // Every CTCP is noted in the private tab, and for DCC the type is
                            // added to the name shown.
                            userPanel.updateTextArea(formatNickname("CTCP " + ctcpCommand + " received from " + parser.getNick()));
                        } 
                        else
                        {
                            userPanel.updateTextArea(formatNickname("<" + parser.getNick() + "> ") + trailing);
                        }
                        if (tabbedPane.getSelectedIndex() != indexOfUser)
                        {
                            tabbedPane.setBackgroundAt(indexOfUser, Color.red);
                        }
                    }
                }
            }
	}
        
        // PART parameters look like "#java :bye" or "#java". The channel is cut from the first "#"
        // to just before the ":", because index2-1 drops the separating space. So "#java :bye"
        // gives substring(0, 5) = "#java". Without a ":", index2 is -1 and the rest is taken.
        if (command.equals("PART"))
	{
            String channelName = parser.getParams();
            int index = channelName.indexOf("#");
            int index2 = channelName.indexOf(":");
            System.out.println("index2 is " + index2);
            if (index2 > index)
            {
                channelName = channelName.substring(index, index2-1);
            } else {
                channelName = channelName.substring(index);
            }
            System.out.println("channelName is " + channelName);

            int indexOfChannel = findTab(tabbedPane, channelName);
            System.out.println("indexOfChannel is " + indexOfChannel);
            if (parser.getNick().equals(getNickname()))
            {
                // Our own PART removes the channel's tab. Tab index 0 is never removed by this
                // test.
                if (indexOfChannel > 0)
                    tabbedPane.removeTabAt(indexOfChannel);
            }
            else 
            {
                if (indexOfChannel != -1)
                {
                    Component aComponent = tabbedPane.getComponentAt(indexOfChannel);
                    if (aComponent instanceof ChannelPanel) {
                        // listedNick turns "bob" into the stored form such as "@bob", so the
                        // remove actually matches the entry.
                        String remNick = ((ChannelPanel) aComponent).listedNick(parser.getNick());
                        ((ChannelPanel) aComponent).updateTextArea("<--- " + parser.getNick() + " left the channel.");
                        ((ChannelPanel) aComponent).updateUserArea(remNick, "remove");
                    }
                }
            }
        } 
	else if (command.equals("QUIT"))
	{
	    // QUIT names no channel, so every channel tab that lists the nick drops it and shows the
	    // reason.
	    for (int i = 0; i < tabbedPane.getTabCount(); i++)       
            {
                Component aComponent = tabbedPane.getComponentAt(i);
                if (aComponent instanceof ChannelPanel) {
                    String quitNick = ((ChannelPanel) aComponent).listedNick(parser.getNick());
                    if (((ChannelPanel) aComponent).usernameList.contains(quitNick))
                    {
                        ((ChannelPanel) aComponent).updateUserArea(quitNick, "remove");
                        ((ChannelPanel) aComponent).updateTextArea("<--- QUIT: " + parser.getNick() + " (" + parser.getTrailing() + ")");		
                    }
                }       
            }
	}
	else if (command.equals("NICK"))
	{
	    // A private tab for the old nick gets the new title, and its target is updated through
	    // setName, so later messages from the new nick find it. Our own nickname follows if we are
	    // the one who changed.
	    int index = findTab(tabbedPane, parser.getNick());
            if (index != -1 && tabbedPane.getComponentAt(index) instanceof UserPanel)
            {
		tabbedPane.setTitleAt(index, parser.getTrailing());
		((UserPanel) tabbedPane.getComponentAt(index)).setName(parser.getTrailing());
            }
	    
	    if (parser.getNick().equalsIgnoreCase(this.getNickname()))
	    {
		this.setNickname(parser.getTrailing());
	    }
            String oldNickname = parser.getNick();
            String newNickname = parser.getTrailing();
            changeNickname(oldNickname, newNickname);
	} 
	else if (command.equals("KICK"))
	{
	    // The middle parameter is "#channel nick", split at its first space. A kick of any other
	    // user updates the list. A kick of us closes the tab and reports it in Info.
	    String temp = parser.getMiddle();
	    String kickedChannel = temp.substring(0, temp.indexOf(" "));
	    String kickedNick = temp.substring(temp.indexOf(" ")+1, temp.length());
	    int indexOfChannel = findTab(tabbedPane, kickedChannel);
	    ChannelPanel channel = (ChannelPanel) tabbedPane.getComponentAt(indexOfChannel);
	    if (!kickedNick.equals(this.getNickname()))
	    {
		channel.updateTextArea("<- KICK: " + kickedNick + " by " + parser.getNick() + " (" + parser.getTrailing() + ")");
		channel.updateUserArea(channel.listedNick(kickedNick), "remove");
	    } 
	    else
	    {
		tabbedPane.removeTabAt(indexOfChannel);
		tabInitUpdate("You have been kicked from " + kickedChannel + " by " + parser.getNick() + " because " + parser.getTrailing());
	    }	
	}
	//Connection numerics
	else if (command.equals("001") || command.equals("002") || command.equals("003") || command.equals("004"))
	{
	    tabInitUpdate(parser.getTrailing());
	}
	else if (command.equals("005"))
	{
	    // ignored
	}
	else if (command.equals("250") || command.equals("251") || command.equals("253") || command.equals("255") || command.equals("256") || 
	command.equals("257") || command.equals("258") || command.equals("259") || command.equals("265") || command.equals("266"))
	{
	    tabInitUpdate(parser.getTrailing());
	}	
	else if (command.equals("252"))
	{
	    // The count sits after "252 ", the nick and a space, which is 5 characters plus the nick
	    // length, and before the ":" that opens the trailing text. Searching from index 2 skips
	    // the prefix colon. For nick "amy" and ":s 252 amy 5 :operators", the result is "5 " plus
	    // the trailing text. The offset depends on the stored nickname matching the one the server
	    // uses.
	    String numThing = lineFromServer.substring(lineFromServer.indexOf("252")+5+this.nickname.length(), lineFromServer.indexOf(":", 2));
	    tabInitUpdate(numThing + " " + parser.getTrailing());
	}
	else if (command.equals("254"))
	{
	    String numThing = lineFromServer.substring(lineFromServer.indexOf("254")+5+this.nickname.length(), lineFromServer.indexOf(":", 2));
	    tabInitUpdate(numThing + " " + parser.getTrailing());
	}
	//ERROR CANNOT JOIN CHANNEL NUMERIC(S)
	else if (command.equals("471") || command.equals("473") || command.equals("475"))
	{
	    // Runs from the first "#" up to the first ":" after index 2, so the channel keeps a
	    // trailing space.
	    String channel = lineFromServer.substring(lineFromServer.indexOf("#"), lineFromServer.indexOf(":", 2));
	    tabInitUpdate(parser.getTrailing() + " (" + channel + ")");
	    
	}
	else if (command.equals("371") || command.equals("372") || command.equals("374") || command.equals("375") || command.equals("376"))
	{
	    // ignored
	}
	//whois... everything except end of /whois list 318
	else if (command.equals("311"))
	{
	    // The tokens here are 0 our nick, 1 target nick, 2 user, 3 host, 4 mode, 5 the first word
	    // of the real name. The real name is cut from the parameter text one character after the
	    // first place that sixth token appears, so the first character at that spot is dropped.
	    StringTokenizer st = new StringTokenizer(parser.getParams(), " " + "\r\n");
            String whoNick = "";
	    String whoUser = "";
	    String whoHost = "";
	    String whoMode = "";
	    String whoRealName = "";
            int i = 0;
	    while (st.hasMoreTokens()) {
                String aToken = st.nextToken();
                if (i == 1)
                {
                    whoNick = aToken;
                } else if (i == 2)
                {
		    whoUser = aToken;
                } else if (i == 3)
		{
		    whoHost = aToken;
                } else if (i == 4)
		{
		    whoMode = aToken;
                } else if (i == 5)
		{
		    String paramsWhois = parser.getParams();
		    whoRealName = paramsWhois.substring(paramsWhois.indexOf(aToken)+1, paramsWhois.length());
		}
                i++;
            }
            tabInitUpdate("Whois info for " + whoNick);
            tabInitUpdate("  " + whoNick + "!" + whoUser + "@" + whoHost + " " + whoRealName);
	    return;
	}
	else if (command.equals("312"))
	{
	    String whoNick = "";
	    String whoServer = "";
	    String whoServerInfo = "";
	    // WHOIS server reply: token 1 is the nick, token 2 the server, and the info text is cut
	    // from where token 3 first appears plus one character, as for 311.
	    StringTokenizer st = new StringTokenizer(parser.getParams(), " " + "\r\n");
	    int i=0;
	    while (st.hasMoreTokens())
	    {
		String aToken = st.nextToken();
		if (i == 1)
		{
		    whoNick = aToken;
		} else if (i == 2)
		{
		    whoServer = aToken;
		} else if (i == 3)
		{
		    String paramsWhois = parser.getParams();
		    whoServerInfo = paramsWhois.substring(paramsWhois.indexOf(aToken)+1, paramsWhois.length());
		}
		i++;
	    }
	    tabInitUpdate("  Server: " + whoServer + " " + whoServerInfo);
	    return;
	}
	else if (command.equals("313"))
	{
	    tabInitUpdate("  Operator: " + lineFromServer);	
	}
	else if (command.equals("317"))
	{
	    // Token 2 is the idle time in seconds. The trailing text labels it.
	    String seconds = "";
	    String trailing = parser.getTrailing();
	    StringTokenizer st = new StringTokenizer(parser.getParams(), " " + "\r\n");
	    int i=0;
	    while (st.hasMoreTokens()) {
		String aToken = st.nextToken();
		if (i == 2)
		{
		    seconds = aToken;
		    break;
		}
		i++;
	    }
	    tabInitUpdate(" Idle time: " + seconds + " " + trailing);
            return;
	}
	//end of /whois
	else if (command.equals("318"))
	{
	    tabInitUpdate(parser.getTrailing());
	}
	else if (command.equals("319"))
	{
	    tabInitUpdate("  Channels: " + parser.getTrailing());
	}
	else if (command.equals("301"))
	{
            // Away reply: token 1 is the away nick, and the reason is the trailing text.
            StringTokenizer st = new StringTokenizer(parser.getParams(), " " + "\r\n");
            String awayNickname = "";
	    String awayReason = "";
            int i = 0;
            while (st.hasMoreTokens()) {
                String aToken = st.nextToken();
                if (i == 1)
                {
                    awayNickname = aToken;
                    break;
                }
                i++;
            }
            tabInitUpdate(awayNickname + " is away for \"" + parser.getTrailing() + "\"");
	    return;
	}
	else if (command.equals("305"))
	{
	    System.out.println("305: " + lineFromServer);
	    return;
	}
	else if (command.equals("333"))
	{
	    // Token 1 is the channel, token 2 the setter and token 3 Unix seconds. The seconds are
	    // multiplied by 1000 for Date and formatted as a short date with a medium time in the
	    // default locale. A non-numeric time makes Long.parseLong throw out of this method.
	    String topicChannelName = "";
	    String topicSetter = "";
	    String topicTime = "";
	    StringTokenizer st = new StringTokenizer(parser.getParams(), " " + "\r\n");
	    int i = 0;
	    while (st.hasMoreTokens()) {
		String aToken = st.nextToken();
		if (i == 1)
		{
		    topicChannelName = aToken;
		}
		if (i == 2)
		{
		    topicSetter = aToken;
		}
		if (i == 3)
		{
		    topicTime = aToken;
		    DateFormat dateTimeInstance = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
		    topicTime = dateTimeInstance.format(new Date(Long.parseLong(topicTime)*1000));
		}
		i++;
	    }
	    int indexOfChannel = findTab(tabbedPane, topicChannelName);
	    if (indexOfChannel != -1)
	    {
		Component aComponent = tabbedPane.getComponentAt(indexOfChannel);
		if(aComponent instanceof ChannelPanel)
		((ChannelPanel)aComponent).updateTextArea("Topic set by: " + topicSetter + " at " + topicTime);
	    }
	    return;
	}
	else if (command.equals("332"))
	{
	    // Topic on join: token 1 is the channel. The topic goes into that channel's title field,
	    // and addChannelInfoTab opens a web tab if it holds a URL.
	    String topicChannelName = "";
	    String topicTopic = "";
	    StringTokenizer st = new StringTokenizer(parser.getParams(), " " + "\r\n");
	    
	    int i = 0;
	    while (st.hasMoreTokens()) {
		String aToken = st.nextToken();
		if (i == 1)
		{
		    topicChannelName = aToken;
		    break;
		}
		i++;
	    }
	    int indexOfChannel = findTab(tabbedPane, topicChannelName);
	    if (indexOfChannel != -1)
	    {
		Component aComponent = tabbedPane.getComponentAt(indexOfChannel);
		if(aComponent instanceof ChannelPanel)
		((ChannelPanel)aComponent).setTitleArea(parser.getTrailing());
	    }
	    addChannelInfoTab(topicChannelName, parser.getTrailing());
	    return;
	}
        
        else if (command.equals("TOPIC"))
        {
            // The first parameter token is the channel. The new topic replaces the title, is
            // logged with the nick that set it, and is checked for a URL.
            String topicChannelName = "";
            
            StringTokenizer st = new StringTokenizer(parser.getParams(), " " + "\r\n");
            if (st.hasMoreTokens()) {
                topicChannelName = st.nextToken();
            }
            
            int indexOfChannel = findTab(tabbedPane, topicChannelName);
            if (indexOfChannel != -1)
            {
                Component aComponent = tabbedPane.getComponentAt(indexOfChannel);
                if(aComponent instanceof ChannelPanel)
                {
                    ((ChannelPanel) aComponent).setTitleArea(parser.getTrailing());
                    ((ChannelPanel) aComponent).updateTextArea("TOPIC: " + parser.getTrailing() + " (" + parser.getNick() + ")");                    
                }
            }
            addChannelInfoTab(topicChannelName, parser.getTrailing());
        }

	//353 = /names output
        else if (command.equals("353"))
	{
	    // The middle parameter ends in the channel, for example "amy = #java", so the last "#"
	    // marks it. Names are added with any "@" or "+" still attached, which is why listedNick
	    // exists.
	    String channelName = parser.getMiddle();
	    int index = channelName.lastIndexOf("#");
	    channelName = channelName.substring(index);
	    int indexOfChannel = findTab(tabbedPane, channelName);
	    if (indexOfChannel != -1)
	    {
		Component aComponent = tabbedPane.getComponentAt(indexOfChannel);
                if(aComponent instanceof ChannelPanel)
                {
                    String trailing = parser.getTrailing();
                    StringTokenizer st = new StringTokenizer(trailing, " " + "\r\n");
                    int totalTokens = st.countTokens();
                    for (int i = 0; i < totalTokens; i++)
                    {
                        ((ChannelPanel) aComponent).updateUserArea(st.nextToken(), "add");
                    }
		}
	    }
	}
	/*
         * 404 ERR_CANNOTSENDTOCHAN
	"<channel name> :Cannot send to channel"
         */
            
	else if (command.equals("404"))
        {
            tabInitUpdate("ERROR: Cannot send msg to channel! (" + lineFromServer + ")");
        }
	/*
         * 421 ERR_UNKNOWNCOMMAND
	"<command> :Unknown command"
         */
	else if (command.equals("421"))
        {
            // Reports the error only when the raw line has more than 3 characters.
            if (lineFromServer.length() > 3)
                tabInitUpdate("ERROR: Server can't find command! (" + lineFromServer + ")");
        }
	/*
         * 442 ERR_NOTONCHANNEL
	"<channel> :You're not on that channel"
         
       The PART, KICK or TOPIC command was issued on a channel which
       you aren't a part of.
         */
        else if (command.equals("442"))
        {
            tabInitUpdate("ERROR: You're not on that channel! (" + lineFromServer + ")");
        }
	/*
         * 443 ERR_USERONCHANNEL
	"<user> <channel> :is already on channel"
         
       Returned when a client tries to invite a user to a channel they
       are already on.
         */
        else if (command.equals("443"))
        {
            tabInitUpdate("ERROR: User is already on that channel! (" + lineFromServer + ")");
        }
	/*
         * 461 ERR_NEEDMOREPARAMS
	"<command> :Not enough parameters"
         
       Returned by the server by any command which requires more
       parameters than the number of parameters given.
         */
        else if (command.equals("461"))
        {
            tabInitUpdate("ERROR: Need more params for this command! (" + lineFromServer + ")");
        }
	/*
         * 482 ERR_CHANOPRIVSNEEDED
	"<channel> :You're not channel operator"
         
       Any command requiring 'chanop' privileges (such as
       MODE messages) must return this error if the client making the
       attempt is not a chanop on the specified channel.
         */
        else if (command.equals("482"))
        {
            tabInitUpdate("ERROR: You must be channel operator for this! (" + lineFromServer + ")");
        }
        /*
         * 433 ERR_NICKNAMEINUSE
	"<nick> :Nickname is already in use"
         
        Returned when a NICK message is processed that results
       in an attempt to change to a currently existing
       nickname.
         */
        else if (command.equals("433"))
        {
            // The dialog runs on the reader thread. Cancel returns null and leaves the nick
            // unchanged. Otherwise the field and title are set at once, before the server
            // confirms, and NICK is sent.
            tabInitUpdate(nickname + " already in use " + parser.getTrailing());
            
            //ask for new nick:
            String newNickname = JOptionPane.showInputDialog(" Change current nickname: " + this.getNickname() + " to: ", nickname);
            
            if (newNickname!=null)
            {
                this.nickname = newNickname;
                initPane.setTitleArea(newNickname + " connected to: " + host + ":" + port);
                parseSendToCommand("NICK " + newNickname);
            }
        }
	else if (command.equals("MODE"))
	{
            // Parsed from the raw line. The setter is the prefix without its leading ":" and cut
            // at "!". Example: ":op!u@h MODE #java +o bob" gives setter "op". temp starts at the
            // space after "MODE" and keeps that leading space, so the second cut leaves it
            // unchanged as " #java +o bob".
            String temp = lineFromServer.substring(1, lineFromServer.indexOf(" "));
            String nickCommand = temp;
            if (temp.indexOf("!") != -1)
            {
                nickCommand = temp.substring(0, temp.indexOf("!"));
            }

            temp = lineFromServer.substring(lineFromServer.indexOf(" ", lineFromServer.indexOf(" ")+1));
            temp = temp.substring(temp.indexOf(" "));

            String modeReceiver;
            String modeReceived;
            // A ":" marks a user mode, for example " amy :+i", which gives receiver " amy" and
            // mode "+i" and goes to Info. Otherwise the channel runs to the next space, here
            // "#java" with "+o bob", and is shown in that channel's tab.
            if (temp.indexOf(":") != -1)
            {
                modeReceiver = temp.substring(0, temp.indexOf(":")-1);
                modeReceived = temp.substring(temp.indexOf(":")+1);

                //still update the init panel
                tabInitUpdate(nickCommand + " sets MODE: " + modeReceived + " " + modeReceiver);
            } else {
                String channelsMode = temp.substring(1, temp.indexOf(" ", 1));
                modeReceived = temp.substring(temp.indexOf(" ", 1)+1, temp.length());
            
                int indexOfChannel = findTab(tabbedPane, channelsMode);
                if (indexOfChannel != -1)
                {
                    Component aComponent = tabbedPane.getComponentAt(indexOfChannel);
                    if(aComponent instanceof ChannelPanel)
                    {
                        ((ChannelPanel) aComponent).updateTextArea(nickCommand + " sets MODE: " + modeReceived);
                    }
                }
            }
	}
	//366 = end of /NAMES list, nothing to show
	else if (lineFromServer.indexOf(" 366 ") != -1)
	{
	}
    }
    
    //a file name offered over DCC must name a file directly inside the download directory
    private static boolean isPlainFileName(String fileName)
    {
        return fileName != null && fileName.length() > 0
            && !fileName.equals(".") && !fileName.equals("..")
            && fileName.indexOf('/') == -1 && fileName.indexOf('\\') == -1
            && new File(fileName).getName().equals(fileName);
    }
    
    /**
     * If an "Info for: #chan" tab is found after index 0, the new tab is titled "+ Info for:
     * #chan" instead. Nothing opens unless checkURL finds an http URL.
     */
    private void addChannelInfoTab(String topicChannelName, String trail)
    {
	int indexOfTab = findTab(tabbedPane, "Info for: " + topicChannelName);
	if (indexOfTab > 0)
	{
	    checkURL(trail, "+ Info for: " + topicChannelName );
	} else {
	    checkURL(trail, "Info for: " + topicChannelName );
	}
    }    
    
    /**
     * Returns the first tab whose title matches without regard to case, or -1. So "#Java" and
     * "#java" share a tab, and when titles are duplicated the earliest one wins.
     */
    protected int findTab(JTabbedPane tabbedPane, String title)
    {
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            String tabTitle = tabbedPane.getTitleAt(i);
            if (tabTitle.equalsIgnoreCase(title)) {
                //if there was a match, we can stop looking
                return i;
            }
        }
	return -1;
    }

    //update any index tab with a message..
    private int tabUpdate(String tabTitle, String message)
    {
	int indexOfTab = findTab(tabbedPane, tabTitle);
        if (indexOfTab != -1)
        {
            Component aComponent = tabbedPane.getComponentAt(indexOfTab);
            if (aComponent instanceof ChannelPanel) {
                ((ChannelPanel) aComponent).updateTextArea(message);
		if (tabbedPane.getSelectedIndex() != indexOfTab)
		{
		    tabbedPane.setBackgroundAt(indexOfTab, Color.red);
		}
            } else if (aComponent instanceof UserPanel) {
		((UserPanel) aComponent).updateTextArea(message);
		if (tabbedPane.getSelectedIndex() != indexOfTab)
		{
		    tabbedPane.setBackgroundAt(indexOfTab, Color.red);
		}
            } else if (aComponent instanceof InitPanel) {
		((InitPanel) aComponent).updateTextArea(message);
		if (tabbedPane.getSelectedIndex() != indexOfTab)
		{
		    tabbedPane.setBackgroundAt(indexOfTab, Color.red);
		}
            }
        }		 
        return indexOfTab;
    }
    
    //update the init tab with a message..    
    protected int tabInitUpdate(String message)
    {
	// The message always reaches initPane. The red marker needs a tab titled "Info": with none,
	// findTab gives -1 and setBackgroundAt fails unless the selected index is also -1.
	int indexOfTab = findTab(tabbedPane, "Info");
	initPane.updateTextArea(message);
	if (tabbedPane.getSelectedIndex() != indexOfTab)
	{
	    tabbedPane.setBackgroundAt(indexOfTab, Color.red);
	}
        return indexOfTab;
    }
    
    //this function only parses commands sent to server, not itself..
    public void parseSendToCommand(String lineToServer)
    {
        System.out.println("Received this command to parse: ");
        System.out.println("\t> " + lineToServer + " <");
        // Each pattern must match the whole line, so only "", one whitespace character, or
        // whitespace-colon-whitespace is held back. Anything else, two spaces included, is sent.
        // toServer must be non-null, which means connect() has run.
        if (lineToServer.matches("\\s\\:\\s")||lineToServer.matches("\\s")||lineToServer.matches(""))
            System.out.println("Empty command");
        else
        {
            toServer.println(lineToServer);
            toServer.flush();
        }
    }
    
    //Looks for an http URL in the text and opens it in a web tab
    private void checkURL(String parseMe, String channelName)
    {
        System.out.println("parsing for url, received: " + parseMe);
        if (parseMe.indexOf("http://") == -1)
            return; //no url
        String url = parseMe.substring(parseMe.indexOf("http://"));
        int end = url.indexOf(" ");
        if (end == -1)
            end = url.length();
        url = url.substring(0, end);
        try
        {
            visitURL(new URL(url), channelName);
        } catch(MalformedURLException ex) {
            System.out.println(url + " is an invalid URL: " + ex.getMessage());
        }
    }

    /**
     * Each call adds a new tab titled with channelName. Existing tabs of that title are not
     * reused.
     */
    private void visitURL(URL url, String channelName)
    {
        System.out.println("Found a URL of: " + url.toString());
        WebPanel webPanel = new WebPanel(this, url, channelName);
        tabbedPane.add(webPanel, channelName);
    }
    
    /**
     * Menu action that closes the connection through closeAll when toServer is set. Otherwise it
     * reports on Info that there is no connection. The tooltip text is fixed.
     */
    public static class DisconnectAction extends AbstractAction {
        private final IrcComponent irc;

        DisconnectAction(IrcComponent irc,  String name) {
            super(name);
            this.irc = irc;
            putValue(SHORT_DESCRIPTION, " Disconnect ");
        }
        
        /**
         * A null keystroke leaves the action without an accelerator.
         */
        DisconnectAction(IrcComponent irc,  String name, KeyStroke keystroke) {
            this(irc, name);
            if (keystroke != null) {
                    putValue(ACCELERATOR_KEY, keystroke);
            }
        }
        
        public void actionPerformed(ActionEvent e) {
            if (irc.toServer != null)
            {
                
                irc.closeAll();
                
                irc.tabInitUpdate("Disconnected!");
            } else {
                irc.tabInitUpdate("You aren't connected.");
            }
        }
    }
    
    private UserPanel addUser(JTabbedPane tabbedPane, String name)
    {
        //need to check if there is already a user with this name open
        UserPanel userPanel = new UserPanel(this, name);
        tabbedPane.add(userPanel, name);
        return userPanel;
    }
    
    protected ChannelPanel addChannel(JTabbedPane tabbedPane, String name)
    {	 
        if (!name.startsWith("#"))
            name = "#" + name;
        //need to check if there is already a channel with this name open
        ChannelPanel channel = new ChannelPanel(this, name);
        tabbedPane.add(channel, name);
        return channel;
    }
    
    /**
     * Uses JTabbedPane.indexOfTab, which matches titles exactly, unlike the case-blind findTab.
     * Any IndexOutOfBoundsException from the removal is printed, and the pane is revalidated
     * either way to redo the layout.
     */
    public void closeChannel(JTabbedPane tabbedPane, String name)
    {	 
        System.out.println("about to close channel at an index.");
        int index = tabbedPane.indexOfTab(name);
        System.out.println("closing channel index " + index);
        if ((index != -1)&&(index >= 0))
        {
            try {
                tabbedPane.removeTabAt(index);
            } catch(IndexOutOfBoundsException e) {
                System.out.println(e.getMessage());
            }
        }
        tabbedPane.revalidate();
    }
    
    /**
     * Carries the component and an optional accelerator key in the same way as DisconnectAction.
     */
    public static class ConnectionAction extends AbstractAction {
        private final IrcComponent irc;

        ConnectionAction(IrcComponent irc,  String name) {
            super(name);
            this.irc = irc;
        }
        
        ConnectionAction(IrcComponent irc,  String name, KeyStroke keystroke) {
            this(irc, name);
            if (keystroke != null) {
                    putValue(ACCELERATOR_KEY, keystroke);
            }
        }
        
        public void actionPerformed(ActionEvent e) {
        }
    }
    
    /**
     * Listens on the externally supplied Info widgets instead of laying out children of its own.
     * typedString is the send history. index1 is the history size after the last send, and index2
     * is the browse position, where index2 equal to the size means a fresh, empty line.
     */
    public static class InitPanel extends JPanel 
                           implements ActionListener, KeyListener {
        Vector typedString;
        int index1, index2;
        JTextArea textArea;
        JTextField textField;
        JTextField titleArea;
        private final IrcComponent irc;

        public InitPanel(IrcComponent irc, String name, JTextArea textArea, JTextField textField, JTextField titleArea) {
            this.irc = irc;
            typedString = new Vector();
            index1 = 0;
            index2 = 0;
            this.textArea = textArea;
            this.textField = textField;
            this.titleArea = titleArea;
        }

        public void keyTyped(KeyEvent e)
        {
        }
        public void keyPressed(KeyEvent e)
        {
             String currentText;            
             // With history ["a","b"] and index2 at 2: Up shows "b", Up shows "a", Down shows "b",
             // and a further Down moves index2 to 2 and clears the field. Up stops at 0, and Down
             // stops once index2 reaches the size.
             if ((e.getKeyCode() == e.VK_UP)&&(index2 != 0))
             {
                 index2--;
                 currentText = (String) typedString.get(index2);
                 textField.setText(currentText);
             } else if ((e.getKeyCode() == e.VK_DOWN)&&(index2 < typedString.size()))
             {
                 if ((index2+1) < typedString.size())
                 {
                     index2++;
                     currentText = (String) typedString.get(index2);
                     textField.setText(currentText);
                 } else {
                     index2++;
                     textField.setText("");
                 }
             }             
        }
        public void keyReleased(KeyEvent e)
        {
        }

        /**
         * The sent line is appended. If the user had browsed back, the entry at the browse
         * position is removed, so a recalled line moves to the end instead of appearing twice. For
         * example, ["a","b"] with "a" recalled and sent becomes ["a","b","a"] and then ["b","a"].
         * Both indexes then point past the end.
         */
        public void actionPerformed(ActionEvent e) {
            String message = textField.getText();
            typedString.add(message);
            if (index2 != index1)
                typedString.removeElementAt(index2);
            index1 = typedString.size();
            index2 = index1;
            irc.parseSendToCommand(analyzeCommand(message));
            textField.setText("");
        }

        public void setTitleArea(String title)
        {
            titleArea.setText(title);
        }

        public void updateTextArea(String message)
        {
            // When the append leaves the caret where it was, the caret is moved past the new text
            // so the view follows the latest line. For example, caret 10 plus "hi\n" gives 13.
            int oldCaretPosition = textArea.getCaretPosition();
            textArea.append(message + "\n");
            int newCaretPosition = textArea.getCaretPosition();
            if (newCaretPosition == oldCaretPosition)  
                textArea.setCaretPosition(oldCaretPosition+(message + "\n").length());
        }

        //turns a typed "/command" into the line for the server; a "/dcc send" also starts the sender
        public String analyzeCommand(String line)
        {
            // Lines without a leading "/" are returned as they are and sent raw. The command word
            // ends at the first space. "/msg bob hi there" becomes "PRIVMSG bob :hi there", and
            // "/msg bob" with no text falls through to the generic form.
            if (!line.startsWith("/"))
                return line;
            String command = line.substring(1);
            String rest = "";
            if (command.indexOf(" ") != -1)
            {
                rest = command.substring(command.indexOf(" ") + 1);
                command = command.substring(0, command.indexOf(" "));
            }
            if (command.equalsIgnoreCase("msg") && rest.indexOf(" ") != -1)
            {
                return "PRIVMSG " + rest.substring(0, rest.indexOf(" ")) + " :" + rest.substring(rest.indexOf(" ") + 1);
            }
            // "/dcc send bob /tmp/f.txt" takes "bob" as the nick and the rest as the path. The
            // sender is started first so its listening port can go into the offer.
            if (command.equalsIgnoreCase("dcc") && rest.toLowerCase().startsWith("send ") && rest.indexOf(" ", 5) != -1)
            {
                String nick = rest.substring(5, rest.indexOf(" ", 5));
                File file = new File(rest.substring(rest.indexOf(" ", 5) + 1));
                SendDCCFile sender = new SendDCCFile(file);
                sender.start();
                //the address of this end of the server connection, as an unsigned 32-bit number
                long address = 0;
                byte[] bytes = irc.chatSocket.getLocalAddress().getAddress();
                for (int i = 0; i < bytes.length; i++)
                    address = (address << 8) | (bytes[i] & 0xff);
                char firstOne = 0x01;
                return "PRIVMSG " + nick + " :" + firstOne + "DCC SEND " + file.getName() + " " + address + " " + sender.getLocalPort() + " " + file.length() + firstOne;
            }
            // Any other command has its verb uppercased and the rest appended. For example "/join
            // #x" gives "JOIN #x", and "/quit" gives "QUIT" after the trim.
            return (command.toUpperCase() + " " + rest).trim();
        }
    }
    
    /**
     * A single channel tab. name includes the "#" and serves as both the tab title and the PRIVMSG
     * target. usernameList holds the nicks with their "@" or "+" prefixes, kept in a sorted model
     * that the JList shows.
     */
    public static class ChannelPanel extends JPanel 
                           implements ActionListener, KeyListener {
        Vector typedString;
        int index1, index2;
        final String name;
        SortedListModel usernameList;
        JList userList;
        JTextArea textArea;
        JTextField textField;
        JTextField titleArea;
        JButton closeButton;
	private final IrcComponent irc;

        public ChannelPanel(IrcComponent irc, String name) {
	    this.irc = irc;
            typedString = new Vector();
            index1 = 0;
            index2 = 0;            
	    usernameList = new SortedListModel();
	    userList = new JList(usernameList);
            textArea = new JTextArea("");        
            textField = new JTextField();
            titleArea = new JTextField();
            closeButton = new JButton("X");
            this.name = name;
            makePanel();
        }
        
        /**
         * Lays out the chat text on the left and the user list on the right, with the divider at
         * 550 pixels, the input field at the bottom, and the title field with its close button on
         * top.
         */
        private void makePanel()
        {        
            setLayout(new BorderLayout());
            textArea.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            textArea.setFont(BTGui.defaultFont);
            textArea.setEditable(false);
            textField.addActionListener(this);
            textField.addKeyListener(this);
            userList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            JScrollPane sp1 = new JScrollPane(textArea);
            JScrollPane sp2 = new JScrollPane(userList);
            sp1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            sp2.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sp1, sp2);
            splitPane.setOneTouchExpandable(true);
            splitPane.setDividerLocation(550);
            add(splitPane, BorderLayout.CENTER);
            add(textField, BorderLayout.SOUTH);
            add(makeNorth(), BorderLayout.NORTH);

            userList.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                    }
                }
            });
        }
        
        private Box makeNorth()
        {
            Box northBox = Box.createHorizontalBox();
            closeButton.addActionListener(this);
            northBox.add(titleArea);
            northBox.add(closeButton);
            return northBox;
        }
        
        public void keyTyped(KeyEvent e)
        {
        }
        public void keyPressed(KeyEvent e)
        {
             String currentText;            
             if ((e.getKeyCode() == e.VK_UP)&&(index2 != 0))
             {
                 index2--;
                 currentText = (String) typedString.get(index2);
                 textField.setText(currentText);
             } else if ((e.getKeyCode() == e.VK_DOWN)&&(index2 < typedString.size()))
             {
                 if ((index2+1) < typedString.size())
                 {
                     index2++;
                     currentText = (String) typedString.get(index2);
                     textField.setText(currentText);
                 } else {
                     index2++;
                     textField.setText("");
                 }
             }             
        }
        public void keyReleased(KeyEvent e)
        {
        }
        
        /**
         * Input history works as in InitPanel. "/" lines are converted by the Info panel's
         * analyzeCommand, and other text is sent as PRIVMSG to this channel and echoed locally
         * under our nick.
         */
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            
            String message;
            if (source == textField) {
                message = textField.getText();
                typedString.add(message);
                                
                if (index2 != index1)
                    typedString.removeElementAt(index2);
                                
                index1 = typedString.size();
                index2 = index1;
                if (message.startsWith("/"))
                {
                    String toParse = irc.initPane.analyzeCommand(message);
                    System.out.println("Gonna parse: " + toParse);
                    irc.parseSendToCommand(toParse);
                    textField.setText("");
                } else {
                    irc.parseSendToCommand("PRIVMSG " + this.name + " :" + message);
                    updateTextArea(irc.formatNickname("<" + irc.getNickname() + "> ") + textField.getText());
                    resetTextField();
                }               
            }
	    else if (source == closeButton)
            {
                // The tab is removed first and PART is sent afterwards. When the server's PART
                // reply arrives, findTab no longer finds the tab.
                irc.closeChannel(irc.tabbedPane, this.name);
                irc.parseSendToCommand("PART " + this.name);
            }
        }
        
        public void resetTextField()
        {
            textField.setText("");
        }
        
        public void setTitleArea(String title)
        {
	    titleArea.setText("");
            titleArea.setText(title);
        }
        
        public void updateTextArea(String message)
        {
	    int oldCaretPosition = textArea.getCaretPosition();
            textArea.append(message + "\n");
	    int newCaretPosition = textArea.getCaretPosition();
	    if (newCaretPosition == oldCaretPosition)  
		textArea.setCaretPosition(oldCaretPosition+(message + "\n").length());
        }
	
	//the nick as the user list holds it, with the @ or + of an operator or voiced user
	public String listedNick(String nick)
	{
	    if (usernameList.contains(nick))
		return nick;
	    if (usernameList.contains("@" + nick))
		return "@" + nick;
	    if (usernameList.contains("+" + nick))
		return "+" + nick;
	    return nick;
	}
	
	/**
	 * Only the command strings "add" and "remove" have an effect. Any other string leaves the list
	 * as it is.
	 */
	public void updateUserArea(String username, String command)
	{
	    if (command.equals("add"))
	    {
	   	usernameList.add(username);
	    } else if (command.equals("remove")) {
		usernameList.removeElement(username);	
	    }
	}
        
        public String[] getNicks()
        {
            System.out.println("get nicks: " + usernameList.getAll());
            return (String[]) usernameList.getAll();
        }
    }
    
    /**
     * A private conversation tab. name is the other user's nick and the target of every PRIVMSG
     * sent from here.
     */
    public static class UserPanel extends JPanel 
                           implements ActionListener {
        String name;
        final JTextArea textArea;
        final JTextField textField;
        JTextField titleArea;
        JButton closeButton;
	private final IrcComponent irc; 

        public UserPanel(IrcComponent irc, String name) {
            this.irc = irc;
	    textArea = new JTextArea();
            textField = new JTextField();
            titleArea = new JTextField("Title goes over here");
            closeButton = new JButton("X");
            this.name = name;
            makePanel();
        }
	/**
	 * Overrides Component.setName, so only this field changes. The NICK handler calls it to
	 * retarget the tab after a rename.
	 */
	public void setName(String name)
	{
	    this.name = name;
	}
        public void setTitleArea(String title)
        {
	    titleArea.setText("");
            titleArea.setText(title);
        }
        
        private void makePanel()
        {        
            setLayout(new BorderLayout());
            textArea.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            textField.addActionListener(this);
            JScrollPane sp1 = new JScrollPane(textArea);
            sp1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            add(sp1, BorderLayout.CENTER);
            add(textField, BorderLayout.SOUTH);
            add(makeNorth(), BorderLayout.NORTH);
        }
        
        private Box makeNorth()
        {
            Box northBox = Box.createHorizontalBox();
            closeButton.addActionListener(this);
            northBox.add(titleArea);
            northBox.add(closeButton);
            return northBox;
        }

        /**
         * No history is kept here. The field is cleared after both "/" commands and plain
         * messages. Close removes the tab by its current name, which the NICK handler keeps equal
         * to the title.
         */
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            
            String message;
            if (source == textField) {
                message = textField.getText();
                if (message.startsWith("/"))
                {
                    String toParse = irc.initPane.analyzeCommand(message);
                    System.out.println("Gonna parse: " + toParse);
                    irc.parseSendToCommand(toParse);
                }
                else
                {
                    irc.parseSendToCommand("PRIVMSG " + this.name + " :" + message);
                    updateTextArea(irc.formatNickname("<" + irc.getNickname() + "> ") + textField.getText());
                }
                textField.setText("");
            }
            
            if (source == closeButton) {
                irc.closeChannel(irc.tabbedPane, this.name);
            }
        }
        
        public void updateTextArea(String message)
        {
	    int oldCaretPosition = textArea.getCaretPosition();
            textArea.append(message + "\n");
	    int newCaretPosition = textArea.getCaretPosition();
	    if (newCaretPosition == oldCaretPosition)  
		textArea.setCaretPosition(oldCaretPosition+(message + "\n").length());
        }
    }
    
    /**
     * Shows a web page in a tab. Links are followed inside the same pane through LinkFollower,
     * while url keeps the first page so the Home button can reload it.
     */
    public static class WebPanel extends JPanel 
                           implements ActionListener {
        String name;
        java.net.URL url;
        JButton closeButton, refreshButton;
	JEditorPane webPane;
	private final IrcComponent irc;

        public WebPanel(IrcComponent irc, java.net.URL urlPassed, String channelName) {
            this.irc = irc;
	    closeButton = new JButton(" [ X ] ");
            refreshButton = new JButton("[ Home ]");
            this.name = channelName;
            this.url = urlPassed;
            makePanel();
        }

        private void makePanel()
        {   
            setLayout(new BorderLayout());
            webPane = new JEditorPane();
            // LinkFollower is an inner class, so it needs the enclosing IrcComponent instance to
            // be created.
            webPane.addHyperlinkListener(irc.new LinkFollower(webPane));
            webPane.setMargin(new Insets(1, 1, 1, 1));
            webPane.setEditable(false);
            
            // A page that cannot load is only printed, and the tab stays open and empty.
            try {
		webPane.setPage(url);
            } catch(Exception ex) {
		System.out.println("Couldn't find URL: " + url.toString() + " : " + ex.getMessage());
            }
            JScrollPane sp1 = new JScrollPane(webPane);
            sp1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            add(sp1, BorderLayout.CENTER);
            add(makeNorth(), BorderLayout.NORTH);
        }
        
        private JPanel makeNorth()
        {
            JPanel northBox = new JPanel();
	    northBox.setLayout(new BorderLayout());
            closeButton.addActionListener(this);
            refreshButton.addActionListener(this);
            northBox.add(closeButton, BorderLayout.EAST);
	    // The centered label shows the same text as the tab title, which the close button also
	    // uses to find the tab.
	    JLabel pageName = new JLabel(name,SwingConstants.CENTER);
	    northBox.add(pageName, BorderLayout.CENTER);
	    northBox.add(refreshButton, BorderLayout.WEST);
            return northBox;
        }

        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source == closeButton) {
                irc.closeChannel(irc.tabbedPane, this.name);
	    }
	    if (source == refreshButton) {
                System.out.println("Reloading page");
		try {
                    webPane.setPage(url);
		    webPane.repaint();
		} catch(Exception ex) {
                    System.out.println("Couldn't find URL: " + url.toString() + " : " + ex.getMessage());
		}
	    }
        }
    }
    
    /**
     * Loads a clicked link into the same pane. Only ACTIVATED events count, so hovering does
     * nothing, and load failures are printed.
     */
    class LinkFollower implements HyperlinkListener
    {
	private JEditorPane pane;

	public LinkFollower(JEditorPane pane)
	{
            this.pane = pane;
	}

	public void hyperlinkUpdate(HyperlinkEvent evt)
	{
            if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
            {
		try
		{	
                    pane.setPage(evt.getURL());
                } catch (Exception ex) {
                    System.out.println("Unable to locate link: " + ex.getMessage());
		}
            }
	}
    }
 }
