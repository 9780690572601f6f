// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
// Conferences live in-process per WebSync URL and channel. A joining client gets a connection
// to each member already there (it offers, they answer); leaving closes those connections, and a
// client that disconnects without leaving leaves its peers' connections failing.
package fm.icelink.websync4;

import fm.SingleAction;
import fm.icelink.Connection;
import fm.websync.Client;
import fm.websync.DisconnectCompleteArgs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class ClientExtensions {

    private static final class Member {
        final Client client;
        final JoinConferenceArgs args;

        Member(Client client, JoinConferenceArgs args) {
            this.client = client;
            this.args = args;
        }
    }

    /** One connection pair: member a's connection to b, and b's to a. */
    private static final class Link {
        final Member a;
        final Connection ca;
        final Member b;
        final Connection cb;

        Link(Member a, Connection ca, Member b, Connection cb) {
            this.a = a;
            this.ca = ca;
            this.b = b;
            this.cb = cb;
        }
    }

    private static final Object LOCK = new Object();
    private static final Map<String, List<Member>> CONFERENCES = new HashMap<>();
    private static final List<Link> LINKS = new ArrayList<>();
    private static final Set<Client> WATCHED = Collections.newSetFromMap(new WeakHashMap<Client, Boolean>());

    private static String key(Client client, String channel) {
        return client.getRequestUrl() + " " + channel;
    }

    public static void joinConference(final Client client, JoinConferenceArgs args) {
        Member me = new Member(client, args);
        List<Member> others;
        String error = null;
        synchronized (LOCK) {
            List<Member> members = CONFERENCES.get(key(client, args.conferenceChannel));
            if (!client.getIsConnected()) {
                error = "Client is not connected";
            } else if (args.conferenceChannel == null) {
                error = "Conference channel cannot be null";
            } else if (members != null && find(members, client) != null) {
                error = "Already joined conference " + args.conferenceChannel;
            }
            if (error == null) {
                if (members == null) {
                    members = new ArrayList<>();
                    CONFERENCES.put(key(client, args.conferenceChannel), members);
                }
                others = new ArrayList<>(members);
                members.add(me);
                if (WATCHED.add(client)) {
                    client.addOnDisconnectComplete(new SingleAction<DisconnectCompleteArgs>() {
                        public void invoke(DisconnectCompleteArgs e) {
                            vanish(client);
                        }
                    });
                }
            } else {
                others = null;
            }
        }
        if (error != null) {
            if (args.onFailure != null) args.onFailure.invoke(new JoinConferenceFailureArgs(new Exception(error)));
            return;
        }
        if (args.onSuccess != null) args.onSuccess.invoke(new JoinConferenceSuccessArgs());
        for (Member other : others) {
            if (!isMember(me) || !isMember(other)) continue;
            // The onRemoteClient callbacks of both sides run here, on the joining client's thread;
            // with the real SDK each client's callback runs in its own process when signalling
            // arrives from the server.
            Connection mine = args.onRemoteClient == null ? null : args.onRemoteClient.invoke(new PeerClient(other.client.getClientId()));
            Connection theirs = other.args.onRemoteClient == null ? null : other.args.onRemoteClient.invoke(new PeerClient(client.getClientId()));
            if (mine == null || theirs == null) continue;
            synchronized (LOCK) {
                LINKS.add(new Link(me, mine, other, theirs));
            }
            // Here the pair is opened directly against each other; the real SDK negotiates each
            // connection by sending offer, answer and candidates over WebSync.
            mine.open(theirs);
        }
    }

    public static void leaveConference(Client client, LeaveConferenceArgs args) {
        Member me;
        synchronized (LOCK) {
            List<Member> members = CONFERENCES.get(key(client, args.conferenceChannel));
            me = members == null ? null : find(members, client);
            if (me != null) members.remove(me);
        }
        if (me == null) {
            if (args.onFailure != null) {
                args.onFailure.invoke(new LeaveConferenceFailureArgs(new Exception("Not in conference " + args.conferenceChannel)));
            }
            return;
        }
        for (Link link : unlink(me)) {
            (link.a == me ? link.ca : link.cb).close();
        }
        if (args.onSuccess != null) args.onSuccess.invoke(new LeaveConferenceSuccessArgs());
    }

    /** The client went away without leaving: its peers lose their connections to it. */
    private static void vanish(Client client) {
        List<Member> gone = new ArrayList<>();
        synchronized (LOCK) {
            for (List<Member> members : CONFERENCES.values()) {
                Member m = find(members, client);
                if (m != null) {
                    members.remove(m);
                    gone.add(m);
                }
            }
        }
        for (Member m : gone) {
            for (Link link : unlink(m)) {
                (link.a == m ? link.cb : link.ca).peerLost();
                (link.a == m ? link.ca : link.cb).close();
            }
        }
    }

    private static List<Link> unlink(Member m) {
        List<Link> found = new ArrayList<>();
        synchronized (LOCK) {
            for (Link link : new ArrayList<>(LINKS)) {
                if (link.a == m || link.b == m) {
                    LINKS.remove(link);
                    found.add(link);
                }
            }
        }
        return found;
    }

    private static boolean isMember(Member m) {
        synchronized (LOCK) {
            List<Member> members = CONFERENCES.get(key(m.client, m.args.conferenceChannel));
            return members != null && members.contains(m);
        }
    }

    private static Member find(List<Member> members, Client client) {
        for (Member m : members) {
            if (m.client == client) return m;
        }
        return null;
    }
}
