/*
 * Upload states of a record, held as the single letters Y, N and E that getVal returns.
 */
package com.library.decode.item;

public enum  StaUpload {
    UPLOADED("Y"),UN_UPLOAD("N"),UPLOADED_RTN_ERR("E");
    private String sta;

    StaUpload(String s){
        this.sta = s;
    }

    public String getVal(){
        return this.sta;
    }
}
