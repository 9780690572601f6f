// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
// The WebSync server is an in-process hub per URL: clients made with the same URL bind, subscribe
// and publish to each other. Callbacks run on the calling thread; connect retries are posted to
// the main looper after the back-off delay.
package fm.websync;

import android.os.Handler;
import android.os.Looper;

import fm.SingleAction;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Client {

    /** One hub per request URL: channel -> subscriptions, and the records bound per client. */
    private static final class Hub {
        final Map<String, List<Subscription>> channels = new HashMap<>();
    }

    private static final class Subscription {
        final Client client;
        final SubscribeArgs args;

        Subscription(Client client, SubscribeArgs args) {
            this.client = client;
            this.args = args;
        }
    }

    private static final Map<String, Hub> HUBS = new HashMap<>();

    private final String requestUrl;
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> records = new HashMap<>();
    private volatile boolean connected;
    private boolean everConnected;
    private String clientId;
    private String sessionId;
    /**
     * Stored but never read in this stub, while the real client applies it to its requests to the
     * server.
     */
    private int requestTimeout = 15000;
    /**
     * Stored but never read in this stub, while the real client uses it to choose its transport.
     */
    private boolean disableWebSockets;

    /**
     * No code here ever fires the stream-failure, notify, unbind-failure or unsubscribe-failure
     * handlers, whereas the real client raises them from server traffic.
     */
    private final List<SingleAction<StreamFailureArgs>> onStreamFailure = new CopyOnWriteArrayList<>();
    private final List<SingleAction<ConnectSuccessArgs>> onConnectSuccess = new CopyOnWriteArrayList<>();
    private final List<SingleAction<DisconnectCompleteArgs>> onDisconnectComplete = new CopyOnWriteArrayList<>();
    private final List<SingleAction<PublishFailureArgs>> onPublishFailure = new CopyOnWriteArrayList<>();
    private final List<SingleAction<UnbindFailureArgs>> onUnbindFailure = new CopyOnWriteArrayList<>();
    private final List<SingleAction<UnsubscribeFailureArgs>> onUnsubscribeFailure = new CopyOnWriteArrayList<>();
    private final List<SingleAction<NotifyReceiveArgs>> onNotify = new CopyOnWriteArrayList<>();

    public Client(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public boolean getIsConnected() {
        return connected;
    }

    public String getClientId() {
        return clientId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setRequestTimeout(int ms) {
        requestTimeout = ms;
    }

    public void setDisableWebSockets(boolean disable) {
        disableWebSockets = disable;
    }

    public void addOnStreamFailure(SingleAction<StreamFailureArgs> a) { onStreamFailure.add(a); }
    public void addOnConnectSuccess(SingleAction<ConnectSuccessArgs> a) { onConnectSuccess.add(a); }
    public void addOnDisconnectComplete(SingleAction<DisconnectCompleteArgs> a) { onDisconnectComplete.add(a); }
    public void addOnPublishFailure(SingleAction<PublishFailureArgs> a) { onPublishFailure.add(a); }
    public void addOnUnbindFailure(SingleAction<UnbindFailureArgs> a) { onUnbindFailure.add(a); }
    public void addOnUnsubscribeFailure(SingleAction<UnsubscribeFailureArgs> a) { onUnsubscribeFailure.add(a); }
    public void addOnNotify(SingleAction<NotifyReceiveArgs> a) { onNotify.add(a); }

    /**
     * Reaches the hub of the URL; a URL that is not http(s)/ws(s) with a host fails. A failure
     * handler that sets retry makes the client try again after the back-off delay (index 0, 1, ...).
     */
    public void connect(ConnectArgs args) {
        attempt(args, 0);
    }

    private void attempt(final ConnectArgs args, final int index) {
        // Only the URL's shape is checked and nothing goes over the network, so any well-formed
        // http(s) or ws(s) URL with a host connects even when no server listens there.
        Exception error = checkUrl();
        if (error == null) {
            synchronized (HUBS) {
                if (!HUBS.containsKey(requestUrl)) {
                    HUBS.put(requestUrl, new Hub());
                }
            }
            // Each connect makes fresh random IDs here, whereas the real IDs are assigned by the
            // server.
            clientId = UUID.randomUUID().toString();
            sessionId = UUID.randomUUID().toString();
            connected = true;
            ConnectSuccessArgs success = new ConnectSuccessArgs(everConnected);
            everConnected = true;
            fm.Log.write(fm.LogLevel.Info, "WebSync connected to " + requestUrl);
            if (args.onSuccess != null) args.onSuccess.invoke(success);
            for (SingleAction<ConnectSuccessArgs> a : onConnectSuccess) a.invoke(success);
            return;
        }
        ConnectFailureArgs failure = new ConnectFailureArgs(error);
        if (args.onFailure != null) args.onFailure.invoke(failure);
        if (failure.getRetry()) {
            int delay = args.retryBackoff != null ? args.retryBackoff.invoke(new BackoffArgs(index)) : 0;
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    attempt(args, index + 1);
                }
            }, delay);
        }
    }

    private Exception checkUrl() {
        try {
            URI uri = new URI(requestUrl);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
            if (uri.getHost() == null || !scheme.matches("https?|wss?")) {
                return new Exception("Could not reach WebSync server at " + requestUrl);
            }
            return null;
        } catch (Exception e) {
            return new Exception("Invalid WebSync server URL " + requestUrl, e);
        }
    }

    public void disconnect() {
        disconnect(new DisconnectArgs());
    }

    /** Drops this client's subscriptions and records on the hub, then completes. */
    public void disconnect(DisconnectArgs args) {
        retryHandler.removeCallbacksAndMessages(null);
        Hub hub = hub();
        if (hub != null) {
            synchronized (HUBS) {
                for (List<Subscription> subs : hub.channels.values()) {
                    for (Subscription s : new ArrayList<>(subs)) {
                        if (s.client == this) subs.remove(s);
                    }
                }
            }
        }
        records.clear();
        boolean was = connected;
        connected = false;
        DisconnectCompleteArgs done = new DisconnectCompleteArgs();
        if (args.onComplete != null) args.onComplete.invoke(done);
        if (was) {
            for (SingleAction<DisconnectCompleteArgs> a : onDisconnectComplete) a.invoke(done);
        }
    }

    /** Stores the records for this client; a record without a key fails the whole bind. */
    public void bind(BindArgs args) {
        Exception error = connected ? null : new Exception("Client is not connected");
        for (Record r : args.records) {
            if (error == null && r.getKey() == null) error = new Exception("Record key cannot be null");
        }
        if (error != null) {
            if (args.onFailure != null) args.onFailure.invoke(new BindFailureArgs(error));
            return;
        }
        // Records stay in this client's own map and never reach other clients through the hub,
        // unlike real WebSync, where bound records are visible to other clients.
        for (Record r : args.records) records.put(r.getKey(), r.getValueJson());
        if (args.onSuccess != null) args.onSuccess.invoke(new BindSuccessArgs());
    }

    public void subscribe(SubscribeArgs args) {
        Hub hub = hub();
        if (!connected || hub == null || args.channel == null) {
            Exception e = new Exception(args.channel == null ? "Channel cannot be null" : "Client is not connected");
            if (args.onFailure != null) args.onFailure.invoke(new SubscribeFailureArgs(e));
            return;
        }
        synchronized (HUBS) {
            List<Subscription> subs = hub.channels.get(args.channel);
            if (subs == null) {
                subs = new ArrayList<>();
                hub.channels.put(args.channel, subs);
            }
            subs.add(new Subscription(this, args));
        }
        if (args.onSuccess != null) args.onSuccess.invoke(new SubscribeSuccessArgs());
    }

    /** Delivers the JSON to every subscription of the channel held by other clients. */
    public void publish(PublishArgs args) {
        Hub hub = hub();
        if (!connected || hub == null) {
            PublishFailureArgs failure = new PublishFailureArgs(new Exception("Client is not connected"));
            if (args.onFailure != null) args.onFailure.invoke(failure);
            for (SingleAction<PublishFailureArgs> a : onPublishFailure) a.invoke(failure);
            return;
        }
        List<Subscription> targets = new ArrayList<>();
        synchronized (HUBS) {
            List<Subscription> subs = hub.channels.get(args.channel);
            if (subs != null) targets.addAll(subs);
        }
        for (Subscription s : targets) {
            if (s.client != this && s.args.onReceive != null) {
                s.args.onReceive.invoke(new SubscribeReceiveArgs(args.dataJson));
            }
        }
        if (args.onSuccess != null) args.onSuccess.invoke(new PublishSuccessArgs(args.dataJson));
    }

    private Hub hub() {
        synchronized (HUBS) {
            return HUBS.get(requestUrl);
        }
    }
}
