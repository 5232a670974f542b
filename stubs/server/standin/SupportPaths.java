// Part of the stand-in game server (see StandinServer): the help page and contact paths.
package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The stand-in server's paths for the support screens: the help pages (one plain page for each
 * name it knows) and the contact form, whose messages it keeps for a run to read.
 */
public class SupportPaths {
    /** One message sent from the contact form. */
    public static class Message {
        public final String name, email, text;

        Message(String name, String email, String text) {
            this.name = name;
            this.email = email;
            this.text = text;
        }
    }

    private static final List<String> PAGES = List.of("verbal_whatsnew", "verbal_tos");
    private static final Map<StandinServer, List<Message>> messages = Collections.synchronizedMap(new WeakHashMap<>());

    static void register(StandinServer server) {
        List<Message> kept = Collections.synchronizedList(new ArrayList<>());
        messages.put(server, kept);
        server.path("get502_help.php", SupportPaths::help);
        server.path("mobile_contact.php", request -> {
            kept.add(new Message(request.field("name"), request.field("email"), request.field("message")));
            return new JsonObject();
        });
    }

    /** The contact messages the server has received, in order. */
    public static List<Message> messages(StandinServer server) {
        return messages.get(server);
    }

    private static Object help(StandinServer.Request request) {
        String page = request.field("p");
        if (!PAGES.contains(page)) return StandinServer.error("No help page " + page);
        JsonObject reply = new JsonObject();
        reply.addProperty("html", "<html><body style=\"color:#333\"><h1>" + page + "</h1><p>The " + page + " page.</p></body></html>");
        return reply;
    }
}
