package com.library.common.enums;

import java.util.Collections;
import java.util.List;
import java.util.Random;

public enum TimeHost {
    HOST10("wwv.nist.gov"),
    HOST11("time-a.timefreq.bldrdoc.gov"),
    HOST12("time-b.timefreq.bldrdoc.gov"),
    HOST13("time-c.timefreq.bldrdoc.gov"),
    HOST14("time.nist.gov"),
    HOST15("utcnist.colorado.edu"),
    HOST16("utcnist2.colorado.edu");

    private static Random random;
    private String val;

    TimeHost(String val) {
        this.val = val;
    }

    public String getHost() {
        return this.val;
    }

    public static void shuffle(List<TimeHost> lst) {
        if (random == null) {
            random = new Random();
        }
        for (int i = lst.size(); i > 1; i--) {
            swap(lst, i - 1, random.nextInt(i));
        }
    }

    private static void swap(List<TimeHost> lst, int i, int j) {
        Collections.swap(lst, i, j);
    }
}
