// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
// The media network is in-process: open(peer) joins two connections directly (offer/answer and
// candidates are still raised), and while connected each side's local media reaches the peer's
// remote media.
package fm.icelink;

import android.os.SystemClock;

import fm.icelink.sdp.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Connection {
    private final String id = UUID.randomUUID().toString();
    private final Stream[] streams;
    private final Map<String, Object> dynamicValues = new HashMap<>();
    private IceServer[] iceServers = new IceServer[0];
    /**
     * Stored but never read: no connection here fails for taking too long, unlike IceLink, where
     * one that has not connected within the timeout fails.
     */
    private int timeout = 15000;
    private String externalId;
    private IceGatherPolicy iceGatherPolicy = IceGatherPolicy.All;
    private TrickleIcePolicy trickleIcePolicy = TrickleIcePolicy.FullTrickle;
    private volatile ConnectionState state = ConnectionState.New;
    private IceGatheringState gatheringState = IceGatheringState.New;
    private IceConnectionState iceConnectionState = IceConnectionState.New;
    private Error error;
    private Connection peer;
    private long connectedAt;

    private final List<IAction1<Connection>> onStateChange = new CopyOnWriteArrayList<>();
    private final List<IAction1<Connection>> onGatheringStateChange = new CopyOnWriteArrayList<>();
    private final List<IAction1<Connection>> onIceConnectionStateChange = new CopyOnWriteArrayList<>();
    private final List<IAction2<Connection, Candidate>> onLocalCandidate = new CopyOnWriteArrayList<>();
    private final List<IAction2<Connection, Candidate>> onRemoteCandidate = new CopyOnWriteArrayList<>();
    private final List<IAction2<Connection, SessionDescription>> onLocalDescription = new CopyOnWriteArrayList<>();
    private final List<IAction2<Connection, SessionDescription>> onRemoteDescription = new CopyOnWriteArrayList<>();

    public Connection(Stream[] streams) {
        this.streams = streams;
    }

    public String getId() { return id; }
    public void setIceServers(IceServer[] servers) { iceServers = servers; }
    public void setTimeout(int ms) { timeout = ms; }
    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }
    public void setIceGatherPolicy(IceGatherPolicy policy) { iceGatherPolicy = policy; }
    public void setTrickleIcePolicy(TrickleIcePolicy policy) { trickleIcePolicy = policy; }
    public ConnectionState getState() { return state; }
    public IceGatheringState getGatheringState() { return gatheringState; }
    public IceConnectionState getIceConnectionState() { return iceConnectionState; }
    public Error getError() { return error; }
    public synchronized void setDynamicValue(String key, Object value) { dynamicValues.put(key, value); }

    public void addOnStateChange(IAction1<Connection> a) { onStateChange.add(a); }
    public void addOnGatheringStateChange(IAction1<Connection> a) { onGatheringStateChange.add(a); }
    public void addOnIceConnectionStateChange(IAction1<Connection> a) { onIceConnectionStateChange.add(a); }
    public void addOnLocalCandidate(IAction2<Connection, Candidate> a) { onLocalCandidate.add(a); }
    public void addOnRemoteCandidate(IAction2<Connection, Candidate> a) { onRemoteCandidate.add(a); }
    public void addOnLocalDescription(IAction2<Connection, SessionDescription> a) { onLocalDescription.add(a); }
    public void addOnRemoteDescription(IAction2<Connection, SessionDescription> a) { onRemoteDescription.add(a); }

    /**
     * Connects this side (the offerer) with the peer's connection, as the conference signalling
     * would: offer, answer, one candidate each way, then both sides reach Connected.
     */
    public void open(Connection answerer) {
        Connection offerer = this;
        offerer.peer = answerer;
        answerer.peer = offerer;
        offerer.setState(ConnectionState.Initializing);
        answerer.setState(ConnectionState.Initializing);
        offerer.exchange(SessionDescriptionType.Offer, answerer);
        answerer.exchange(SessionDescriptionType.Answer, offerer);
        offerer.gather(answerer);
        answerer.gather(offerer);
        if (offerer.state != ConnectionState.Initializing || answerer.state != ConnectionState.Initializing) {
            return; // closed while negotiating
        }
        route(offerer, answerer);
        route(answerer, offerer);
        for (Connection c : new Connection[]{offerer, answerer}) {
            c.connectedAt = SystemClock.elapsedRealtime();
            c.iceConnectionState = IceConnectionState.Connected;
            for (IAction1<Connection> a : c.onIceConnectionStateChange) a.invoke(c);
        }
        offerer.setState(ConnectionState.Connected);
        answerer.setState(ConnectionState.Connected);
    }

    private void exchange(SessionDescriptionType type, Connection to) {
        SessionDescription local = new SessionDescription(type, Message.parse(sdp()));
        for (IAction2<Connection, SessionDescription> a : onLocalDescription) a.invoke(this, local);
        SessionDescription remote = new SessionDescription(type, Message.parse(local.getSdpMessage().toString()));
        for (IAction2<Connection, SessionDescription> a : to.onRemoteDescription) a.invoke(to, remote);
    }

    private void gather(Connection to) {
        gatheringState = IceGatheringState.Gathering;
        for (IAction1<Connection> a : onGatheringStateChange) a.invoke(this);
        // The policy only changes the candidate's type label: the ICE servers set on the
        // connection are never read and no STUN or TURN exchange happens, unlike IceLink, where
        // relay candidates come from the TURN servers.
        String type = iceGatherPolicy == IceGatherPolicy.Relay ? "relay" : "host";
        // No socket is opened; the port is 49152 plus the low 14 bits of the id's hash, so it
        // falls in 49152 to 65535 and stays the same for one connection.
        Candidate candidate = new Candidate("candidate:1 1 udp 2122260223 127.0.0.1 "
                + (49152 + (id.hashCode() & 0x3fff)) + " typ " + type, 0);
        for (IAction2<Connection, Candidate> a : onLocalCandidate) a.invoke(this, candidate);
        for (IAction2<Connection, Candidate> a : to.onRemoteCandidate) a.invoke(to, candidate);
        gatheringState = IceGatheringState.Complete;
        for (IAction1<Connection> a : onGatheringStateChange) a.invoke(this);
    }

    private String sdp() {
        StringBuilder sb = new StringBuilder("v=0\r\no=- " + Math.abs(id.hashCode()) + " 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        sb.append("a=group:BUNDLE");
        for (int i = 0; i < streams.length; i++) sb.append(' ').append(i);
        sb.append("\r\n");
        for (int i = 0; i < streams.length; i++) {
            if (streams[i] instanceof AudioStream) {
                sb.append("m=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(i)
                        .append("\r\na=rtpmap:111 opus/48000/2\r\na=rtpmap:0 PCMU/8000\r\n");
            } else {
                sb.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(i)
                        .append("\r\na=rtpmap:96 VP8/90000\r\n");
            }
        }
        return sb.toString();
    }

    /** Lets from's local media reach to's remote media, stream by stream of the same kind. */
    private static void route(Connection from, Connection to) {
        for (Stream out : from.streams) {
            for (Stream in : to.streams) {
                if (out.getClass() != in.getClass() || out.localMedia == null || in.remoteMedia == null
                        || !out.localSend || !in.localReceive) {
                    continue;
                }
                if (out instanceof AudioStream) {
                    out.localMedia.audioRoutes.add(new Stream[]{out, in});
                } else {
                    in.remoteMedia.videoSender = out.localMedia;
                }
            }
        }
    }

    private void unroute() {
        for (Stream s : streams) {
            if (s.localMedia != null) {
                for (Stream[] r : s.localMedia.audioRoutes) {
                    if (r[0] == s) s.localMedia.audioRoutes.remove(r);
                }
            }
            if (s.remoteMedia != null) {
                s.remoteMedia.videoSender = null;
            }
        }
        Connection p = peer;
        if (p != null) {
            for (Stream s : p.streams) {
                if (s.localMedia != null) {
                    for (Stream[] r : s.localMedia.audioRoutes) {
                        if (r[1].remoteMedia != null && contains(streams, r[1])) s.localMedia.audioRoutes.remove(r);
                    }
                }
            }
        }
    }

    private static boolean contains(Stream[] streams, Stream s) {
        for (Stream x : streams) if (x == s) return true;
        return false;
    }

    private boolean isEnded() {
        return state == ConnectionState.Closing || state == ConnectionState.Closed
                || state == ConnectionState.Failing || state == ConnectionState.Failed;
    }

    /** Closes this side; the peer sees its connection close as well. */
    public void close() {
        if (isEnded()) return;
        Connection p = peer;
        end(ConnectionState.Closing, ConnectionState.Closed);
        if (p != null && !p.isEnded()) {
            p.end(ConnectionState.Closing, ConnectionState.Closed);
        }
    }

    /** The peer can no longer be reached (its client vanished): this side fails. */
    public void peerLost() {
        if (isEnded()) return;
        error = new Error(-1, new Exception("Connection to peer lost"));
        iceConnectionState = IceConnectionState.Failed;
        for (IAction1<Connection> a : onIceConnectionStateChange) a.invoke(this);
        end(ConnectionState.Failing, ConnectionState.Failed);
    }

    private void end(ConnectionState ending, ConnectionState ended) {
        unroute();
        setState(ending);
        setState(ended);
    }

    private void setState(ConnectionState s) {
        state = s;
        fm.Log.write(fm.LogLevel.Debug, "Connection " + id + " " + s);
        for (IAction1<Connection> a : onStateChange) a.invoke(this);
    }

    /** Audio counts the levels carried; video the frames the peer's camera made while connected. */
    public Future<ConnectionStats> getStats() {
        MediaStreamStats audio = new MediaStreamStats(new MediaSenderStats(0, 0), new MediaReceiverStats(0, 0));
        MediaStreamStats video = audio;
        for (Stream s : streams) {
            if (s instanceof AudioStream) {
                audio = s.stats();
            } else if (state == ConnectionState.Connected) {
                long sent = s.localMedia != null && s.localMedia.getVideoSource() != null ? frames(s.localMedia) : 0;
                long received = s.remoteMedia != null && s.remoteMedia.videoSender != null
                        && s.remoteMedia.videoSender.getVideoSource() != null ? frames(s.remoteMedia.videoSender) : 0;
                video = new MediaStreamStats(new MediaSenderStats(0, sent), new MediaReceiverStats(received, 0));
            }
        }
        Promise<ConnectionStats> promise = new Promise<>();
        promise.resolve(new ConnectionStats(audio, video));
        return promise;
    }

    private long frames(LocalMedia media) {
        return media.getVideoSource().framesSince(connectedAt);
    }
}
