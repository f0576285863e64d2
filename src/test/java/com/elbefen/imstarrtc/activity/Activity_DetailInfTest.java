/*
 * Covers the contact card screen: opening it from the address book, showing a contact's fields,
 * dialling, starting a private chat, hiding the chat button on one's own card and closing on an
 * unknown id. init signs in user 100001 and opens that user's database before each test. The tests
 * that build cards by id first open the address book and wait for its full list.
 * MsgGroupSettingHeaderAdapter keeps a static member list shared across screens, so clearMembers
 * empties it after every test.
 */
package com.elbefen.imstarrtc.activity;

import static com.elbefen.imstarrtc.activity.ContactTestSupport.openConnections;
import static com.elbefen.imstarrtc.activity.ContactTestSupport.rows;
import static com.elbefen.imstarrtc.activity.ContactTestSupport.tap;
import static com.elbefen.imstarrtc.activity.ContactTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.StartedApp;
import com.elbefen.imstarrtc.adapter.MsgGroupSettingHeaderAdapter;
import com.elbefen.imstarrtc.bean.GroupMemberBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The contact card, opened from the address book or by id, on the stand-in server's seed contacts. */
@RunWith(RobolectricTestRunner.class)
public class Activity_DetailInfTest {
    @Rule
    public final StartedApp.Server server = new StartedApp.Server();
    private Application app;

    @Before
    public void init() {
        app = RuntimeEnvironment.getApplication();
        MLOC.init(app);
        // Set before initDB, so the database that opens belongs to 100001; its file name is the
        // 100001_.db that openConnections counts later.
        MLOC.userId = "100001";
        MLOC.userName = "张伟";
        MLOC.initDB(app);
    }

    /**
     * Builds the address book from the given intent and blocks until its list shows every seed
     * contact.
     */
    private static Activity_Choose_Contact1 addressBook(Intent intent) throws Exception {
        final Activity_Choose_Contact1 a = Robolectric.buildActivity(Activity_Choose_Contact1.class, intent).setup().get();
        waitFor(Activity_Choose_Contact1Test.ALL, () -> rows(a.pinnedAdapter, a.pinned_city_list));
        return a;
    }

    private static String text(Activity_DetailInf d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Opens a card for a numeric id passed as the int extra "id", without going through the
     * address book.
     */
    private Activity_DetailInf card(int id) {
        return Robolectric.buildActivity(Activity_DetailInf.class, new Intent(app, Activity_DetailInf.class).putExtra("id", id)).setup().get();
    }

    /**
     * The member list is static, so an entry added by one test would otherwise still be there in
     * the next.
     */
    @After
    public void clearMembers() {
        MsgGroupSettingHeaderAdapter.getmMembersDatas().clear();
    }

    @Test
    public void addressBookTapOpensTheCardOfThatContact() throws Exception {
        // a settings screen left 王强 among its members: in the address book that marks nothing
        GroupMemberBean left = new GroupMemberBean();
        left.setUser_id(MLOC.projectTag + "100003");
        MsgGroupSettingHeaderAdapter.getmMembersDatas().add(left);
        Activity_Main_IM main = Robolectric.buildActivity(Activity_Main_IM.class).setup().get();
        // The launcher's contacts button starts the address book, which is then built from that
        // very intent.
        main.findViewById(R.id.main_contacts_btn).performClick();
        Intent book = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_Choose_Contact1.class.getName(), book.getComponent().getClassName());
        Activity_Choose_Contact1 a = addressBook(book);

        // Tapping position 6 starts the card activity, whose intent is taken from the
        // started-activity queue.
        tap(a.pinnedAdapter, 6, a.pinned_city_list);   // 王强
        Intent cardIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_DetailInf.class.getName(), cardIntent.getComponent().getClassName());
        Activity_DetailInf d = Robolectric.buildActivity(Activity_DetailInf.class, cardIntent).setup().get();
        // The card shows the tapped contact, unaffected by the member entry left in the settings
        // list.
        assertEquals("王强", text(d, R.id.tv_name));
    }

    @Test
    public void cardShowsTheContactDialsAndStartsAPrivateChat() throws Exception {
        // Stores the signed-in id under the shared-data key userId1 before any screen reads it.
        MLOC.saveSharedData(app, "userId1", "100001");
        addressBook(new Intent(app, Activity_Choose_Contact1.class));
        Activity_DetailInf d = card(100003);
        assertEquals("王强", text(d, R.id.tv_name));
        // tv_1 to tv_8 hold department, position, phone, gender, an empty field, a building and
        // email; tv_7 is not checked.
        assertEquals("技术部", text(d, R.id.tv_1));
        assertEquals("工程师", text(d, R.id.tv_2));
        assertEquals("13800000003", text(d, R.id.tv_3));
        assertEquals("男", text(d, R.id.tv_4));
        assertEquals("", text(d, R.id.tv_5));
        assertEquals("二号楼", text(d, R.id.tv_6));
        assertEquals("wangqiang@example.com", text(d, R.id.tv_8));
        assertEquals(View.VISIBLE, d.findViewById(R.id.send).getVisibility());
        // the card scrolls the chat button into the window
        View send = d.findViewById(R.id.send);
        // Asks the card to bring the button's whole rectangle on screen, and idles so the scroll
        // runs. The check then requires the full button height to be visible.
        send.requestRectangleOnScreen(new Rect(0, 0, send.getWidth(), send.getHeight()), true);
        ShadowLooper.idleMainLooper();
        Rect shown = new Rect();
        assertTrue(send.getGlobalVisibleRect(shown) && shown.height() == send.getHeight());

        d.findViewById(R.id.ll_tel).performClick();
        // The phone row asks for confirmation first, and only the dialog's confirm button starts
        // the dial intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogsure).performClick();
        Intent dial = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI is "tel:" followed by the shown phone number.
        assertEquals("tel:13800000003", dial.getDataString());

        d.findViewById(R.id.send).performClick();
        // The chat starts asynchronously, so the test polls until a started activity is queued.
        waitFor(true, () -> shadowOf(d).peekNextStartedActivity() != null);
        Intent chat = shadowOf(d).getNextStartedActivity();
        assertEquals(C2CActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("100003", chat.getStringExtra("session_id"));
        assertEquals("100003", chat.getStringExtra("group_id"));
        // conversation_id here is the signed-in 100001 followed by the contact's 100003.
        assertEquals("100001100003", chat.getStringExtra("conversation_id"));
        // Starting the chat also creates a history entry for the contact.
        assertNotNull(StartedApp.history("100003"));
    }

    @Test
    public void ownCardHasNoChatButtonAndAnUnknownIdCloses() throws Exception {
        MLOC.saveSharedData(app, "userId1", "100001");
        addressBook(new Intent(app, Activity_Choose_Contact1.class));
        // Counts the open connections to the signed-in user's database before any card is built,
        // for comparison afterwards.
        long open = openConnections("100001_.db");
        assertEquals(View.GONE, card(100001).findViewById(R.id.send).getVisibility());
        // 999999 is not among the seed contacts, so the card shows a toast and finishes during
        // setup.
        Activity_DetailInf unknown = card(999999);
        assertTrue(unknown.isFinishing());
        assertEquals("没有找到这个用户", ShadowToast.getTextOfLatestToast());
        // each card closes the database it read
        assertEquals(open, openConnections("100001_.db"));
    }
}
