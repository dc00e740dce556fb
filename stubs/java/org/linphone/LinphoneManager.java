// Stand-in for linphone-android's LinphoneManager and the SIP core under it (the SIP engine), and for the SIP
// server and the video door stations behind it; none can be had here. It runs in-process and never opens a
// connection: it keeps the registration and the one call, a called station rings for RING_MS and then answers,
// and receiveCall (the entry point for tests and the start) lets a station ring the registered account.
// States carry the engine's numbers and reach the listener at once; the far side acts on the main looper.
// Call it on the main thread.
package org.linphone;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LinphoneManager {
    public static final int IncomingReceived = 1, OutgoingInit = 2, Connected = 6, StreamsRunning = 7,
            CallEnd = 13, CallReleased = 18;
    /** How long a called door station rings before it answers. */
    public static final long RING_MS = 2000;

    public interface CallStateListener {
        void callState(Call call, int state, String message);
    }

    public static class Call {
        /** The far side's SIP account. */
        public final String peer;
        public final boolean outgoing;
        /** When the call was set up, in ms; unique per call. */
        public final long connTime;
        int state;

        Call(String peer, boolean outgoing, long connTime) {
            this.peer = peer;
            this.outgoing = outgoing;
            this.connTime = connTime;
        }

        public int getState() {
            return state;
        }
    }

    private static LinphoneManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CallStateListener listener;
    private Context context;
    private String account;
    private Call call;
    private Ringtone ringtone;
    private long lastConnTime;

    public static synchronized LinphoneManager getInstance() {
        if (instance == null) {
            instance = new LinphoneManager();
        }
        return instance;
    }

    public void setCallStateListener(CallStateListener listener) {
        this.listener = listener;
    }

    /** false when the SIP server refuses the account: no account or no password. */
    public boolean register(Context context, String account, String password, String domain) {
        unregister();
        if (account == null || account.isEmpty() || password == null || password.isEmpty()) {
            return false;
        }
        this.context = context.getApplicationContext();
        this.account = account;
        Log.i("LinphoneManager", "sip:" + account + "@" + domain + " registered");
        return true;
    }

    public void unregister() {
        terminateCall();
        account = null;
    }

    /** The call in progress, null when there is none. */
    public Call getCurrentCall() {
        return call;
    }

    /** Calls sip:user@host[:port]; null when not registered, a call is up or the address is not one. */
    public Call newOutgoingCall(String sipUri, String displayName) {
        int at = sipUri == null ? -1 : sipUri.indexOf('@');
        String peer = at > 4 && sipUri.startsWith("sip:") ? sipUri.substring(4, at) : null;
        if (account == null || call != null || peer == null || peer.equals(account)) {
            return null;
        }
        Log.i("LinphoneManager", displayName + " calls " + sipUri);
        final Call outgoing = newCall(peer, true);
        setState(outgoing, OutgoingInit, "Starting outgoing call");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (outgoing == call && outgoing.state == OutgoingInit) {
                    setState(outgoing, Connected, "Connected");
                    setState(outgoing, StreamsRunning, "Streams running");
                }
            }
        }, RING_MS);
        return outgoing;
    }

    /** A door station with this SIP account calls the registered account; the call's connTime, 0 when
     * not registered or a call is up. */
    public long receiveCall(String stationSipAccount) {
        if (account == null || call != null) {
            return 0;
        }
        Call incoming = newCall(stationSipAccount, false);
        setState(incoming, IncomingReceived, "Incoming call");
        if (incoming == call && incoming.state == IncomingReceived) {
            ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) {
                ringtone.play();
            }
        }
        return incoming.connTime;
    }

    public void acceptCall() {
        if (call != null && !call.outgoing && call.state == IncomingReceived) {
            stopRinging();
            setState(call, Connected, "Connected");
            setState(call, StreamsRunning, "Streams running");
        }
    }

    /** Declines, cancels or hangs up the call in progress. */
    public void terminateCall() {
        Call ended = call;
        if (ended == null) {
            return;
        }
        stopRinging();
        call = null;
        setState(ended, CallEnd, "Call terminated");
        setState(ended, CallReleased, "Call released");
    }

    public void stopRinging() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    private Call newCall(String peer, boolean outgoing) {
        lastConnTime = Math.max(System.currentTimeMillis(), lastConnTime + 1);
        call = new Call(peer, outgoing, lastConnTime);
        return call;
    }

    private void setState(Call c, int state, String message) {
        c.state = state;
        if (listener != null) {
            listener.callState(c, state, message);
        }
    }
}
