/*
 * Drives Activity_Choose_Contact1 under Robolectric against the stub server's seed of seven users
 * in four departments. Each test reads the list back as text through ContactTestSupport.rows and
 * uses waitFor until the asynchronously loaded rows match. The Server rule starts a fresh stub
 * server per test, and init puts userId1 and isSelectChoose in shared data before each activity
 * opens. isSelectChoose "false" gives the address book (title 通讯录, no complete button), while
 * "true" gives the picker. The tests cover the sync into the GreenDAO database, pinyin search, the
 * department and position filters, multi-picking, the empty-state retry and a user with an empty
 * name.
 */
package com.elbefen.imstarrtc.activity;

import static com.elbefen.imstarrtc.activity.ContactTestSupport.rows;
import static com.elbefen.imstarrtc.activity.ContactTestSupport.tap;
import static com.elbefen.imstarrtc.activity.ContactTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.StartedApp;
import com.elbefen.imstarrtc.adapter.FilterLeftAdapter;
import com.elbefen.imstarrtc.adapter.FilterRightAdapter;
import com.elbefen.imstarrtc.adapter.MsgGroupSettingHeaderAdapter;
import com.elbefen.imstarrtc.bean.GroupDBBean;
import com.elbefen.imstarrtc.bean.GroupMemberBean;
import com.elbefen.imstarrtc.bean.RoleDBBean;
import com.elbefen.imstarrtc.bean.UserTimeDBBean;
import com.elbefen.imstarrtc.greendaodemo.db.DaoMaster;
import com.elbefen.imstarrtc.greendaodemo.db.DaoSession;
import com.elbefen.stubserver.StubServer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The address book / picker on the stand-in server's seed contacts. */
@RunWith(RobolectricTestRunner.class)
public class Activity_Choose_Contact1Test {
    /**
     * The full list as rows() renders it: a bracketed letter is a section header row and each
     * contact reads name(department-position). Counting rows from 0, the positions run [C] 0, 陈静
     * 1, [L] 2, 李娜 3, 刘洋 4, [W] 5, 王强 6, [Y] 7, 杨磊 8, [Z] 9, 赵敏 10 and 张伟 11, the indexes the tap
     * and scroll steps use.
     */
    static final String ALL = "[C] 陈静(市场部-经理) [L] 李娜(技术部-工程师) 刘洋(市场部-专员) [W] 王强(技术部-工程师)"
            + " [Y] 杨磊(客服组-专员) [Z] 赵敏(客服组-专员) 张伟(总部-经理)";
    @Rule
    public final StartedApp.Server server = new StartedApp.Server();
    private Application app;

    @Before
    public void init() {
        app = RuntimeEnvironment.getApplication();
        MLOC.init(app);
        MLOC.saveSharedData(app, "userId1", "100002");
        MLOC.saveSharedData(app, "isSelectChoose", "false");
    }

    /**
     * The member list is reached through a static getter, so it is cleared both before and after
     * each test. Otherwise a member added in one test would show up as already chosen in the next.
     */
    @Before
    @After
    public void clearMembers() {
        MsgGroupSettingHeaderAdapter.getmMembersDatas().clear();
    }

    private static String shown(Activity_Choose_Contact1 a) {
        return rows(a.pinnedAdapter, a.pinned_city_list);
    }

    /**
     * setup() takes the activity through create, start and resume, and waiting for ALL means the
     * server sync has finished and been listed.
     */
    private static Activity_Choose_Contact1 open() throws Exception {
        final Activity_Choose_Contact1 a = Robolectric.buildActivity(Activity_Choose_Contact1.class).setup().get();
        waitFor(ALL, () -> shown(a));
        return a;
    }

    @Test
    public void syncsAllPagesIntoTheDatabaseAndListsPinnedLetterSections() throws Exception {
        Activity_Choose_Contact1 a = open();
        assertEquals("通讯录", ((TextView) a.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.complete_container_btn).getVisibility());

        // Opens the same database file the activity writes, named after userId1 with "_.db", to
        // check what the sync stored: seven users and four departments (总部, 技术部, 市场部, 客服组).
        DaoSession db = new DaoMaster(new DaoMaster.DevOpenHelper(app, "100002_.db").getWritableDatabase()).newSession();
        assertEquals(7, db.getUserDBBeanDao().count());
        assertEquals(4, db.getGroupDBBeanDao().count());
        // The sync stamp is keyed by the user id; it records two pages in all and a usertime in
        // yyyy-MM-dd HH:mm:ss form.
        UserTimeDBBean stamp = db.getUserTimeDBBeanDao().load("100002");
        assertEquals(2, stamp.totalPages);
        assertEquals(1, stamp.currentPages);
        assertTrue(stamp.usertime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        assertTrue(a.pinnedAdapter.isItemViewTypePinned(a.pinnedAdapter.getItemViewType(2)));
        assertFalse(a.pinnedAdapter.isItemViewTypePinned(a.pinnedAdapter.getItemViewType(3)));
        // the side bar's "W" jumps to the W section; scrolled there, the L section header is pinned above 刘洋
        View bar = a.findViewById(R.id.sideBar);
        // 22.5 of 26 equal slots is the middle of the twenty-third, which is W's slot when the bar
        // holds A to Z one per slot.
        float y = bar.getHeight() * (22.5f / 26);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        // Five rows (C, 陈静, L, 李娜, 刘洋) come before the W header, so the jump makes position 5 the
        // first visible one.
        waitFor(5, () -> a.pinned_city_list.getFirstVisiblePosition());
        a.pinned_city_list.setSelection(4);
        // With 刘洋 at position 4 on top, the pinned header is the L section's header at position 2.
        waitFor(2, () -> a.pinned_city_list.getPinnedPosition());
    }

    @Test
    public void searchesByNameInitialsAndFullPinyin() throws Exception {
        Activity_Choose_Contact1 a = open();
        EditText search = a.findViewById(R.id.search_et);
        search.setText("王");
        // Filtering runs at once on the text change, so these asserts need no waitFor.
        assertEquals("[W] 王强(技术部-工程师)", shown(a));
        search.setText("l");
        // "l" matches the pinyin initials of 李娜, 刘洋 and 杨磊 (via lei), and each keeps its own
        // letter section.
        assertEquals("[L] 李娜(技术部-工程师) 刘洋(市场部-专员) [Y] 杨磊(客服组-专员)", shown(a));
        search.setText("yang");
        // "yang" matches a whole pinyin syllable of 刘洋 and of 杨磊.
        assertEquals("[L] 刘洋(市场部-专员) [Y] 杨磊(客服组-专员)", shown(a));
        a.findViewById(R.id.delete_sc_btn).performClick();
        assertEquals(ALL, shown(a));
    }

    /**
     * Any list whose adapter is not a FilterLeftAdapter is read as a FilterRightAdapter of roles.
     */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        if (list.getAdapter() instanceof FilterLeftAdapter) {
            for (GroupDBBean g : ((FilterLeftAdapter) list.getAdapter()).getDatas()) out.add(g.getName());
        } else {
            for (RoleDBBean r : ((FilterRightAdapter) list.getAdapter()).getDatas()) out.add(r.getTitle());
        }
        return out;
    }

    /**
     * The name must be listed: the row view comes from the adapter's getView, and its position is
     * passed as both position and id.
     */
    private static void pick(ListView list, String name) {
        int position = names(list).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void filtersByDepartmentOnTwoLevelsAndByPosition() throws Exception {
        final Activity_Choose_Contact1 a = open();
        ListView level1 = a.findViewById(R.id.lv_show1), level2 = a.findViewById(R.id.lv_show2);
        ListView roles = a.findViewById(R.id.lv_showRole);
        TextView groupTitle = a.findViewById(R.id.tv_group_title);
        // 李娜's department 技术部 sits under 总部: the first level lists 总部's departments
        a.findViewById(R.id.ll_group).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_list_all).getVisibility());
        // The first level starts with a "所有部门" entry ahead of the departments.
        assertEquals(List.of("所有部门", "技术部", "市场部"), names(level1));

        pick(level1, "市场部");
        // The second level for 市场部 holds a back entry, an all-staff entry and its own
        // sub-department 客服组, and the list narrows to 市场部's two people.
        assertEquals(List.of("返回上一级", "所有人员", "客服组"), names(level2));
        waitFor("[C] 陈静(市场部-经理) [L] 刘洋(市场部-专员)", () -> shown(a));
        pick(level2, "客服组");
        // Picking a department with nothing below it closes the filter panel, which 460 showed
        // open.
        assertEquals(View.GONE, a.findViewById(R.id.ll_list_all).getVisibility());
        waitFor("[Y] 杨磊(客服组-专员) [Z] 赵敏(客服组-专员)", () -> shown(a));

        a.findViewById(R.id.ll_group).performClick();
        pick(level2, "返回上一级");
        // Going up from 客服组 makes 市场部 the current level again, so the second list shows 总部's
        // children headed by 所有人员, and the rows return to 市场部's people.
        assertEquals("市场部", groupTitle.getText().toString());
        assertEquals(List.of("所有人员", "技术部", "市场部"), names(level2));
        waitFor("[C] 陈静(市场部-经理) [L] 刘洋(市场部-专员)", () -> shown(a));
        // "所有人员" of 总部: 总部 and every department below it
        pick(level2, "所有人员");
        waitFor(ALL, () -> shown(a));

        a.findViewById(R.id.ll_role).performClick();
        // The position filter lists an all-positions entry first, then the three positions found
        // in the seed.
        assertEquals(List.of("所有职位", "经理", "工程师", "专员"), names(roles));
        pick(roles, "工程师");
        // the rows are loaded aside: the shown ones change only when the main thread takes the load (UPLOAD_LOAD_SUCCESS, 101)
        for (long end = System.currentTimeMillis() + 10000; !a.handler.hasMessages(101); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // Still the full list, because the queued message has not been handled yet.
        assertEquals(ALL, shown(a));
        // Once it is handled, only the two 工程师 remain.
        waitFor("[L] 李娜(技术部-工程师) [W] 王强(技术部-工程师)", () -> shown(a));
        pick(roles, "所有职位");
        waitFor(ALL, () -> shown(a));
        a.findViewById(R.id.ll_group).performClick();
        pick(level1, "所有部门");
        waitFor(ALL, () -> shown(a));
    }

    @Test
    public void picksSeveralAndCompletesWithDataJAWhileMembersStayChosen() throws Exception {
        // Picker mode, with title 选择联系人 and a complete button that stays disabled until someone is
        // picked.
        MLOC.saveSharedData(app, "isSelectChoose", "true");
        GroupMemberBean member = new GroupMemberBean();
        // Member ids carry MLOC.projectTag before the numeric user id; 100002 is 李娜.
        member.setUser_id(MLOC.projectTag + "100002");
        MsgGroupSettingHeaderAdapter.getmMembersDatas().add(member);
        Activity_Choose_Contact1 a = open();
        TextView complete = a.findViewById(R.id.complete_btn);
        assertEquals("选择联系人", ((TextView) a.findViewById(R.id.title_text)).getText().toString());
        assertFalse(a.findViewById(R.id.complete_container_btn).isEnabled());

        // 李娜 is already in the group: shown as chosen and not tappable
        View lina = tap(a.pinnedAdapter, 3, a.pinned_city_list);
        assertEquals(R.drawable.check_layer_list_true_blur,
                shadowOf(((ImageView) lina.findViewById(R.id.choose_users)).getDrawable()).getCreatedFromResId());
        // Tapping an existing member changes nothing, so the button still shows no count.
        assertEquals("完成", complete.getText().toString());

        tap(a.pinnedAdapter, 1, a.pinned_city_list);   // 陈静
        tap(a.pinnedAdapter, 4, a.pinned_city_list);   // 刘洋
        tap(a.pinnedAdapter, 10, a.pinned_city_list);  // 赵敏
        assertEquals("完成(3)", complete.getText().toString());
        // A second tap on 刘洋 unpicks him, which brings the count back to 2 and restores the
        // unchecked drawable.
        View liuyang = tap(a.pinnedAdapter, 4, a.pinned_city_list);
        assertEquals("完成(2)", complete.getText().toString());
        assertEquals(R.drawable.check_layer_list_false,
                shadowOf(((ImageView) liuyang.findViewById(R.id.choose_users)).getDrawable()).getCreatedFromResId());
        assertTrue(a.findViewById(R.id.complete_container_btn).isEnabled());

        a.findViewById(R.id.complete_container_btn).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result extra data_JA is a JSON array holding only the two remaining picks, each with
        // a numeric user_id and a name.
        JSONArray picked = new JSONArray(shadowOf(a).getResultIntent().getStringExtra("data_JA"));
        assertEquals(2, picked.length());
        assertEquals(100005, picked.getJSONObject(0).getInt("user_id"));
        assertEquals("陈静", picked.getJSONObject(0).getString("name"));
        assertEquals(100007, picked.getJSONObject(1).getInt("user_id"));
        assertEquals("赵敏", picked.getJSONObject(1).getString("name"));
    }

    @Test
    public void anEmptyFirstLoadShowsEmptyAndItsRetrySyncsFromTheServer() throws Exception {
        MLOC.saveSharedData(app, "isSelectChoose", "true");
        // A port from a server that was started and stopped has nothing listening, so the first
        // load through MLOC.apiUrl fails.
        int dead = StubServer.start(0);
        StubServer.stop(dead);
        MLOC.apiUrl = "http://127.0.0.1:" + dead;
        // create() alone runs first so that ll_show can be held before the empty layout takes its
        // place; the other lifecycle steps follow.
        ActivityController<Activity_Choose_Contact1> controller = Robolectric.buildActivity(Activity_Choose_Contact1.class).create();
        final Activity_Choose_Contact1 a = controller.get();
        final View list = a.findViewById(R.id.ll_show);
        controller.start().resume().visible();
        // the empty layout takes the place of the list part, the last child of the screen
        final ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        waitFor("暂无数据，点击刷新", () -> {
            View last = root.getChildAt(root.getChildCount() - 1);
            return last instanceof TextView ? ((TextView) last).getText().toString() : "";
        });
        // The list part has been detached from the screen.
        assertEquals(null, list.getParent());
        View retry = root.getChildAt(root.getChildCount() - 1);

        // With apiUrl pointed at the live server, the retry tap loads the seed, and the list part
        // is put back.
        MLOC.apiUrl = "http://127.0.0.1:" + server.port;
        retry.performClick();
        waitFor(ALL, () -> shown(a));
        waitFor(true, () -> list.getParent() != null);
        // Picking still works after the retry: position 6 is 王强.
        tap(a.pinnedAdapter, 6, a.pinned_city_list);   // 王强
        assertEquals("完成(1)", ((TextView) a.findViewById(R.id.complete_btn)).getText().toString());
    }

    @Test
    public void aUserWithAnEmptyNameLeavesTheOthersListedInBothPickers() throws Exception {
        // The seed file is read relative to the working directory, edited, and written to a temp
        // file for this server only.
        JSONObject seed = JSON.parseObject(Files.readString(Paths.get("stubs/com/elbefen/stubserver/seed.json")));
        seed.getJSONArray("users").getJSONObject(0).put("real_name", "");   // 张伟, on page 1 with four others
        File file = File.createTempFile("seed", ".json");
        Files.writeString(file.toPath(), seed.toJSONString());
        // stubserver.seed is cleared straight after start so that later servers get the default
        // seed.
        System.setProperty("stubserver.seed", file.getPath());
        int port = StubServer.start(0);
        System.clearProperty("stubserver.seed");
        System.setProperty("imstarrtc.server", "http://127.0.0.1:" + port);
        // MLOC.init runs again now that imstarrtc.server names this server rather than the rule's.
        MLOC.init(app);
        try {
            final Activity_Choose_Contact1 a = Robolectric.buildActivity(Activity_Choose_Contact1.class).setup().get();
            // 张伟 drops out of both pickers while the other six stay, sections included.
            waitFor(ALL.replace(" 张伟(总部-经理)", ""), () -> shown(a));
            final Activity_Choose_Contact older = Robolectric.buildActivity(Activity_Choose_Contact.class).setup().get();
            waitFor(ALL.replace(" 张伟(总部-经理)", ""), () -> rows(older.pinnedAdapter, older.pinned_city_list));
        } finally {
            // This server and the temp seed are removed even when an assert fails; the rule's own
            // server stops separately.
            StubServer.stop(port);
            file.delete();
        }
    }
}
