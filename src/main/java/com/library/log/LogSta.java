/*
 * Network and server status codes; both OK states share value 0.
 */
package com.library.log;

public enum  LogSta {

    NET_OK(0), NET_NONE(1),
    SERVER_OK(0), SERVER_NONE(2);


    int val=0;

    LogSta(int i){
        val=i;
    }

    public int getVal() {
        return val;
    }
}
