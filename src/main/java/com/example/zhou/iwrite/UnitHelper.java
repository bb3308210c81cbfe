/*
 * Maps a grade name to its unit topics from the UNITS table and turns them into
 * semicolon-separated key=value text, each key suffixed with a 1-based unit number. Unit labels
 * come from the unit_items string array, indexed from zero. showWriteList opens WriteListActivity
 * with grade, unit label and display/search keys as extras.
 */
package com.example.zhou.iwrite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

// The units of each grade (as res/raw/writelist.txt has them: one typelist row per unit) and the essay list of a unit.
public class UnitHelper {
    /**
     * Row layout: index 0 is the grade name, and indexes 1.. are the topics of units 1.. in order.
     */
    private static final String[][] UNITS = {
            {"三年级上册", "写人", "写景", "状物"}, {"三年级下册", "写景", "记事"},
            {"四年级上册", "写人", "日记", "想象"}, {"四年级下册", "写景", "书信"},
            {"五年级上册", "记事", "读后感"}, {"五年级下册", "记事"},
            {"六年级上册", "读后感", "写人"}, {"六年级下册", "书信"},
            {"七年级上册", "写景", "写景"}, {"七年级下册", "记事"},
            {"八年级上册", "说明文"}, {"八年级下册", "议论文"},
            {"九年级上册", "记事"}, {"九年级下册", "书信"}};
    private static final int[] IMAGES = {R.drawable.sun, R.drawable.moon, R.drawable.star, R.drawable.cosmos};

    /**
     * Falls back to a one-element array holding only the grade, so an unknown grade reports zero
     * units and yields an empty info string instead of failing.
     */
    private static String[] getUnits(String strGrade) {
        for (String[] units : UNITS)
            if (units[0].equals(strGrade))
                return units;
        return new String[]{strGrade};
    }

    public static int getGradeUnitCount(String strGrade) {
        // Example: 三年级上册 has three topics after its name, so this returns 3.
        return getUnits(strGrade).length - 1;
    }

    // title<n>=…;desc<n>=…;keyshow<n>=…;keysearch<n>=…; for n = 1..units
    public static String getGradeUnitInfo(Context context, String strGrade) {
        String[] units = getUnits(strGrade);
        String[] names = context.getResources().getStringArray(R.array.unit_items);
        StringBuilder sb = new StringBuilder();
        // i starts at 1 to skip the grade name, and names[i - 1] pairs unit i with a label.
        // Example: for 五年级下册 with label L this yields title1=L
        // 记事;desc1=五年级下册L习作：记事;keyshow1=记事+原创+满分;keysearch1=记事+原创+满分;
        for (int i = 1; i < units.length; i++) {
            String strKeys = units[i] + "+原创+满分";
            sb.append("title").append(i).append('=').append(names[i - 1]).append(' ').append(units[i]).append(';')
                    .append("desc").append(i).append('=').append(strGrade).append(names[i - 1]).append("习作：").append(units[i]).append(';')
                    .append("keyshow").append(i).append('=').append(strKeys).append(';')
                    .append("keysearch").append(i).append('=').append(strKeys).append(';');
        }
        return sb.toString();
    }

    public static int getDanyuanImageId(String strGrade, int nUnitId) {
        // Cycles through four images: unit ids 0..3 map to sun, moon, star and cosmos, and id 4
        // wraps back to sun.
        return IMAGES[nUnitId % IMAGES.length];
    }

    public static void showWriteList(Activity activity, String strGrade, int nUnitId, String strKeyShow, String strKeySearch) {
        // nUnitId is a zero-based index into unit_items, unlike the 1-based numbers in
        // getGradeUnitInfo.
        showWriteList(activity, strGrade, activity.getResources().getStringArray(R.array.unit_items)[nUnitId], strKeyShow, strKeySearch);
    }

    public static void showWriteList(Activity activity, String strKey, String strAddKey, String strKeyShow, String strKeySearch) {
        Intent intent = new Intent(activity, WriteListActivity.class);
        // Extra names come from string resources, so the receiving activity must read them with
        // the same resource keys.
        intent.putExtra(activity.getResources().getString(R.string.key_grade), strKey);
        intent.putExtra(activity.getResources().getString(R.string.search_type), strAddKey);
        intent.putExtra(activity.getResources().getString(R.string.key_show), strKeyShow);
        intent.putExtra(activity.getResources().getString(R.string.key_search), strKeySearch);
        activity.startActivity(intent);
    }
}
