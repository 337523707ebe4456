/*
 * Builds and runs the Swing window of an IRC chat client that shares torrent files, with tabs for
 * chat, search, transfers, shared torrents, preferences and console messages. main loads the ini
 * settings and creates the transfers model, builds every tab, shows the frame, sends System.out
 * into the Messages tab, and then may connect to a default server. The tabs share state through
 * static fields: the IRC component theApp, the shared-torrent model std and its table, the
 * transfers model btData and the ini loader. The order of steps matters: the preferences tab reads
 * the ini loader and may add torrents to std, and the output redirect needs the messages area
 * built by its tab.
 */
package none.azrael.effusion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BTGui {

	// Main application window ///////////////////////////////////////
	private static JFrame frame;

	/**
	 * Built by createChatPane and used by defaultJoins, onServerJoin, the window closer and most
	 * button handlers; it stays null if the IrcComponent constructor throws.
	 */
	private static IrcComponent theApp;

	/**
	 * One switch for both the first connection in main and the automatic channel join in
	 * onServerJoin.
	 */
	private static boolean doDefaultJoins = true;
	/**
	 * Read from the system property "defaultServer" when it is set (for example
	 * -DdefaultServer=host on the command line); otherwise the literal fallback is used.
	 */
	private static String defaultServer = System.getProperty("defaultServer", "irc.freenode.net");
	/**
	 * Stored without the leading '#', which onServerJoin adds when it builds the join command.
	 */
	private static String defaultChannel = "Effusion";

	/**
	 * Used as the frame title and as the first line of the About dialog.
	 */
	protected static String VERSION = ("Effusion - BitTorrent Graphical Sharer (0.3.3)");
	/**
	 * The bottom-tabbed chat pane whose first tab is "Info"; it is handed to IrcComponent and read
	 * by setSelectedTab, so it is assigned before any change event can fire.
	 */
	private static JTabbedPane tabbedPane;

	/**
	 * The table over std. Its selected row number is passed straight to std as a model row, which
	 * works because no row sorter is installed, so view rows equal model rows.
	 */
	private static JTable sharedList;

	/**
	 * Created by createMessagesPane; redirectSystemOut later makes it the target of System.out.
	 */
	private static JTextArea messages;

	/**
	 * Column 0 holds the file name and column 1 the full path (see addShared); the send and launch
	 * handlers read column 1.
	 */
	private static SharedTorrentData std;

	// Global Data used between Frame Pane ///////////////////////////////////
	protected static BitTorrentData btData;

	// Ini loader ////////////////////////////////////////////////////////
	protected static IniLoader iniLoader;

	// Style Settings //////////////////////////////////////////////////////
	protected static Color mainColor = new Color(175, 191, 207);

	/**
	 * Applied only to the messages area.
	 */
	protected static Font defaultFont = new Font("SansSerif", Font.PLAIN, 14);

	// Where we last opened or saved 
	private static File currentDirectory = null;

	////////////////////////////////////////////////////////////////////////

	public static void main(String args[]) throws Exception {

		// Created first because createPrefsPane reads nicks, servers, options and folders from it.
		// btData must also exist before createmainpane, since the transfers tab wraps it in a
		// JTable.
		iniLoader = new IniLoader();
		// Vital Frame settings
		frame = new JFrame(VERSION);
		frame.setBackground(mainColor);
		Container contentpane = frame.getContentPane();
		contentpane.setBackground(mainColor);
		// A 1x1 grid lets the single tabbed pane fill the whole window.
		contentpane.setLayout(new GridLayout(1, 1));

		// Filler for transfers tab and transfers (speed or int data)
		btData = new BitTorrentData();

		// Add the tabbed panes
		contentpane.add(createmainpane());

		// Change close operation (for my WindowCloser class)
		// to handle closing of threads when the GUI is closed
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// The default close action is set to do nothing, so closing happens only through
		// WindowCloser: it shuts down the IRC component and then exits the JVM.
		frame.addWindowListener(new WindowCloser());

		frame.pack();
		// A fixed size set after pack overrides the packed size.
		frame.setSize(700,510);
		
		frame.setVisible(true);

		// Must run after createmainpane, because messages only exists once its tab is built.
		// Anything printed before this call, such as the indexing lines from the preferences tab,
		// goes to the original console.
		redirectSystemOut();

		// Connect to the default server if enabled ///
		if (doDefaultJoins) {
			defaultJoins();
		}

	}

	/**
	 * Needs theApp from createChatPane. It sets the nickname to the first ini nick, writes the
	 * host field directly, shows the target on the Info tab and starts connecting and registering.
	 */
	private static void defaultJoins() {

		theApp.setNickname(iniLoader.getNicks()[0]);
		theApp.host = defaultServer;
		theApp.tabInitUpdate(" Connecting to: " + defaultServer);
		theApp.connectStartRegister();

	}

	/**
	 * Joins the default channel once connected to the server (must edit code
	 * to change channel)
	 */
	protected static void onServerJoin() {

		// Turns the text "/join #Effusion" into a command with the Info pane's analyzeCommand and
		// sends it through parseSendToCommand. Any exception is only printed, which after the
		// redirect appears in the Messages tab.
		if (doDefaultJoins) {

			try {

				theApp.parseSendToCommand(theApp.initPane
						.analyzeCommand("/join #" + defaultChannel));

			} catch (Exception ex1) {
				System.out.println("Error connecting to default channel");
			}
		}
	}

	/**
	 * Tab order is also build order. Chat comes first so theApp exists, and Torrents Shared comes
	 * before Preferences because the preferences auto-index calls addShared, which needs std.
	 */
	private static JTabbedPane createmainpane() {

		JTabbedPane mainpane = new JTabbedPane();

		mainpane.setBackground(mainColor);

		mainpane.addTab("Chat", null, createChatPane(), "Chat Pane");

		mainpane.addTab("Search", null, createSearchPane(), "Search Pane");

		mainpane.addTab("Transfers in Progress", null, createTransfersPane(),
				"Transfers in Progress Pane");

		mainpane.addTab("Torrents Shared", null, createSharedPane(),
				"Torrents Shared Pane");

		mainpane.addTab("Preferences", null, createPrefsPane(),
				"Client Preferences");

		mainpane.addTab("Messages", null, createMessagesPane(),
				"Client Messages Pane");

		return mainpane;
	}

	/**
	 * BorderLayout with the transfers table in the center and an options strip at the south: Pause
	 * and Close at the west, the upload-cap slider in the center, the termination spinner at the
	 * east.
	 */
	private static JPanel createTransfersPane() {

		// Primary container that is returned
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBackground(mainColor);

		// Creating the table
		JTable transfers = new JTable(btData);
		transfers.setBackground(mainColor);
		JScrollPane tableScroll = new JScrollPane(transfers);
		tableScroll.setBackground(mainColor);

		panel.add(tableScroll, BorderLayout.CENTER);



		// Pause/close buttons in their own panel
		JPanel buttons = new JPanel();
		buttons.setBackground(mainColor);
		buttons.setLayout(new BorderLayout());
		JButton pauseButton = new JButton("Pause");
		pauseButton.setBackground(mainColor);
		JButton closeButton = new JButton("Close");
		closeButton.setBackground(mainColor);

		
		buttons.add(pauseButton, BorderLayout.WEST);
		buttons.add(closeButton, BorderLayout.EAST);

		// The cap upload to bottom panel
		JPanel capSpeed = new JPanel();
		capSpeed.setBackground(mainColor);
		capSpeed.setLayout(new BorderLayout());
		capSpeed.add(new JLabel("Cap upload speed"), BorderLayout.NORTH);
		JSlider slider = new JSlider();
		slider.setBackground(mainColor);
		capSpeed.add(slider, BorderLayout.CENTER);

		// The timed termination of Effusion
		JPanel timer = new JPanel();
		timer.setBackground(mainColor);
		timer.setLayout(new BorderLayout());
		timer.add(new JLabel("Terminate "), BorderLayout.WEST);
		JSpinner spin = new JSpinner();
		spin.setBackground(mainColor);
		timer.add(spin, BorderLayout.CENTER);
		timer.add(new JLabel(" minutes after completion."), BorderLayout.EAST);

		// Adding the pause/close buttons and cap/time to the bottom
		JPanel options = new JPanel();
		options.setBackground(mainColor);
		options.setLayout(new BorderLayout());
		options.add(capSpeed, BorderLayout.CENTER);
		options.add(timer, BorderLayout.EAST);
		options.add(buttons, BorderLayout.WEST);

		panel.add(options, BorderLayout.SOUTH);

		return panel;
	}

	/**
	 * Builds the Info panel: a title field at the top, a wrapping read area that always shows its
	 * scrollbar, and an input field at the bottom. It is the first tab of a bottom-tabbed pane,
	 * and the same widgets go to the IrcComponent constructor. If that constructor throws, the
	 * pane is still returned and theApp stays null.
	 */
	private static JTabbedPane createChatPane() {

		/*
		 * Creates the info tab and then proceeds to fill inteh panels.(title,
		 * chatRef, and input field
		 */
		JTextField titleArea = new JTextField("Not connected yet");

		JTextArea textArea = new JTextArea();
		textArea.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		textArea.setBackground(mainColor);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		JScrollPane sp1 = new JScrollPane(textArea);
		sp1.setBackground(mainColor);
		sp1
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		JTextField textField = new JTextField();

		JPanel ip = new JPanel();
		ip.setBackground(mainColor);
		ip.setLayout(new BorderLayout());

		ip.add(titleArea, BorderLayout.NORTH);
		ip.add(sp1, BorderLayout.CENTER);
		ip.add(textField, BorderLayout.SOUTH);

		// Stored in the static field before tabs are added, so the change listener's call to
		// setSelectedTab has a pane to read.
		tabbedPane = createTabbedPane();
		tabbedPane.setBackground(mainColor);
		tabbedPane.add(ip, "Info");

		// Create an IrcComponent and add it to the GUI
		try {
			theApp = new IrcComponent(ip, textArea, textField, titleArea,
					tabbedPane);
			theApp.setBackground(mainColor);

		} catch (Exception e) {
			System.out.println("Unable to connect to irc: " + e.getMessage());
		}

		return tabbedPane;
	}

	/**
	 * Three GridLayout(5,1) columns keep the labels, inputs and buttons on matching rows. The
	 * ButtonGroup makes the media-type buttons exclusive, though none starts selected. The results
	 * table is a fixed grid of 10 rows by 4 columns.
	 */
	private static JPanel createSearchPane() {

		/*
		 * Create first portion of the search pane: subject, where
		 * to search, and options.
		 */
		JPanel panel = new JPanel();
		panel.setBackground(mainColor);
		panel.setLayout(new BorderLayout());
		JPanel top = new JPanel();
		top.setBackground(mainColor);
		top.setLayout(new BorderLayout());

		JPanel left = new JPanel();
		left.setBackground(mainColor);
		left.setLayout(new GridLayout(5, 1, 4, 4));
		JPanel middle = new JPanel();
		middle.setBackground(mainColor);
		middle.setLayout(new GridLayout(5, 1, 4, 4));
		JPanel right = new JPanel();
		right.setBackground(mainColor);
		right.setLayout(new GridLayout(5, 1, 4, 4));

		left.add(new JLabel("Enter Search Term Below"));
		left.add(new JTextField(""));
		left.add(new JLabel("Choose which channel to search"));
		JComboBox comboChannel = new JComboBox();
		comboChannel.setBackground(mainColor);

		left.add(comboChannel);
		left.add(new JLabel("------")); // Filler You Can Replace

		JRadioButton all = new JRadioButton("All types");
		all.setBackground(mainColor);
		JRadioButton video = new JRadioButton("Video");
		video.setBackground(mainColor);
		JRadioButton audio = new JRadioButton("Audio");
		audio.setBackground(mainColor);
		JRadioButton software = new JRadioButton("Software");
		software.setBackground(mainColor);
		JRadioButton documents = new JRadioButton("Documents");
		documents.setBackground(mainColor);
		ButtonGroup group = new ButtonGroup();
		group.add(all);
		group.add(video);
		group.add(audio);
		group.add(software);
		group.add(documents);
		middle.add(all);
		middle.add(video);
		middle.add(audio);
		middle.add(software);
		middle.add(documents);

		right.add(new JLabel("Choose a search label to apply to search?"));
		right.add(new JTextField(""));
		right.add(new JLabel("Hit button below to search"));
		JButton searchButton = new JButton("Search");
		searchButton.setBackground(mainColor);
		right.add(searchButton);
		right.add(new JLabel("------")); // Filler you can replace

		top.add(left, BorderLayout.WEST);
		top.add(middle, BorderLayout.CENTER);
		top.add(right, BorderLayout.EAST);

		panel.add(top, BorderLayout.NORTH);

		// Placeholder table for the search results
		JTable table = new JTable(10, 4);

		panel.add(table, BorderLayout.CENTER);
		panel.setBorder(makeBorder(""));

		return panel;
	}

	private static void sendFile(String nick, String file)
	{
		theApp.parseSendToCommand(theApp.initPane
				.analyzeCommand("/dcc send " + nick + " " + file));
	}

	/**
	 * Four action buttons in a 1x4 grid under a table of shared torrents. std and sharedList are
	 * created at the end of this method, and the handlers only read them when clicked, by which
	 * time both exist.
	 */
	private static JPanel createSharedPane() {

		JPanel panel = new JPanel();
		panel.setBackground(mainColor);
		panel.setLayout(new BorderLayout());
		JPanel sendPanel = new JPanel();
		sendPanel.setBackground(mainColor);
		sendPanel.setLayout(new GridLayout(1, 4));

		JButton sendFile = new JButton("Send a file");
		sendFile.setBackground(mainColor);
		sendFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Picks what user
				if (sharedList.getSelectedRow() >= 0) {

					// Column 1 is the full path that addShared stored.
					String filename = (String) std.getValueAt(sharedList
							.getSelectedRow(), 1);

					// The dialog lists the nicks known to theApp and returns the chosen one, or
					// null if the user cancels.
					Object[] nickChoices = theApp.getNicks().toArray();
					String nick = (String) JOptionPane.showInputDialog(frame,
							"Choose the nick of the\nuser to send the file to: ",
							"Select User", JOptionPane.QUESTION_MESSAGE, null,
							nickChoices, null);

					// Cancel (null) and an empty choice both give the warning instead of a send.
					if ((nick == null) || (nick.length() <= 0)) {
						JOptionPane.showMessageDialog(frame,
								"You must select a nick to send the file to");
					} else {
						sendFile(nick, filename);
					}

				} else {
					JOptionPane.showMessageDialog(frame,
							"You must first select a file from the list");
				}
			}
		});

		JButton addFile = new JButton("Add Files/Folder");
		addFile.setBackground(mainColor);
		addFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				File[] files;

				// A new chooser each click; it reopens where the last dialog ended.
				JFileChooser filepicker = new JFileChooser();
				if (currentDirectory != null) {
					filepicker.setCurrentDirectory(currentDirectory);
				}

				filepicker.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				filepicker.setMultiSelectionEnabled(true);

				filepicker.setDialogTitle("Select Folder or File(s) to Add");
				int returnVal = filepicker.showOpenDialog(frame);
				filepicker.setVisible(true);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					
					// When the chooser's selected file is a directory, that directory's direct
					// children replace the selection. listFiles does not recurse, so torrents in
					// subfolders are not added.
					if (filepicker.getSelectedFile().isDirectory())
					{
						files = filepicker.getSelectedFile().listFiles();
					}
					else
					{
						files = filepicker.getSelectedFiles();
					}
					
					
					
					// Each name is checked on its own. For example, choosing a.torrent and b.txt
					// adds a.torrent and shows one dialog and one printed line for b.txt.
					for (int i = 0; i < files.length; i++) {
						if (isTorrent(files[i].getName())) {
							addShared(files[i]);
						}else
						{
							JOptionPane
							.showMessageDialog(frame,
									files[i].getName() + " is not a valid torrent file");
							System.out.println(files[i].getName()
									+ " is not a valid torrent file");
						}
					}

				}
				// Saved whether or not the dialog was approved.
				currentDirectory = filepicker.getCurrentDirectory();

			}
		});

		JButton launchFile = new JButton("Launch");
		launchFile.setBackground(Color.GREEN);
		launchFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Adds a row to the transfers model, then runs the download on its own thread with
				// the selected torrent's path and the ini download folder, so the event thread is
				// not blocked.
				if (sharedList.getSelectedRow() >= 0) {
					String[] tblNtry = { "Temp", "Data", "This", "Code",
							"Needs", "Fixing" };
					btData.addEntry(tblNtry);
					new Thread(new BitTorrentThread(
							(String) std.getValueAt(sharedList.getSelectedRow(), 1),
							iniLoader.getDownloadDir(), tblNtry)).start();

				} else {
					JOptionPane.showMessageDialog(frame,
							"You must first select a file from the list");
				}
			}
		});

		JButton removeFile = new JButton("Remove");
		removeFile.setBackground(Color.RED);
		removeFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				if (sharedList.getSelectedRow() >= 0) {
					// Removes the model row, fires a structure change so the table rebuilds, and
					// clears the selection so the removed row number is not used again.
					std.remEntry(sharedList.getSelectedRow());
					std.fireTableStructureChanged();
					sharedList.clearSelection();
					sharedList.repaint();

				} else {
					JOptionPane.showMessageDialog(frame,
							"You must first select a file from the list");
				}
			}
		});

		sendPanel.add(sendFile);
		sendPanel.add(addFile);
		sendPanel.add(launchFile);
		sendPanel.add(removeFile);

		panel.add(sendPanel, BorderLayout.SOUTH);

		std = new SharedTorrentData();
		sharedList = new JTable(std);
		JScrollPane shared = new JScrollPane(sharedList);
		shared.setBackground(mainColor);
		panel.add(shared, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Lays out user options (nickname, download and shared folders, checkboxes) beside a server
	 * list, with Connect and Apply Settings underneath. All values are loaded from iniLoader, and
	 * the handlers write them back.
	 */
	private static JScrollPane createPrefsPane() {

		JPanel panel = new JPanel();
		panel.setBackground(mainColor);
		Box userOptions = Box.createVerticalBox(); // contains everything for the
												   // nick'n'dir option and box

		JPanel nickPanel = new JPanel();
		nickPanel.setBorder(makeBorder(" Nickname "));
		nickPanel.setBackground(mainColor);
		JTextField nickJTextField = new JTextField(15); // 15 is the size of the
														// displayed text
		nickPanel.add(nickJTextField);

		JButton setNick = new JButton("Apply ");
		setNick.setBackground(mainColor);
		setNick.setBorder(makeButtonBorder());
		setNick.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				theApp.setNickname(nickJTextField.getText());
			}
		});

		nickPanel.add(setNick);
		userOptions.add(nickPanel);

		JPanel downPanel = new JPanel();
		downPanel.setBorder(makeBorder(" Downloads Folder "));
		downPanel.setBackground(mainColor);
		JTextField downJTextField = new JTextField(15); // 15 is the size of the
														// displayed text
		downJTextField.setEditable(false); // Must use browse to change

		downPanel.add(downJTextField);
		JButton browse2 = new JButton("Browse");
		browse2.setBackground(mainColor);
		browse2.setBorder(makeButtonBorder());
		// Type 1 makes the chooser accept only directories; the result is written into the
		// read-only field.
		browse2.addActionListener(new SetLocation(downJTextField, 1));

		downPanel.add(browse2);
		userOptions.add(downPanel);

		JPanel sharePanel = new JPanel();
		sharePanel.setBorder(makeBorder(" Shared Folder "));
		sharePanel.setBackground(mainColor);
		JTextField shareJTextField = new JTextField(15); // 15 is the size of the
														 // displayed text
		shareJTextField.setEditable(false); // Must use browse to change
		sharePanel.add(shareJTextField);
		JButton browse3 = new JButton("Browse");
		browse3.setBackground(mainColor);
		browse3.setBorder(makeButtonBorder());
		browse3.addActionListener(new SetLocation(shareJTextField, 1));

		// This array is captured by the Connect and Apply handlers, which change element 0 in
		// place and save the whole array with setNicks.
		String[] nicknames = iniLoader.getNicks();
		String[] servers = iniLoader.getServers();
		iniLoader.getChannels();
		String options = iniLoader.getOptions();

		// Option flags used here:
		// 0 = auto-reconnect
		// 1 = index the shared folder on startup
		// 7 = DCC auto-accept

		nickJTextField.setText(nicknames[0]);
		downJTextField.setText(iniLoader.getDownloadDir());
		shareJTextField.setText(iniLoader.getSharedDir());

		sharePanel.add(browse3);
		userOptions.add(sharePanel);

		JPanel checkBoxes = new JPanel();
		checkBoxes.setBorder(makeBorder(" More Options "));
		checkBoxes.setBackground(mainColor);
		JCheckBox dccAutoAccept = new JCheckBox("DCC Auto-Accept");
		dccAutoAccept.setBackground(mainColor);
		// The options string is read one character per flag, at positions 0, 1 and 7, where '1'
		// means on, so it must be at least 8 characters long.
		if (options.charAt(7) == '1') {
			dccAutoAccept.setSelected(true);
		}

		JCheckBox shareAutoIndex = new JCheckBox("Auto Index Shared");
		shareAutoIndex.setBackground(mainColor);
		// Runs while the pane is being built: each top-level .torrent file in the shared folder
		// goes into std. This works only because createmainpane built the shared tab earlier. Its
		// printed lines reach the original console, because the redirect has not happened yet.
		if (options.charAt(1) == '1') {
			System.out.println("Indexing shared folder");
			shareAutoIndex.setSelected(true);
			File indexMe = new File(iniLoader.getSharedDir());

			if (indexMe.isDirectory()) {
				File[] files = indexMe.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (isTorrent(files[i].getName())) {
						addShared(files[i]);
					}else
					{
						System.out.println(files[i].getName()
								+ " is not a valid torrent file");
					}
				}
			}

		}

		checkBoxes.add(dccAutoAccept);
		checkBoxes.add(shareAutoIndex);

		userOptions.add(checkBoxes);

		// Server settings

		JCheckBox autoReconnectCB = new JCheckBox("Auto-reconnect?");
		autoReconnectCB.setBackground(mainColor);
		if (options.charAt(0) == '1') {
			autoReconnectCB.setSelected(true);
		}
		Box serverInfo = Box.createVerticalBox();
		serverInfo.setBorder(makeBorder(" Server Settings ")); // vars +
															   // prep
		DefaultListModel serverListModel = new DefaultListModel();

		// The server list ends at the first empty entry
		int i = 0;
		// Needs an empty entry to appear within the array; every entry before it is listed.
		while (!servers[i].equals("")) {
			serverListModel.addElement(servers[i]);
			i++;
		}
		JList serverList = new JList(serverListModel);

		JScrollPane scrollPane = new JScrollPane(serverList); // scrollPane
															  // around the list
		scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());

		JButton addButton = new JButton("Add");
		JButton editButton = new JButton("Edit");
		JButton removeButton = new JButton("Remove");

		// Add a border
		addButton.setBorder(makeButtonBorder());
		editButton.setBorder(makeButtonBorder());
		removeButton.setBorder(makeButtonBorder());

		addButton.setBackground(mainColor);
		editButton.setBackground(mainColor);
		removeButton.setBackground(mainColor);

		Box sbox2 = Box.createHorizontalBox();

		sbox2.add(addButton);

		sbox2.add(new JLabel("   "));
		sbox2.add(editButton);

		sbox2.add(new JLabel("   "));
		sbox2.add(removeButton);

		sbox2.add(new JLabel("   "));
		sbox2.add(autoReconnectCB);

		serverInfo.add(scrollPane);
		serverInfo.add(sbox2);

		Box buttonPanel = Box.createHorizontalBox();
		buttonPanel.setBorder(makeBorder(""));

		JButton connectButton = new JButton("Connect");
		JButton okButton = new JButton("Apply Settings");

		connectButton.setBorder(makeButtonBorder());
		okButton.setBorder(makeButtonBorder());

		connectButton.setBackground(mainColor);
		okButton.setBackground(mainColor);

		buttonPanel.add(connectButton);
		buttonPanel.add(new JLabel("   "));
		buttonPanel.add(okButton);

		// Saves the same settings as Apply, then reconnects only if a server is selected. The host
		// is set to it, any open connection (toServer not null) is closed first, and registration
		// starts again. With no selection it only saves.
		connectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				if (!nickJTextField.getText().equals("")) {
					// An empty field keeps the previous nickname and applies it again.
					nicknames[0] = nickJTextField.getText(); // Updates
															 // the stored
															 // nickname
					theApp.setNickname(nickJTextField.getText());
				} else {
					theApp.setNickname(nicknames[0]);
				}

				iniLoader.setDownloadDir(downJTextField.getText());
				iniLoader.setSharedDir(shareJTextField.getText());

				// Reconnect on disconnect

				if (autoReconnectCB.isSelected()) {
					// The numbers look like a start and end position: "1", 0, 1 sets flag 0
					// (auto-reconnect), just as 7, 8 sets flag 7 and 1, 2 sets flag 1, matching
					// the positions read when the pane was built.
					iniLoader.setOptions("1", 0, 1);
				} else {
					iniLoader.setOptions("0", 0, 1);
				}

				// DCC Autoaccept

				if (dccAutoAccept.isSelected()) {
					iniLoader.setOptions("1", 7, 8);
				} else {
					iniLoader.setOptions("0", 7, 8);
				}

				// Scan shared dir on startup
				if (shareAutoIndex.isSelected()) {
					iniLoader.setOptions("1", 1, 2);
				} else {
					iniLoader.setOptions("0", 1, 2);
				}
				iniLoader.setNicks(nicknames);
				// Saves the list as it now stands, including servers added, edited or removed in
				// this session.
				iniLoader.setServers(serverListModel.toArray());

				if (serverList.getSelectedValue() != null) {
					theApp.host = (String) serverList.getSelectedValue();
					theApp.tabInitUpdate(" Connecting to: "
							+ serverList.getSelectedValue());
					if (theApp.toServer != null) {
						theApp.closeAll();
						theApp.tabInitUpdate("Disconnected!");
					}
					theApp.connectStartRegister();
				}
			}
		});

		// Same saving steps as Connect, with no connection.
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				if (!nickJTextField.getText().equals("")) {
					nicknames[0] = nickJTextField.getText(); // Updates
															 // the stored
															 // nickname
					theApp.setNickname(nickJTextField.getText());

				} else {
					theApp.setNickname(nicknames[0]);
				}

				iniLoader.setDownloadDir(downJTextField.getText());
				iniLoader.setSharedDir(shareJTextField.getText());

				// Reconnect on disconnect

				if (autoReconnectCB.isSelected()) {
					iniLoader.setOptions("1", 0, 1);
				} else {
					iniLoader.setOptions("0", 0, 1);
				}

				// DCC Autoaccept

				if (dccAutoAccept.isSelected()) {
					iniLoader.setOptions("1", 7, 8);
				} else {
					iniLoader.setOptions("0", 7, 8);
				}

				// Scan shared dir on startup
				if (shareAutoIndex.isSelected()) {
					iniLoader.setOptions("1", 1, 2);
				} else {
					iniLoader.setOptions("0", 1, 2);
				}
				iniLoader.setNicks(nicknames);
				iniLoader.setServers(serverListModel.toArray());
			}

		});

		// Cancel returns null; it and an empty entry are both ignored.
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				String serverToAdd = "";
				serverToAdd = JOptionPane
						.showInputDialog(" What Server you want to add ? ");
				if ((serverToAdd != null) && (!serverToAdd.equals(""))) {
					serverListModel.addElement(serverToAdd);
				}

			}
		});

		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				String serverToEdit = "";
				String serverEdited = "";

				if (serverList.getSelectedValue() != null) {
					serverToEdit = (String) serverList.getSelectedValue();

					serverEdited = JOptionPane.showInputDialog(
							" Change this server to: ", serverToEdit);
					// The edited text replaces the entry at the selected index, which is read
					// again after the dialog closes.
					if ((serverEdited != null) && (!serverEdited.equals("")))
						serverListModel.setElementAt(serverEdited, serverList
								.getSelectedIndex());
				}
			}
		});

		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				if (serverList.getSelectedIndex() != -1) {
					serverListModel.removeElementAt(serverList
							.getSelectedIndex());
				}

			}
		});

		Box optionsBox = Box.createHorizontalBox();

		optionsBox.add(userOptions);
		optionsBox.add(new JLabel("   "));
		optionsBox.add(serverInfo);

		Box everythingBox = Box.createVerticalBox();

		everythingBox.add(optionsBox);
		everythingBox.add(new JLabel(" "));
		everythingBox.add(buttonPanel);

		panel.add(everythingBox);

		// The scroll pane lets the preferences be reached when the window is smaller than the
		// panel.
		return new JScrollPane(panel);
	}

	/**
	 * A raised bevel with 6 pixels of padding inside it.
	 */
	private static Border makeButtonBorder() {

		return BorderFactory.createCompoundBorder(BorderFactory
				.createRaisedBevelBorder(), BorderFactory.createEmptyBorder(6,
				6, 6, 6));
	}

	/**
	 * An etched border with its title centered at the top. An empty title gives a plain etched
	 * frame.
	 */
	private static Border makeBorder(String title) {
		Border etched = BorderFactory.createEtchedBorder();
		Border border = BorderFactory.createTitledBorder(etched, title,
				TitledBorder.CENTER, TitledBorder.TOP);
		return border;
	}

	/**
	 * A read-only, word-wrapping console area, since redirectSystemOut turns off editing, with an
	 * About button above it. The vertical scrollbar always shows.
	 */
	private static JPanel createMessagesPane() {
		JPanel panel = new JPanel();
		panel.setBackground(mainColor);
		panel.setLayout(new BorderLayout());

		messages = new JTextArea("");
		messages.setBackground(mainColor);
		messages.setLineWrap(true);
		messages.setWrapStyleWord(true);
		messages.setFont(defaultFont);

		// Buttons + their locale panel
		JButton aboutButton = new JButton("About");
		aboutButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(frame, (VERSION
						+ "\ncreated by Sample Dev 2003"), "About Effusion",
						JOptionPane.INFORMATION_MESSAGE);
			}
		});
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBackground(mainColor);
		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.add(aboutButton, BorderLayout.WEST);

		// Creation of the scrolling result set
		JScrollPane scrollingResult = new JScrollPane(messages,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollingResult.setBackground(mainColor);
		scrollingResult.setBorder(makeBorder(""));
		// Add the buttons above the result set
		panel.add(buttonPanel, BorderLayout.NORTH);
		// Add the result set
		panel.add(scrollingResult, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * A single "Main Menu" with three items, a checkbox item and a one-item submenu, separated by
	 * dividers; no item has a listener.
	 */
	private static JMenuBar createmenubar() {
		JMenuBar menuBar = new JMenuBar();
		menuBar.setBackground(mainColor);
		JMenu menu = new JMenu("Main Menu");
		menu.setBackground(mainColor);
		JMenuItem menuItem1 = new JMenuItem("Connect");
		JMenuItem menuItem2 = new JMenuItem("Settings");
		JMenuItem menuItem3 = new JMenuItem("Donate");
		JCheckBoxMenuItem cbMenuItem = new JCheckBoxMenuItem(
				"A check box menu item");
		JMenu submenu = new JMenu("A submenu");
		submenu.setBackground(mainColor);
		JMenuItem menuItem4 = new JMenuItem("An item in the submenu");

		menu.add(menuItem1);
		menu.add(menuItem2);
		menu.addSeparator();
		menu.add(menuItem3);
		menu.addSeparator();
		menu.add(cbMenuItem);
		menu.addSeparator();
		menu.add(submenu);
		submenu.add(menuItem4);

		menuBar.add(menu);

		return menuBar;
	}

	/**
	 * Tabs sit at the bottom. Every change of selected tab calls setSelectedTab.
	 */
	private static JTabbedPane createTabbedPane() {

		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
		tabbedPane.setBackground(mainColor);

		// Add a listener so that we know when a tab is selected.
		ChangeListener listener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				setSelectedTab();
			}
		};

		// Register the listener with the tabbed pane.
		tabbedPane.addChangeListener(listener);

		return tabbedPane;
	}

	/** Called when a tab is selected. */
	private static void setSelectedTab() {
		// Sets the selected tab's background to null, so it falls back to the pane's default color
		// when viewed.
		if (tabbedPane.getModel().isSelected()) {
			tabbedPane.setBackgroundAt(tabbedPane.getSelectedIndex(), null);
		}
	}

	/**
	 * Wraps the text area in an OutputStream and installs it as System.out, so every later print
	 * appears in the Messages tab.
	 */
	private static void redirectSystemOut() {
		// Send System.out to the messages pane
		ResultsPrintStream rps = new ResultsPrintStream();
		rps.setTextArea(messages);
		messages.setEditable(false);
		
		System.setOut(new PrintStream(rps));
		
	}

	/**
	 * An OutputStream that appends decoded bytes to a text area; setTextArea must be called before
	 * anything is written.
	 */
	private static class ResultsPrintStream extends OutputStream {
		private JTextArea msgBox;
		boolean DEBUG = false;

		// Sets the console to a swingy text-area object
		public void setTextArea(JTextArea jt) {
			msgBox = jt;
		}

		// Writes to this console as you would a command prompt.
		public void write(byte[] b, int off, int len) throws IOException {
			// Bytes are decoded with the platform default charset. The caret then moves to the end
			// of the text so the view scrolls to the newest output.
			msgBox.append(new String(b, off, len));
			msgBox.setCaretPosition(msgBox.getText().length());

			// The copy goes to System.err, which is not redirected, so it still reaches the
			// original console.
			if (DEBUG)
				System.err.println(new String(b, off, len));
		}

		public void write(byte[] b) throws IOException {
			write(b, 0, b.length);
		}

		public void write(int i) { // Not Implemented.
		}
	}

	/**
	 * Each step has its own try, so a failure in closeAll is printed and System.exit still runs.
	 */
	private static class WindowCloser extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			try {
				theApp.closeAll();
			} catch (Exception ex) {
				System.out.println("Failed theApp.closeAll(): "
						+ ex.getMessage());
			}
			try {
				System.exit(0);
			} catch (Exception ex) {
				System.out.println("Failed System.exit(0): " + ex.getMessage());
			}
		}
	}

	/**
	 * A reusable Browse handler bound to one text field. The type picks directories-only (1) or
	 * files-only (any other value).
	 */
	private static class SetLocation implements ActionListener {
		// Numbers for type are as follows:
		// 1 = directory
		// 0 = file normaly
		JTextField setMe;
		int type;

		public SetLocation(JTextField textField, int i) {
			setMe = textField;
			type = i;
		}

		public void actionPerformed(ActionEvent e) {
			JFileChooser filepicker = new JFileChooser();
			int choice = JFileChooser.FILES_ONLY;

			// Type 1 limits the chooser to directories. Any other value keeps JFileChooser.FILES_ONLY.
			if (type == 1) {
				choice = JFileChooser.DIRECTORIES_ONLY;
			}

			filepicker.setFileSelectionMode(choice);
			// The chooser opens at the path already shown in the field.
			filepicker.setCurrentDirectory(new File(setMe.getText()));
			int returnVal = filepicker.showOpenDialog(setMe.getParent());
			filepicker.setVisible(true);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				// The full path goes back into the field; on cancel the field is left unchanged.
				setMe.setText(filepicker.getSelectedFile().getPath());
			}

		}
	}

	/**
	 * Appends a row of {name, full path}; the send and launch handlers rely on column 1 being the
	 * path.
	 */
	protected static void addShared(File file) {
		std.addEntry(new String[] {file.getName(), file.getPath()});
	}
	
	protected static boolean isTorrent(String testMe)
	{	
		 // Must match the whole name: at least one character, then ".torrent" in any letter case.
		 // For example "a.TORRENT" is true, while ".torrent" (nothing before the dot) and
		 // "a.torrent.bak" are false. Every match also prints a line.
		 if (testMe.matches(".+\\.[tT][oO][rR][rR][eE][nN][tT]"))
		 {
			 System.out.println("Just received a *.torrent file");
			return true;
		 }
		return false;
	}
}
