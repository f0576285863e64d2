package com.elbefen.imstarrtc.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDebug;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elbefen.imstarrtc.R;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Waiting for the pickers' worker threads, and the rows of a picker list as shown. */
final class ContactTestSupport {
    private ContactTestSupport() {
    }

    static <T> void waitFor(T expected, Supplier<T> actual) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!expected.equals(actual.get()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertEquals(expected, actual.get());
    }

    /** Each row's text: "[label]" for a section header, else the contact's name, then its other line. */
    static String rows(ListAdapter adapter, ViewGroup parent) {
        List<String> out = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, parent);
            TextView head = row == null ? null : (TextView) row.findViewById(R.id.content_tv);
            if (row == null) {
                out.add("?");
            } else if (head != null) {
                out.add("[" + head.getText() + "]");
            } else {
                out.add(text(row, R.id.user_name) + "(" + text(row, R.id.user_group) + text(row, R.id.user_role) + ")");
            }
        }
        return String.join(" ", out);
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /** How many connections to the app's database file name are open. */
    static long openConnections(String name) {
        String path = RuntimeEnvironment.getApplication().getDatabasePath(name).getPath();
        return SQLiteDebug.getDatabaseInfo().dbStats.stream().filter(d -> d.dbName.equals(path)).count();
    }

    /** Taps the contact row at position as the list would show it. */
    static View tap(ListAdapter adapter, int position, ViewGroup parent) {
        View row = adapter.getView(position, null, parent);
        row.findViewById(R.id.item_main_contact).performClick();
        return row;
    }
}
