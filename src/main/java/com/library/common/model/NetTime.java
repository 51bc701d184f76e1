package com.library.common.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NetTime extends BaseModel implements Serializable {
    @SerializedName("netTimeInMills")
    public long netTimeInMills;

    @SerializedName("mobileTimeInMills")
    public long mobileTimeInMills;

    public long getNetTimeInMills() {
        return netTimeInMills;
    }

    public void setNetTimeInMills(long netTimeInMills) {
        this.netTimeInMills = netTimeInMills;
    }

    public long getMobileTimeInMills() {
        return mobileTimeInMills;
    }

    public void setMobileTimeInMills(long mobileTimeInMills) {
        this.mobileTimeInMills = mobileTimeInMills;
    }
}
