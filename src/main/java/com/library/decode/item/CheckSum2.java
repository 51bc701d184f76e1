package com.library.decode.item;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CheckSum2 {
    private String time, time2;
    private int[] mWeights = new int[]{2, 6, 9, 6, 1, 2, 3, 4, 3, 1, 3, 1, 5, 7, 4,
            3, 8, 5, 7, 9, 4, 2, 7, 4, 2, 1, 8, 5, 6, 7};
    private Context context;
    private String sum, sum_new;

    public CheckSum2() {
        setTime();
    }

    public CheckSum2(Context context) {
        this.context = context;
        setTime();
    }

    public CheckSum2(String str) {
        setSum(str);
    }

    private void setTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
        SimpleDateFormat sdf_all = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate =  new Date(System.currentTimeMillis());
        String date = sdf.format(curDate); //获取当前时间
        String dateAll = sdf_all.format(curDate);
        this.time = date;
        this.time2 = dateAll;
        setSum(date);
    }

    private void setSum(String str) {
        myLog("str", str);
        int summ = 0;
        int cs = 0;
        String tem = "";
        int[] a = new int[str.length()];
        for (int i = 0; i < str.length(); i++) {
            tem = str.substring(i, i + 1);
            int temp = getnumber(tem);
            a[i] = mWeights[i] * temp;
            myLog(mWeights[i] + "*" + tem + "=", a[i] + "");
        }

        for (int j = 0; j < str.length(); j++) {
            if (a[j] != 0) {
                cs = cs + a[j];
                summ = summ + a[j];
                cs = cs % 36;
            }
        }
        myLog("summ", summ + "");
        String test;
        if (cs < 10) {
            test = String.valueOf(cs);
        } else {
            test = String.valueOf((char) (cs + 55));
        }
        myLog("cs", test + "");
        sum = test;
        sum_new = getSun2New(cs);
    }

    private String getSun2New(int code) {
        String sun = "";
        char[] dataCol = "AC23456789ABCDEFGHXJKLMNZPQRSTUVWXYZ".toCharArray();
        sun += dataCol[code];
        return sun;
    }

    public void resetTime() {
        setTime();
    }

    public String getTime() {
        return time;
    }

    public String getTime2() {
        return time2;
    }

    public String getSum() {
        return sum;
    }

    public String getSumNew() {
        return sum_new;
    }

    private int getnumber(String num) {
        int i = 0;
        if (num.equals("0")) {
            i = 0;
        } else if (num.equals("1")) {
            i = 1;
        } else if (num.equals("2")) {
            i = 2;
        } else if (num.equals("3")) {
            i = 3;
        } else if (num.equals("4")) {
            i = 4;
        } else if (num.equals("5")) {
            i = 5;
        } else if (num.equals("6")) {
            i = 6;
        } else if (num.equals("7")) {
            i = 7;
        } else if (num.equals("8")) {
            i = 8;
        } else if (num.equals("9")) {
            i = 9;
        } else if (num.equals("a") || num.equals("A")) {
            i = 10;
        } else if (num.equals("b") || num.equals("B")) {
            i = 11;
        } else if (num.equals("c") || num.equals("C")) {
            i = 12;
        } else if (num.equals("d") || num.equals("D")) {
            i = 13;
        } else if (num.equals("e") || num.equals("E")) {
            i = 14;
        } else if (num.equals("f") || num.equals("F")) {
            i = 15;
        } else if (num.equals("g") || num.equals("G")) {
            i = 16;
        } else if (num.equals("h") || num.equals("H")) {
            i = 17;
        } else if (num.equals("i") || num.equals("I")) {
            i = 18;
        } else if (num.equals("j") || num.equals("J")) {
            i = 19;
        } else if (num.equals("k") || num.equals("K")) {
            i = 20;
        } else if (num.equals("l") || num.equals("L")) {
            i = 21;
        } else if (num.equals("m") || num.equals("M")) {
            i = 22;
        } else if (num.equals("n") || num.equals("N")) {
            i = 23;
        } else if (num.equals("o") || num.equals("O")) {
            i = 24;
        } else if (num.equals("p") || num.equals("P")) {
            i = 25;
        } else if (num.equals("q") || num.equals("Q")) {
            i = 26;
        } else if (num.equals("r") || num.equals("R")) {
            i = 27;
        } else if (num.equals("s") || num.equals("S")) {
            i = 28;
        } else if (num.equals("t") || num.equals("T")) {
            i = 29;
        } else if (num.equals("u") || num.equals("U")) {
            i = 30;
        } else if (num.equals("v") || num.equals("V")) {
            i = 31;
        } else if (num.equals("w") || num.equals("W")) {
            i = 32;
        } else if (num.equals("x") || num.equals("X")) {
            i = 33;
        } else if (num.equals("y") || num.equals("Y")) {
            i = 34;
        } else if (num.equals("z") || num.equals("Z")) {
            i = 35;
        }
        return i;
    }

    private void myLog(String tag, String message) {
    }
}
