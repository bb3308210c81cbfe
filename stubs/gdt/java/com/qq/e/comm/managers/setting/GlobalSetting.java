package com.qq.e.comm.managers.setting;

// Stand-in for the GDT (Tencent) ad SDK's GlobalSetting.
public class GlobalSetting {
    public static void setPersonalizedState(int state) {
    }
}
