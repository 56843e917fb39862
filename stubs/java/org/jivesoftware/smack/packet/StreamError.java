/*
 * Stand-in for the StreamError of the app maker's modified Smack, in place of Smack 3.2.1's own
 * (same members). Smack 3.2.1's PacketParserUtils.parseStreamError makes a StreamError of every
 * child of <stream:error> and keeps the last one, so ejabberd's conflict,
 * <conflict/><text>Replaced by new connection</text>, reads as the code "text": neither the app's
 * connection listener nor Smack's ReconnectionManager then sees the conflict, and the two logins
 * of the same resource keep replacing each other. Here a <text/> child keeps the condition read
 * before it in the same stream error (the reader thread parses one stream error, then stops).
 */
package org.jivesoftware.smack.packet;

public class StreamError {

    private static final ThreadLocal<String> condition = new ThreadLocal<String>();

    private String code;

    public StreamError(String code) {
        // Unlike Smack's own StreamError, which keeps the code as given, "text" here keeps this
        // thread's earlier condition.
        if (!"text".equals(code) || condition.get() == null) {
            condition.set(code);
        }
        this.code = condition.get();
    }

    public String getCode() {
        return code;
    }

    public String toString() {
        return "stream:error (" + code + ")";
    }
}
