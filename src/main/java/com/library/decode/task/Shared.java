/*
 * Chooses the service base URL from two preference switches: one picks the host family, the other
 * production or test. Each call also updates isProd.
 */
package com.library.decode.task;

import android.content.Context;

import com.library.common.SysPrefer;

public class Shared {
    public static boolean isProd = false;

    public static String getDomain(Context context) {
        isProd = SysPrefer.getSwitchOfficial(context);
        // The unbraced inner if/else belongs to this if; when it is false, control falls through
        // to the second pair.
        if (SysPrefer.getExaminePno(context))
            if (isProd)
                return "https://eticket.ticketvendor.example/MTronIII/Services/";
            else
                return "https://shadow2.ticketvendor.example/MTronIII/Services/";

        if (isProd)
            return "https://203.0.113.42/IMAXVR/Services/";
        else
            return "http://203.0.113.42/IMAXVR/Services/";

    }
}
