/*
 * Stand-in for the PingManager of the app maker's modified Smack (stock Smack 3.2.1 has no
 * XEP-0199 support): one per connection; it answers <ping xmlns="urn:xmpp:ping"/> requests
 * from the server, and while the connection is logged in it pings the server every minute and
 * logs when no reply comes back.
 */
package org.jivesoftware.smackx.ping;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PingManager {

    public static final String NAMESPACE = "urn:xmpp:ping";
    private static final String TAG = "PingManager";
    private static final long PING_INTERVAL = 60 * 1000;

    private static final Map<Connection, WeakReference<PingManager>> instances =
            new WeakHashMap<Connection, WeakReference<PingManager>>();

    private final Connection connection;
    private Timer timer;

    public static synchronized PingManager getInstanceFor(Connection connection) {
        WeakReference<PingManager> ref = instances.get(connection);
        PingManager manager = ref != null ? ref.get() : null;
        if (manager == null) {
            manager = new PingManager(connection);
            instances.put(connection, new WeakReference<PingManager>(manager));
        }
        return manager;
    }

    private PingManager(Connection conn) {
        connection = conn;
        // The listeners keep this manager alive exactly as long as the connection.
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                connection.sendPacket(IQ.createResultIQ((IQ) packet));
            }
        }, new AndFilter(new PacketTypeFilter(Ping.class), new IQTypeFilter(IQ.Type.GET)));
        connection.addConnectionListener(new ConnectionListener() {
            public void connectionClosed() {
                stopPinging();
            }

            public void connectionClosedOnError(Exception e) {
                stopPinging();
            }

            public void reconnectingIn(int seconds) {
            }

            public void reconnectionSuccessful() {
                startPinging();
            }

            public void reconnectionFailed(Exception e) {
            }
        });
        startPinging();
    }

    private synchronized void startPinging() {
        if (timer != null) {
            return;
        }
        timer = new Timer("Smack Ping", true);
        timer.schedule(new TimerTask() {
            public void run() {
                pingServer();
            }
        }, PING_INTERVAL, PING_INTERVAL);
    }

    private synchronized void stopPinging() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void pingServer() {
        if (!connection.isAuthenticated()) {
            return;
        }
        Ping ping = new Ping();
        ping.setTo(connection.getServiceName());
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
        try {
            connection.sendPacket(ping);
            Packet reply = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            if (reply == null) {
                Log.w(TAG, "No reply to ping from " + connection.getServiceName());
            }
        } catch (Exception e) {
            Log.w(TAG, "Ping failed", e);
        } finally {
            collector.cancel();
        }
    }

    /** The ping request, <iq type="get"><ping xmlns="urn:xmpp:ping"/></iq>. */
    public static class Ping extends IQ {
        public String getChildElementXML() {
            return "<ping xmlns=\"" + NAMESPACE + "\"/>";
        }
    }

    /** Registered in META-INF/smack.providers for ping/urn:xmpp:ping. */
    public static class PingProvider implements IQProvider {
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            int depth = parser.getDepth();
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            }
            return new Ping();
        }
    }
}
