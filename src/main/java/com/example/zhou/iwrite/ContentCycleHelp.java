/*
 * Keeps one process-wide instance holding two independent list-and-position pairs, so one screen
 * can store a list and an index and another can read them back later. The setters store the
 * caller's list by reference.
 */
package com.example.zhou.iwrite;

import java.util.ArrayList;
import java.util.Map;

// Holds the essay list and index a swiping reader pages through (write list or push list).
public class ContentCycleHelp {
    private static final ContentCycleHelp instance = new ContentCycleHelp();
    private ArrayList<Map<String, String>> writeList, pushList;
    /**
     * -1 marks that no position has been stored yet.
     */
    private int writeIndex = -1, pushIndex = -1;

    public static ContentCycleHelp Instance() {
        return instance;
    }

    public void setWriteListData(ArrayList<Map<String, String>> list) {
        writeList = list;
    }

    public ArrayList<Map<String, String>> getWriteListData() {
        return writeList;
    }

    public void setCurWriteIndex(int index) {
        writeIndex = index;
    }

    public int getCurWriteIndex() {
        return writeIndex;
    }

    public void setPushListData(ArrayList<Map<String, String>> list) {
        pushList = list;
    }

    public ArrayList<Map<String, String>> getPushListData() {
        return pushList;
    }

    public void setCurPushIndex(int index) {
        pushIndex = index;
    }

    public int getCurPushIndex() {
        return pushIndex;
    }
}
