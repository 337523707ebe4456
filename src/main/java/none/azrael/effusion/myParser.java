/*
 * All parsing happens once in the constructor: it strips the prefix, then takes the command, then
 * splits the parameters. The getters only return the stored strings. Each string starts as "", so
 * a part the line lacks reads as an empty string and not null.
 */
package none.azrael.effusion;

/**
 * Splits one line from the IRC server, "[:prefix ]COMMAND[ params][ :trailing]", into its parts;
 * a "nick!user@host" prefix gives the nick, user and host, a server's prefix gives its name as the
 * nick.
 */
public class myParser
{
    private String nick = "", user = "", host = "";
    private String command = "", params = "", middle = "", trailing = "";

    public myParser(String line)
    {
        if (line.startsWith(":"))
        {
            int end = line.indexOf(" ");
            String prefix = (end == -1) ? line.substring(1) : line.substring(1, end);
            line = (end == -1) ? "" : line.substring(end + 1);
            // The host is cut off at '@' before the user is cut off at '!'. So "bob!b@h" gives
            // nick bob, user b and host h, and "srv" gives nick srv with empty user and host.
            int at = prefix.indexOf("@");
            if (at != -1)
            {
                host = prefix.substring(at + 1);
                prefix = prefix.substring(0, at);
            }
            int bang = prefix.indexOf("!");
            if (bang != -1)
            {
                user = prefix.substring(bang + 1);
                prefix = prefix.substring(0, bang);
            }
            nick = prefix;
        }
        int space = line.indexOf(" ");
        command = (space == -1) ? line : line.substring(0, space);
        params = (space == -1) ? "" : line.substring(space + 1);
        // Parameters that begin with ':' are all trailing text and leave `middle` empty, as in
        // "JOIN :#chan".
        if (params.startsWith(":"))
        {
            trailing = params.substring(1);
        } else if (params.indexOf(" :") != -1)
        {
            middle = params.substring(0, params.indexOf(" :"));
            trailing = params.substring(params.indexOf(" :") + 2);
        } else {
            // With no " :" present, `middle` is every parameter and `trailing` is the last
            // space-separated word. "JOIN #chan" therefore gives trailing "#chan", the same as
            // "JOIN :#chan".
            middle = params;
            trailing = params.substring(params.lastIndexOf(" ") + 1);
        }
    }

    public String getCommand()
    {
        return command;
    }

    public String getNick()
    {
        return nick;
    }

    public String getUser()
    {
        return user;
    }

    public String getHost()
    {
        return host;
    }

    public String getParams()
    {
        return params;
    }

    public String getMiddle()
    {
        return middle;
    }

    public String getTrailing()
    {
        return trailing;
    }
}
