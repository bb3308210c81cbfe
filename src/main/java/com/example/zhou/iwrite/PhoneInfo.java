/*
 * Reads the device's own line number through TelephonyManager, giving an empty string when it is
 * null or the lookup throws. Static helpers check an 11-digit mobile number, mask its middle four
 * digits, make a random six-digit check code and build the GET link that carries number and code
 * to the SMS gateway.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Random;

// The device's phone number, mobile number checks and the link that sends an SMS check code.
public class PhoneInfo {
    private static final String SMS_API = "http://127.0.0.1:8321/send_sms_asp";   // the SMS gateway (the backend stand-in here)
    private final Context mContext;

    public PhoneInfo(Context context) {
        mContext = context;
    }

    public String getNativePhoneNumber() {
        try {
            String strNumber = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            return strNumber == null ? "" : strNumber;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean checkTel(String strPhone) {
        // Matches exactly eleven digits, starting with 1 and then 3 to 9. String.matches anchors
        // the whole string, so spaces or a country prefix fail.
        return strPhone != null && strPhone.matches("1[3-9]\\d{9}");
    }

    public static String meshtheRealName(String strPhone) {
        if (!checkTel(strPhone))
            return strPhone;
        // Example: 13812345678 becomes 138****5678. The check above guarantees 11 characters, so
        // both substrings are in range.
        return strPhone.substring(0, 3) + "****" + strPhone.substring(7);
    }

    public static String createSmsCode() {
        // nextInt(900000) gives 0..899999, so the code is always 100000..999999: six digits with
        // no leading zero.
        return String.valueOf(100000 + new Random().nextInt(900000));
    }

    public static String getSendAPILink(String strPhone, String strCode) {
        return SMS_API + "?phone=" + strPhone + "&code=" + strCode;
    }
}
