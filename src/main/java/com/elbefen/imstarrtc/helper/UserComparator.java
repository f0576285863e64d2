/*
 * Orders PinYinContent entries by pyhead in descending order: o1 comes first when its pyhead
 * compares greater.
 */
package com.elbefen.imstarrtc.helper;

import com.elbefen.imstarrtc.adapter.PinYinContent;

import java.util.Comparator;

public class UserComparator implements Comparator<PinYinContent> {

    @Override
    public int compare(PinYinContent o1, PinYinContent o2) {
        if(o1.pyhead.compareTo(o2.pyhead)<0){

            return 1;

        } else if(o1.pyhead.compareTo(o2.pyhead)>0){

            return -1;

        }else{
            return 0;
        }
    }
}
