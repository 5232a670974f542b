// Part of the stand-in game server (see StandinServer): the account paths (login, password reset,
// register) and the subscription paths (the blurb page; a purchase check that always refuses).
package standin;

import com.google.gson.JsonObject;

class AccountPaths {
    static void register(StandinServer server) {
        // stat "e" = unknown email, "p" = wrong password, else the account's cookie.
        server.path("mobile_login.php", request -> {
            StandinServer.Account account = server.accountByEmail(request.field("e"));
            JsonObject reply = new JsonObject();
            if (account == null) reply.addProperty("stat", "e");
            else if (!account.password.equals(request.field("p"))) reply.addProperty("stat", "p");
            else {
                reply.addProperty("stat", "g");
                reply.addProperty("cookie", account.cookie);
            }
            return reply;
        });
        // stat "g" = a reset mail goes to a known email, "e" = unknown email.
        server.path("send_password_reset.php", request -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("stat", server.accountByEmail(request.field("e")) == null ? "e" : "g");
            return reply;
        });
        // stat "e" = the email is taken; else the request's account (or a new one) gets the email.
        server.path("mobile_register.php", request -> {
            JsonObject reply = new JsonObject();
            if (server.accountByEmail(request.field("e")) != null) {
                reply.addProperty("stat", "e");
                return reply;
            }
            StandinServer.Account account = server.account(request, new JsonObject());
            account.email = request.field("e");
            account.password = request.field("p");
            reply.addProperty("stat", "g");
            reply.addProperty("cookie", account.cookie);
            return reply;
        });
        // A plain page from the topic, language and dark flag, telling who may subscribe.
        server.path("get15_verbal_subscriber_blurb.php", request -> {
            JsonObject reply = new JsonObject();
            StandinServer.Account account = server.account(request, reply);
            String colours = request.field("dark").equals("1") ? "background:black;color:white" : "background:white;color:black";
            String who = account.isAnonymous() ? "Log in or register to subscribe." : "Subscribe as " + account.email + ".";
            reply.addProperty("html", "<html lang=\"" + request.field("lang") + "\"><body style=\"" + colours + "\">"
                    + "<h1>" + request.field("p") + "</h1><p>Subscribers can set the board coordinates.</p><p>" + who + "</p></body></html>");
            return reply;
        });
        // Stands for the server's check of a purchase with the store, which can't be made here.
        server.path("set12_verbal_subscriber.php", request ->
                StandinServer.error("Purchase " + request.field("o") + " can't be verified here"));
    }
}
