/*
 * Keeps program settings in Effusion.ini through a java.util.Properties object p, which the
 * constructor loads once after creating the file with default keys if it is absent. Getters read
 * keys from p into fields and return them. setServers, setNicks and setChannels change p and then
 * rewrite the whole file from p with store. setOptions, setBitTorrent, setDownloadDir and
 * setSharedDir change only p, so their values reach the file only when one of the three writing
 * setters runs later. Every method except iniCreated and createIni uses p, which stays null if the
 * constructor could not open the file.
 */
package none.azrael.effusion;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.Properties;

public class IniLoader {

    private String filename = "Effusion.ini";
    private String property;
    /**
     * The arrays have fixed sizes: 50 server slots, 50 channel slots and a single nick slot, and
     * the set methods cannot take more entries than these hold.
     */
    private String[] servers = new String[50], nicks = new String[1], channels = new String[50];
    private String bittorrent = "", downloadDir = "", sharedDir = "",
            options = "";
    private int nbProperty;
    private java.io.FileInputStream fis;
    private java.util.Properties p;
    private java.io.FileOutputStream fos;
    private PrintStream ps;

    IniLoader() {
        property = "server1";
        nbProperty = 1;
        // iniCreated returns false only when opening fails with FileNotFoundException, so the
        // defaults are written only for an absent file.
        if (!iniCreated())  {
            createIni();
        }
        try {
            // Open input stream
            fis = new java.io.FileInputStream(filename);
            // Instantiate Properties object and load with data from stream
            p = new java.util.Properties();
            try {
                p.load(fis);
                fis.close();
            }
            catch (java.io.IOException e1) {
                System.out.println("Some IOException, please try again!!! " + e1);
            }
        }
        catch (java.io.FileNotFoundException e1) {
            System.out.println("File Not Found, please try again!!! " + e1);
        }
    }

    public boolean iniCreated() {
        try {
            fis = new java.io.FileInputStream(filename);
            fis.close();
            return true;
        }
        catch (java.io.FileNotFoundException e1) {
            return false;
        }
        catch (java.io.IOException e1) {
            // If the open succeeded but close failed, the file still counts as present.
            return true;
        }
    }

    public String[] getServers() {
        for (int i = 0; i < servers.length; i++) {
            // Reads keys server0 through server49. createIni writes only server0 to server48, so
            // on a fresh file slot 49 comes back null, as does any other unset key.
            property = "server" + Integer.toString(i);
            servers[i] = p.getProperty(property);
        }
        return servers;
    }

    public void setServers(Object[] serverList) {
        int arrayLength = Array.getLength(serverList);
        try {
            // Opening the stream empties the file at once. store below writes back every key in p,
            // not just the servers, so the other settings survive.
            fos = new java.io.FileOutputStream(filename);
        }
        catch (java.io.FileNotFoundException e) {
            System.out.println("File " + filename + " not found! have you deleted it ? restart the program!");
            return;
        }
        for (int i = 0; i < arrayLength; i++) {
            servers[i] = (String) serverList[i];
            property = "server" + Integer.toString(i);
            p.setProperty(property, servers[i]);
        }
        // Slots past the new list are blanked to "" so that entries removed from the list do not
        // linger in the file. For example, a list of 3 sets server3 through server49 to empty.
        for (int i = arrayLength; i < servers.length; i++) {
            servers[i] = "";
            property = "server" + Integer.toString(i);
            p.setProperty(property, servers[i]);
        }
        try {
            p.store(fos, "Connection Info Stuff");
            fos.close();
        }
        catch (java.io.IOException e) {
            System.out.println("Some bad IOException -> " + e);
        }
    }

    public String[] getNicks() {
        // Only nick0 is read, matching the one-element nicks array, so the nick1 key written by
        // createIni is left unused.
        nicks[0] = p.getProperty("nick0");
        return nicks;
    }

    public void setNicks(String[] nickList) {
        try {
            fos = new java.io.FileOutputStream(filename);
        }
        catch (java.io.FileNotFoundException e) {
            System.out.println("File " + filename + " not found! have you deleted it ? restart the program!");
            return;
        }
        // Copies nicks.length entries, currently one, so nickList must hold at least that many.
        for (int i = 0; i < nicks.length; i++) {
            nicks[i] = nickList[i];
            property = "nick" + Integer.toString(i);
            p.setProperty(property, nicks[i]);
        }
        try {
            p.store(fos, "No Comments");
            fos.close();
        }
        catch (java.io.IOException e) {
            System.out.println("Some bad IOException -> " + e);
        }
    }

    public String[] getChannels() {
        for (int i = 0; i < channels.length; i++) {
            property = "channel" + Integer.toString(i);
            channels[i] = p.getProperty(property);
        }
        return channels;
    }

    public void setChannels(Object[] channelList) {
        int arrayLength = Array.getLength(channelList);
        try {
            fos = new java.io.FileOutputStream(filename);
        }
        catch (java.io.FileNotFoundException e) {
            System.out.println("File " + filename + " not found! have you deleted it ? restart the program!");
            return;
        }
        for (int i = 0; i < arrayLength; i++) {
            channels[i] = (String) channelList[i];
            property = "channel" + Integer.toString(i);
            p.setProperty(property, channels[i]);
        }
        for (int i = arrayLength; i < channels.length; i++) {
            channels[i] = "";
            property = "channel" + Integer.toString(i);
            p.setProperty(property, channels[i]);
        }
        try {
            p.store(fos, "No Comments");
            fos.close();
        }
        catch (java.io.IOException e) {
            System.out.println("Some bad IOException -> " + e);
        }
    }

    public String getOptions() {
        options = p.getProperty("options");
        return options;
    }

    public void setOptions(String option, int beginPos, int endPos) {
        options = p.getProperty("options");
        // Overwrites positions beginPos to endPos minus one with the leading characters of option.
        // For example, with the default "100000000", setOptions("1", 3, 4) gives "100100000".
        // option needs at least endPos minus beginPos characters, and endPos must not exceed the
        // length of the stored string.
        char[] optionsChar = options.toCharArray();
        for (int i = 0; i < endPos - beginPos; i++) {
            optionsChar[beginPos + i] = option.charAt(i);
        }
        options = new String(optionsChar);
        p.setProperty("options", options);
    }
    
    public String getBitTorrent (){
    	bittorrent = p.getProperty("bittorrent");
    	return bittorrent;
    }
    public void setBitTorrent (String s){
    	p.setProperty("bittorrent", s);
    }
    public String getDownloadDir(){
    	downloadDir = p.getProperty("downloadDir");
    	return downloadDir;
    }
    public void setDownloadDir(String s) {
    	p.setProperty("downloadDir", s);
    }
    public String getSharedDir(){
    	sharedDir = p.getProperty("sharedDir");
    	return sharedDir;
    }
    public void setSharedDir(String s){
    	 p.setProperty("sharedDir", s);
    }

    public boolean createIni() {
        try {
            System.out.println("About to create ini file");
            fos = new java.io.FileOutputStream(filename);
            PrintStream ps = new PrintStream(fos);
            // The defaults are server0 to server48 and channel0 to channel48 left empty, nick0 and
            // nick1 set to EffusionUser, the three path keys left empty, and options as nine
            // characters.
            for (int i = 0; i < 49; i++) {
                ps.println("server" + i + "=");
            }
            for (int i = 0; i < 49; i++) {
                ps.println("channel" + i + "=");
            }
            for (int i = 0; i < 2; i++) {
                ps.println("nick" + i + "=EffusionUser");
            }
            // Setting stuff:
            ps.println("bittorrent=");
            ps.println("downloadDir=");
            ps.println("sharedDir=");
            ps.println("options=100000000");
            ps.close();
            fos.close();
            System.out.println("Finished making ini file");
        }
        catch (IOException ex) {
            System.out.println("Some bad IOException: "+ex.getMessage());
            return false;
        }
        return true;
    }
}
