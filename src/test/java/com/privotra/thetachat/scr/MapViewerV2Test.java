/*
 * Checks sending and viewing a location in a chat. A GPS fix is simulated before the app starts,
 * the location picker is opened from the media panel, and the test checks the coordinates of the
 * extension the peer receives. Then the peer sends a location, and opening its line shows the
 * coordinates in the map area, with the send button hidden.
 */
package com.privotra.thetachat.scr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privotra.thetachat.ChatPair;
import com.privotra.thetachat.scr.fragment.ChatScr;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.LocationInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapViewerV2Test {
    @Test
    public void myLocationIsPickedAndSentAndTheReceiverSeesItsOnTheMap() throws Exception {
        // The fix is placed in the shadow location manager before the app starts, so the picker
        // finds a GPS position at once.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(10.7769);
        here.setLongitude(106.7009);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);

        ChatPair p = ChatPair.start();
        ChatScr chat = p.openFromChatList("where are you?");
        chat.mLayout.findViewById(R.id.btn_media).performClick();
        chat.mLayout.findViewById(R.id.btn_location).performClick();
        p.host.runUntil(MapViewerV2.class, 5000);
        View send = p.host.current.findViewById(R.id.btn_send);
        // Waits up to 5 s, until the picker has a position and shows its send button.
        p.until(() -> send.getVisibility() == View.VISIBLE, 5000);
        send.performClick();
        LocationInfo sent = (LocationInfo) p.received(m -> m.getExtension(LocationInfo.NAMESPACE) != null)
                .getExtension(LocationInfo.NAMESPACE);
        // The extension carries the latitude in x and the longitude in y; both must match within
        // 1e-9.
        assertEquals(10.7769, sent.x, 1e-9);
        assertEquals(106.7009, sent.y, 1e-9);
        // After sending, the picker closes and the tabs come back.
        p.host.runUntil(MyTabActivity.class, 5000);

        // the other side's location, opened from its line
        Message m = new Message(p.host.service.getAccountUserFullJid(), Message.Type.chat);
        m.addExtension(new LocationInfo(48.8584, 2.2945));
        p.peer.sendPacket(m);
        // Picks the first line of type 8 that was received, not sent, and taps its image to open
        // the map.
        ChatPair.row(chat, p.line(chat, l -> l.type == 8 && !l.sendOut)).findViewById(R.id.image_view).performClick();
        p.host.runUntil(MapViewerV2.class, 5000);
        MapViewerV2 map = (MapViewerV2) p.host.current;
        assertEquals(map.getString(R.string.outgoing_location), ((TextView) map.findViewById(R.id.title)).getText().toString());
        // The first child of the map fragment's view is read as a TextView that shows the plotted
        // point.
        TextView drawn = (TextView) ((ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getChildAt(0);
        // Waits until the drawn text starts with "48.8584, 2.2945"; the next check also wants the
        // pair in parentheses.
        p.until(() -> drawn.getText().toString().startsWith("48.8584, 2.2945"), 5000);
        assertTrue(drawn.getText().toString().contains("(48.8584, 2.2945)"));
        // A received location can only be viewed, so the send button is gone.
        assertEquals(View.GONE, map.findViewById(R.id.btn_send).getVisibility());
    }
}
