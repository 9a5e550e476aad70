/*
 * Stand-in for the live chess server, for the tests and the example only: it cannot be had here.
 * A CometD 2.4 server on Jetty 7 that answers each request of the client with the events the
 * client's handlers expect, built from the request and a little in-memory state. It has no chess
 * rules, no ratings arithmetic, no pairing and no persistence.
 */
package standin;

import org.apache.log4j.Logger;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.BayeuxServerImpl;
import org.cometd.server.CometdServlet;
import org.cometd.server.DefaultSecurityPolicy;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class StandInServer {

    static final Logger LOG = Logger.getLogger("standin");

    /** A request of the client: a publish on /service/user, dispatched on its "tid". */
    interface Request {
        void handle(Account from, ServerSession session, Map<String, Object> data);
    }

    /** Answers a session that subscribes to, or unsubscribes from, a channel. */
    interface Subscription {
        void subscribed(Account who, ServerSession session, String channel);
    }

    /** A user of the settings file, with what the stand-in keeps of it. */
    static class Account {
        final String name;
        final String password;
        final String token;
        final long ml;
        final boolean mod;
        final boolean monitor;
        final long[] ratings;
        String status = "offline";
        Long gameId;
        final Set<String> friends = new LinkedHashSet<String>();
        final Set<String> pendingFriends = new LinkedHashSet<String>();
        final Set<String> blocked = new LinkedHashSet<String>();
        final Set<String> blocking = new LinkedHashSet<String>();
        final Set<String> follows = new LinkedHashSet<String>();

        Account(String name, String[] fields) {
            this.name = name;
            password = fields[0];
            token = fields[1];
            ml = Long.parseLong(fields[2]);
            mod = Boolean.parseBoolean(fields[3]);
            monitor = Boolean.parseBoolean(fields[4]);
            ratings = new long[] {Long.parseLong(fields[5]), Long.parseLong(fields[6]), Long.parseLong(fields[7])};
        }

        Map<String, Object> toMap() {
            Map<String, Object> user = map("uid", name, "country", "XX", "blitz", ratings[0], "lightning", ratings[1],
                    "standard", ratings[2], "new", false, "mod", mod, "monitor", monitor, "computer", false,
                    "av", false, "ml", ml, "lag", 0L, "status", status);
            if (gameId != null)
                user.put("gid", gameId);
            return user;
        }
    }

    final Properties settings;
    final Map<String, Account> accounts = new TreeMap<String, Account>();
    final Map<String, ServerSession> online = new LinkedHashMap<String, ServerSession>();
    final Map<String, Request> requests = new HashMap<String, Request>();
    final Map<Pattern, Subscription> subscriptions = new LinkedHashMap<Pattern, Subscription>();
    final Map<Pattern, Subscription> unsubscriptions = new LinkedHashMap<Pattern, Subscription>();
    final Events events;
    final Games games;
    final Chats chats;
    final Boards boards;
    final Tournaments tournaments;

    private long ids;
    private Server server;
    private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<Socket>());
    private BayeuxServerImpl bayeux;
    private LocalSession sender;

    public StandInServer(Properties settings) {
        this.settings = settings;
        for (String key : settings.stringPropertyNames())
            if (key.startsWith("user."))
                accounts.put(key.substring(5), new Account(key.substring(5), settings.getProperty(key).split(",")));
        events = new Events(this);
        games = new Games(this);
        chats = new Chats(this);
        boards = new Boards(this);
        tournaments = new Tournaments(this);
        new Community(this);

        requests.put("RequestPaginationInfo", new Request() {
            public void handle(Account from, ServerSession session, Map<String, Object> data) {
                for (ServerChannel channel : session.getSubscriptions())
                    if (USER_LISTS.matcher(channel.getId()).matches())
                        reply(session, channel.getId(), map("tid", "PaginationInfo",
                                "total", 1L, "items", (long) accounts.size(), "advisedpage", 0L));
            }
        });
        subscriptions.put(USER_LISTS, new Subscription() {
            public void subscribed(Account who, ServerSession session, String channel) {
                List<Account> users = new ArrayList<Account>(onlineAccounts());
                if (!channel.startsWith("/user/") && !channel.equals("/user")) {
                    final int rating = "bql".indexOf(channel.charAt(6));
                    users.sort(new Comparator<Account>() {
                        public int compare(Account a, Account b) {
                            return Long.compare(b.ratings[rating], a.ratings[rating]);
                        }
                    });
                }
                reply(session, channel, map("tid", "UserList", "users", maps(users), "total", 1L));
            }
        });
    }

    /** The user list channels, by name or rating, with or without a page. */
    static final Pattern USER_LISTS = Pattern.compile("/user(-[bql])?(/~\\d+)?");

    public static Properties loadSettings() throws IOException {
        Properties settings = new Properties();
        InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("standin.properties");
        settings.load(in);
        in.close();
        return settings;
    }

    /** Starts on the given port, 0 for a free one, and returns the port. */
    public synchronized int start(int port) throws Exception {
        server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector() {
            @Override
            protected void configure(Socket socket) throws IOException {
                super.configure(socket);
                connections.add(socket);
            }
        };
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        ServletHolder cometd = new ServletHolder(CometdServlet.class);
        cometd.setInitParameter("timeout", "10000");
        // Events reach a session only on its long poll, so they arrive in the order they were sent.
        cometd.setInitParameter("metaConnectDeliverOnly", "true");
        cometd.setInitOrder(1);
        context.addServlet(cometd, "/cometd/*");
        context.addServlet(new ServletHolder(new AuthServlet()), "/auth");
        context.addServlet(new ServletHolder(new PingServlet()), "/ping");
        server.setHandler(context);
        server.start();
        int actualPort = connector.getLocalPort();

        bayeux = (BayeuxServerImpl) context.getServletContext().getAttribute(BayeuxServer.ATTRIBUTE);
        bayeux.setSecurityPolicy(new Policy());
        sender = bayeux.newLocalSession("standin");
        sender.handshake();
        bayeux.addListener(new Sessions());
        listen("/service/**", new ServerChannel.MessageListener() {
            public boolean onMessage(ServerSession from, ServerChannel channel, ServerMessage.Mutable message) {
                received(from, channel.getId(), message.getDataAsMap());
                return true;
            }
        });
        listen("/chat", new ServerChannel.MessageListener() {
            public boolean onMessage(ServerSession from, ServerChannel channel, ServerMessage.Mutable message) {
                if (accountOf(from) != null && Boolean.TRUE.equals(message.getDataAsMap().get("join")))
                    chats.joined(from);
                return false;
            }
        });
        listen("/cometd-ping", new ServerChannel.MessageListener() {
            public boolean onMessage(ServerSession from, ServerChannel channel, ServerMessage.Mutable message) {
                reply(from, channel.getId(), message.getDataAsMap());
                return false;
            }
        });
        LOG.info("Stand-in live server on http://localhost:" + actualPort + " (Bayeux at /cometd, /auth, /ping)");
        return actualPort;
    }

    public synchronized void stop() throws Exception {
        server.stop();
        // A connection accepted while Jetty stops is never read; a server going down drops every one.
        synchronized (connections) {
            for (Socket socket : connections)
                socket.close();
            connections.clear();
        }
        online.clear();
        for (Account account : accounts.values())
            account.status = "offline";
        LOG.info("Stand-in live server stopped");
    }

    private void listen(String channel, ServerChannel.MessageListener listener) {
        bayeux.createIfAbsent(channel, new ServerChannel.Initializer() {
            public void configureChannel(org.cometd.bayeux.server.ConfigurableServerChannel channel) {
                channel.setPersistent(true);
            }
        });
        bayeux.getChannel(channel).addListener(listener);
    }

    LocalSession sender() {
        return sender;
    }

    // ---------------------------------------------------------------- requests and subscriptions

    private synchronized void received(ServerSession from, String channel, Map<String, Object> data) {
        Account account = accountOf(from);
        if (account == null || data == null)
            return;
        if (Boolean.TRUE.equals(data.get("join"))) {
            if (channel.equals("/service/user"))
                loggedIn(account, from);
            return;
        }
        String tid = (String) data.get("tid");
        Request request = requests.get(tid);
        LOG.info(account.name + ": " + tid + " " + data);
        if (request != null)
            request.handle(account, from, data);
        else
            LOG.warn("Unknown request: " + tid);
    }

    private synchronized void subscribed(ServerSession session, String channel, Map<Pattern, Subscription> subscriptions) {
        Account account = accountOf(session);
        if (account == null)
            return;
        for (Map.Entry<Pattern, Subscription> entry : subscriptions.entrySet())
            if (entry.getKey().matcher(channel).matches()) {
                entry.getValue().subscribed(account, session, channel);
                return;
            }
    }

    /** The join on /service/user: the user, its settings and the server stats, then the version. */
    void loggedIn(Account account, ServerSession session) {
        List<Map<String, Object>> friends = new ArrayList<Map<String, Object>>();
        for (String friend : account.friends)
            friends.add(accounts.get(friend).toMap());
        List<Map<String, Object>> pending = new ArrayList<Map<String, Object>>();
        for (String friend : account.pendingFriends)
            pending.add(accounts.get(friend).toMap());
        reply(session, "/service/user", map("tid", "User", "user", account.toMap(), "idletimeout", 3000L,
                "blocked", account.blocked.toArray(), "blocking", account.blocking.toArray(),
                "friends", friends, "pendingfriends", pending,
                "settings", map("pieces", "default", "board", "green", "size", 60L, "coord", true, "autoqueen", true,
                        "sounds", false),
                "stats", map("users", (long) online.size(), "games", (long) games.games.size(),
                        "seeks", (long) games.countSeeks(), "tournaments", (long) tournaments.tournaments.size(), "dispatchedtimeavg", 0.0)));
        reply(session, "/service/user", map("tid", "VersionInfo", "protocol", settings.getProperty("protocol")));
        if (!account.follows.isEmpty()) {
            List<Map<String, Object>> follows = new ArrayList<Map<String, Object>>();
            for (String followed : account.follows)
                follows.add(accounts.get(followed).toMap());
            reply(session, "/service/user", map("tid", "FollowedUserList", "users", follows));
        }
    }

    private synchronized void sessionStarted(ServerSession session) {
        Account account = accountOf(session);
        if (account == null)
            return;
        LOG.info(account.name + " logged in");
        ServerSession older = online.put(account.name, session);
        if (older != null)
            reply(older, "/service/user", map("tid", "Reenter"));
        account.status = account.gameId != null ? "playing" : "online";
        publishTo(USER_LISTS, map("tid", "UserStatus", "status", true, "user", account.toMap()));
        friendStatus(account);
    }

    private synchronized void sessionEnded(ServerSession session) {
        Account account = accountOf(session);
        if (account != null)
            LOG.info(account.name + " left");
        if (account == null || online.get(account.name) != session)
            return;
        online.remove(account.name);
        for (ServerSession other : bayeux.getSessions())
            if (other != session && account == accountOf(other)) {
                online.put(account.name, other);
                return;
            }
        account.status = "offline";
        publishTo(USER_LISTS, map("tid", "UserStatus", "status", false, "uid", account.name));
        friendStatus(account);
    }

    private void friendStatus(Account account) {
        for (String friend : account.friends)
            send(friend, "/service/user", map("tid", "FriendStatus", "friend", account.toMap()));
    }

    // ---------------------------------------------------------------- helpers

    Account accountOf(ServerSession session) {
        Object name = session != null ? session.getAttribute("user") : null;
        return name != null ? accounts.get((String) name) : null;
    }

    Collection<Account> onlineAccounts() {
        List<Account> rv = new ArrayList<Account>();
        for (String name : online.keySet())
            rv.add(accounts.get(name));
        return rv;
    }

    /** Delivers to the user's live session, if it has one. */
    void send(String user, String channel, Map<String, Object> data) {
        ServerSession session = online.get(user);
        if (session != null)
            reply(session, channel, data);
    }

    void reply(ServerSession session, String channel, Map<String, Object> data) {
        session.deliver(sender, channel, data, null);
    }

    /** Publishes to every subscribed channel whose id matches. */
    void publishTo(Pattern channels, Map<String, Object> data) {
        for (ServerChannel channel : bayeux.getChannels())
            if (channels.matcher(channel.getId()).matches() && !channel.getSubscribers().isEmpty())
                channel.publish(sender, data, null);
    }

    long nextId() {
        return ++ids;
    }

    ServerChannel channel(String channel) {
        return bayeux.getChannel(channel);
    }

    /** Sends the observer the game the user plays, or else the board the user examines, if any. */
    void observe(ServerSession observer, Account user) {
        Games.Game game = user != null && user.gameId != null ? games.games.get(user.gameId) : null;
        Boards.Board board = user != null ? boards.examinedBy(user.name) : null;
        if (game != null)
            reply(observer, "/service/game", map("tid", "Game", "game", game.toMap()));
        else if (board != null)
            reply(observer, "/service/examine", map("tid", "ExamineBoard", "examine", board.toMap()));
    }

    void publish(String channel, Map<String, Object> data) {
        ServerChannel serverChannel = bayeux.getChannel(channel);
        if (serverChannel != null)
            serverChannel.publish(sender, data, null);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> rv = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            rv.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return rv;
    }

    static List<Map<String, Object>> maps(Collection<Account> accounts) {
        List<Map<String, Object>> rv = new ArrayList<Map<String, Object>>();
        for (Account account : accounts)
            rv.add(account.toMap());
        return rv;
    }

    // ---------------------------------------------------------------- CometD and HTTP parts

    /** Only known tokens handshake; a failure names the reason as the client expects it. */
    private class Policy extends DefaultSecurityPolicy {
        @Override
        public boolean canHandshake(BayeuxServer server, ServerSession session, ServerMessage message) {
            if (session.isLocalSession())
                return true;
            String token = server.getContext().getCookie("PHPSESSID");
            for (Account account : accounts.values())
                if (account.token.equals(token)) {
                    session.setAttribute("user", account.name);
                    return true;
                }
            message.getAssociated().getExt(true).put("hfdetails", "authentication-failed");
            return false;
        }

        @Override
        public boolean canPublish(BayeuxServer server, ServerSession session, ServerChannel channel, ServerMessage message) {
            Account account = accountOf(session);
            return session.isLocalSession() || !channel.getId().equals("/cometd-ping") || account != null && account.monitor;
        }
    }

    private class Sessions implements BayeuxServer.SessionListener, BayeuxServer.SubscriptionListener {
        public void sessionAdded(ServerSession session) {
            sessionStarted(session);
        }

        public void sessionRemoved(ServerSession session, boolean timedOut) {
            sessionEnded(session);
        }

        public void subscribed(ServerSession session, ServerChannel channel) {
            StandInServer.this.subscribed(session, channel.getId(), subscriptions);
        }

        public void unsubscribed(ServerSession session, ServerChannel channel) {
            StandInServer.this.subscribed(session, channel.getId(), unsubscriptions);
        }
    }

    /** GET /auth?u=name&amp;p=password: the token of a known user with that password. */
    private class AuthServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            Account account = accounts.get(request.getParameter("u"));
            response.setContentType("text/plain");
            if (account != null && account.password.equals(request.getParameter("p")))
                response.getWriter().print("Success+1:" + account.name + ":" + account.ml + ":" + account.token);
            else
                response.getWriter().print("Error+wrong username or password");
        }
    }

    private static class PingServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setContentType("text/plain");
            response.getWriter().print("pong");
        }
    }

    /** Starts on the port of the settings, or the one given, until stopped. */
    public static void main(String[] args) throws Exception {
        Properties settings = loadSettings();
        StandInServer server = new StandInServer(settings);
        server.start(Integer.parseInt(args.length > 0 ? args[0] : settings.getProperty("port")));
        LOG.info("Users: " + Arrays.toString(server.accounts.keySet().toArray()));
        Thread.currentThread().join();
    }
}
