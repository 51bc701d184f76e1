/*
 * Holds the server page name for each DI request as a constant, with a matching version string per
 * request in the nested VER interface.
 */
package com.library.common;

/**
 * 接口連結資料
 */

public interface API {

    String DI0505 = "DI0505_.aspx";
    String DI0507 = "DI0507_.aspx";
    String DI0508 = "DI0508_.aspx";
    String DI0510 = "DI0510_.aspx";
    String DI0511 = "DI0511_.aspx";
    String DI0512 = "DI0512_.aspx";
    String DI0513 = "DI0513_.aspx";
    String DI0515 = "DI0515_.aspx";

    /**
     * Keys mirror the outer constant names.
     */
    interface VER {
        String DI0505 = "1.1";
        String DI0507 = "1.1";
        String DI0508 = "1.1";
        String DI0510 = "1.1";
        String DI0511 = "1.1";
        String DI0512 = "1.1";
        String DI0513 = "1.1";
        String DI0515 = "1.1";
    }

}
