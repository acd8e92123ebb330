package com.evvito.utils;

/**
 * Checks of the account a user types in.
 */
public class ParamsCheckutil {

    //手机号：1开头的11位数字
    public static boolean isMobileNO(String mobiles) {
        return mobiles.matches("1[3-9]\\d{9}");
    }

    //邮箱
    public static boolean isEmailNO(String email) {
        return email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }
}
