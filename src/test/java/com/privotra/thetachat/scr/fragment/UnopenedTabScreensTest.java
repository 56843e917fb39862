/*
 * Starts tab screens directly and checks what they do, with a fresh registered account logged in
 * before each test. Screens are pushed with launch from an existing tab fragment, or added with a
 * fragment transaction. Results are read from the service's room info, from the newest visible
 * alert and from fragment fields. Helpers follow the More tab tests: lookup by container id plus
 * simple name, a polling waitFor, and an alert accessor that yields null unless a non-progress
 * alert is showing.
 */
package com.privotra.thetachat.scr.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;

import com.privotra.thetachat.AppHost;
import com.privotra.thetachat.TestAccounts;
import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.scr.MyTabActivity;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.SplashSrceen;
import com.privotra.thetachat.scr.tab.MoreTab;
import com.privotra.thetachat.widget.TabFragment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The tab screens nothing in the app opens (EditRoomScr, FacebookScr, NotificationBar), started here. */
@RunWith(RobolectricTestRunner.class)
public class UnopenedTabScreensTest {
    /**
     * Each test instance gets its own host, since JUnit builds a new instance per test.
     */
    private final AppHost host = new AppHost();

    @Before
    public void startLoggedIn() throws Exception {
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        // Nulling the static instance makes LocalBroadcastManager build a new manager, so earlier
        // tests' receivers miss this test's broadcasts.
        lbm.set(null, null);
        TestAccounts.register().install(RuntimeEnvironment.getApplication());
        host.start(SplashSrceen.class);
        host.runUntil(MyTabActivity.class, 15000);
        // Login is awaited apart from the activity, and the null check stops isLoggedIn from being
        // called before the service exists.
        waitFor(() -> host.service != null && host.service.isLoggedIn(), 20000);
    }

    private MyTabActivity tabs() {
        return (MyTabActivity) host.current;
    }

    private <T extends TabFragment> T screen(Class<T> cls, int container) {
        return cls.cast(tabs().getSupportFragmentManager().findFragmentByTag(container + cls.getSimpleName()));
    }

    private void waitFor(Callable<Boolean> cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.call() && System.currentTimeMillis() < end)
            host.run(100);
        assertTrue(host.describe(), cond.call());
    }

    private void addByNumber(EditRoomScr edit, String phone) throws Exception {
        ListView rows = (ListView) edit.getView().findViewById(android.R.id.list);
        // The row count is taken before typing, so the wait needs exactly one new row from this
        // number.
        int before = rows.getAdapter().getCount();
        ((EditText) edit.getView().findViewById(R.id.tv_contact)).setText(phone);
        edit.getView().findViewById(R.id.btn_add).performClick();
        waitFor(() -> rows.getAdapter().getCount() == before + 1, 10000);
    }

    private static AlertDialog alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null for a closed dialog or a progress dialog, so waitFor(() -> alert() != null)
        // keeps polling until a real answer shows.
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }

    @Test
    public void editRoomCreatesARoomWithMembersByNumberThenAddsOne() throws Exception {
        TestAccounts a = TestAccounts.register(), b = TestAccounts.register(), c = TestAccounts.register();
        ChatListScr chats = screen(ChatListScr.class, R.id.tab_chats_container);
        // Built with only the parent tag, the screen makes a new room.
        chats.launch(new EditRoomScr(chats.getTag()));
        host.run(300);
        EditRoomScr edit = screen(EditRoomScr.class, R.id.tab_chats_container);
        addByNumber(edit, a.phone);
        addByNumber(edit, b.phone);
        ((EditText) edit.getView().findViewById(R.id.et_room_name)).setText("Team");
        edit.getView().findViewById(R.id.btn_create).performClick();
        waitFor(() -> screen(ChatScr.class, R.id.tab_chats_container) != null, 20000);
        String room = screen(ChatScr.class, R.id.tab_chats_container).mTalk.target;
        // The room counts three members: the two added by number and the logged-in user.
        waitFor(() -> host.service.getRoomInfo(room) != null && host.service.getRoomInfo(room).memberList.size() == 3, 10000);

        ChatScr chat = screen(ChatScr.class, R.id.tab_chats_container);
        // Built with the room id, the screen adds members to that room.
        chat.launch(new EditRoomScr(chat.getTag(), room));
        host.run(300);
        EditRoomScr more = screen(EditRoomScr.class, R.id.tab_chats_container);
        addByNumber(more, c.phone);
        more.getView().findViewById(R.id.btn_create).performClick();
        waitFor(() -> alert() != null, 20000);
        // Adding one number reports "1 members added.".
        assertEquals("1 members added.", String.valueOf(shadowOf(alert()).getMessage()));
        boolean found = false;
        for (Contact m : host.service.getRoomInfo(room).memberList)
            found |= c.user.equals(m.getUsername());
        assertTrue(found);
    }

    @Test
    public void facebookScreenClosesWhenConnectedAndNotificationBarCountsSenders() throws Exception {
        tabs().changeTab(MoreTab.TAG);
        host.run(300);
        MoreScr more = screen(MoreScr.class, R.id.tab_more_container);
        more.launch(new FacebookScr(more.getTag()));
        host.run(300);
        FacebookScr fb = screen(FacebookScr.class, R.id.tab_more_container);
        LocalBroadcastManager.getInstance(tabs()).sendBroadcastSync(new Intent("ccping.lost_connection"));
        // After lost_connection, done shows the connect-failure alert.
        fb.getView().findViewById(R.id.btn_done).performClick();
        waitFor(() -> alert() != null, 5000);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connect_server_fail),
                String.valueOf(shadowOf(alert()).getMessage()));
        alert().dismiss();
        // After conn_success, done closes FacebookScr and the More tab shows again.
        LocalBroadcastManager.getInstance(tabs()).sendBroadcastSync(new Intent("ccping.xmpp.conn_success"));
        fb.getView().findViewById(R.id.btn_done).performClick();
        host.run(300);
        assertNull(screen(FacebookScr.class, R.id.tab_more_container));
        assertTrue(screen(MoreScr.class, R.id.tab_more_container).isVisible());

        NotificationBar bar = new NotificationBar();
        // NotificationBar is added by hand to the More container, and the run lets it build its
        // view.
        tabs().getSupportFragmentManager().beginTransaction().add(R.id.tab_more_container, bar).commit();
        host.run(200);
        assertNotNull(bar.getView());
        bar.setIncommingMess("a@localhost");
        bar.setIncommingMess("a@localhost");
        // The same sender reported twice is counted 2 in mRecipiants.
        assertEquals(Integer.valueOf(2), bar.mRecipiants.get("a@localhost"));
    }
}
