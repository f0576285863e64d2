/*
 * Sorts contacts with UserComparator and checks that the order follows the pinyin initials alone,
 * descending.
 */
package com.elbefen.imstarrtc.helper;

import static org.junit.Assert.assertEquals;

import com.elbefen.imstarrtc.adapter.PinYinContent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UserComparatorTest {

    private static PinYinContent contact(String pyhead, String name) {
        // Only the initials and the name vary; the second argument is the first initial and the
        // other arguments are fixed.
        return new PinYinContent(pyhead, pyhead.substring(0, 1), name, null, null, "", 0, "", false, false, 0);
    }

    /** Contacts go by their initials from Z to A, like JsonComparator, whose list the picker reads back to front. */
    @Test
    public void ordersContactsByInitialsFromZToA() {
        List<PinYinContent> list = new ArrayList<>(Arrays.asList(contact("LN", "李娜"), contact("ZW", "张伟"),
                contact("CJ", "陈静"), contact("LY", "刘洋")));
        Collections.sort(list, new UserComparator());
        List<String> names = new ArrayList<>();
        for (PinYinContent p : list) names.add(p.name);
        assertEquals(Arrays.asList("张伟", "刘洋", "李娜", "陈静"), names);
        // Equal initials compare as 0 whatever the names are, so a stable sort keeps such contacts
        // in input order.
        assertEquals(0, new UserComparator().compare(contact("WQ", "王强"), contact("WQ", "吴琪")));
    }
}
