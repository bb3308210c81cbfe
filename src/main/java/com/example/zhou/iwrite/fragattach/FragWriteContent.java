/*
 * Shows a screen of writing-category buttons and opens a matching list when one is tapped. On view
 * creation, init_UI attaches this fragment as click listener to the unit, type and three top
 * buttons. init_Units then reads the saved grade from preferences, shows it on the grade button
 * and labels the unit buttons from the local typelist table. The two fixed buttons open lists
 * under fixed names, while unit and type buttons pass their own label, plus the grade text for
 * unit labels, to UnitHelper.showWriteList.
 */
package com.example.zhou.iwrite.fragattach;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.UnitHelper;

import java.util.ArrayList;

public class FragWriteContent extends Fragment implements View.OnClickListener {

    /**
     * Unit buttons, labelled from the database in array order; at most eight units can be shown.
     */
    private static final int[] BTN_UNIT_ID = {R.id.btn_unit1, R.id.btn_unit2,
            R.id.btn_unit3, R.id.btn_unit4, R.id.btn_unit5, R.id.btn_unit6,
            R.id.btn_unit7, R.id.btn_unit8};

    private static final int[] BTN_GRAD_ID = {R.id.btn_grand31, R.id.btn_grand32,
            R.id.btn_grand41, R.id.btn_grand42, R.id.btn_grand51, R.id.btn_grand52,
            R.id.btn_grand61, R.id.btn_grand62, R.id.btn_grand71, R.id.btn_grand72,
            R.id.btn_grand81, R.id.btn_grand82, R.id.btn_grand91, R.id.btn_grand92};

    /**
     * Type buttons whose layout labels are passed as they stand to the list screen.
     */
    private static final int[] BTN_TYPE_ID = {R.id.btn_type1, R.id.btn_type2,
            R.id.btn_type3, R.id.btn_type4, R.id.btn_type5, R.id.btn_type6,
            R.id.btn_type7, R.id.btn_type8, R.id.btn_type9, R.id.btn_type10,
            R.id.btn_type11, R.id.btn_type12, R.id.btn_type13, R.id.btn_type14,
            R.id.btn_type15, R.id.btn_type16, R.id.btn_type17, R.id.btn_type18,
            R.id.btn_type19, R.id.btn_type20};

    private TextView btn_yuanchuang;
    private TextView btn_btest;
    private Button btn_selgrade;
    private View thisView;

    /**
     * Column of typelist read for each unit label.
     */
    private static String SUBTYPE_KEY = "subtype";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View viewContent = inflater.inflate(R.layout.fragment_write, null);
        return viewContent;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        thisView = view;
        init_UI(view);
        init_Units(view);
    }

    /**
     * Reads the grade saved under selgrade_key in the config preferences, falling back to a fixed
     * grade string, and shows it on the grade button.
     */
    private void init_Units(View rootView) {
        String objKey = getResources().getString(R.string.config_file);
        SharedPreferences configPref =
                getActivity().getSharedPreferences(objKey,
                        Context.MODE_PRIVATE);
        String defValue = "四年级上册";
        objKey = getResources().getString(R.string.selgrade_key);
        String userGrade = configPref.getString(objKey, defValue);

        btn_selgrade.setText(userGrade);

        // If the cache database is absent or the query throws, the unit buttons keep their layout
        // text and visibility.
        SQLiteDatabase cacheDB = CacheInfoMgr.Instance().getDatabase();
        if (cacheDB == null) {
            return; }

        Cursor cursor;
        StringBuilder builder;
        // The grade is wrapped in % wildcards and bound as a parameter, so any maintype containing
        // the grade text matches.
        builder = new StringBuilder("%");
        builder.append(userGrade);
        builder.append("%");
        String strQuery = "select * from typelist where maintype like ? ;";
        String defQuery = builder.toString();
        String [] queryArgs = {defQuery};
        try {
            cursor = cacheDB.rawQuery(strQuery, queryArgs);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        boolean hasFlag;
        hasFlag = cursor.moveToFirst();
        int colIndex = cursor.getColumnIndex(SUBTYPE_KEY);

        ArrayList<String> unitList = new ArrayList<>();
        while (hasFlag) {
            defQuery = cursor.getString(colIndex);
            unitList.add(defQuery);
            hasFlag = cursor.moveToNext();
        }
        cursor.close();

        Button setButton;
        // Fill buttons in row order and hide the rest: with three matching rows, buttons four to
        // eight become invisible but keep their layout space, and rows past the eighth are
        // dropped.
        for (int i = 0; i < BTN_UNIT_ID.length; i++) {
            setButton = (Button) rootView.findViewById(BTN_UNIT_ID[i]);
            if (i < unitList.size()) {
                setButton.setText(unitList.get(i));
                setButton.setVisibility(View.VISIBLE);
            } else {
                setButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void init_UI(View rootView) {
        btn_yuanchuang = (TextView) rootView.findViewById(R.id.btn_yuanchuang);
        btn_btest = (TextView) rootView.findViewById(R.id.btn_btest);
        btn_selgrade = (Button) rootView.findViewById(R.id.btn_selgrade);
        for (int i = 0; i < BTN_UNIT_ID.length; i++) {
            View theView = rootView.findViewById(BTN_UNIT_ID[i]);
            theView.setOnClickListener(this);
        }

        for (int i = 0; i < BTN_TYPE_ID.length; i++) {
            View theView = rootView.findViewById(BTN_TYPE_ID[i]);
            theView.setOnClickListener(this);
        }

        btn_yuanchuang.setOnClickListener(this);
        btn_btest.setOnClickListener(this);
        btn_selgrade.setOnClickListener(this);
        CacheInfoMgr.setTextAutoSize(btn_yuanchuang, 14, 20);
        CacheInfoMgr.setTextAutoSize(btn_btest, 14, 20);
    }

    @Override
    public void onClick(View v) {
        String unitName = "满分";
        String keyWord = "";
        String creType = "";
        String grade = "";

        // The grade button does nothing here; every id without its own case goes to
        // doButtonClicks.
        switch (v.getId()) {
            case R.id.btn_btest:
                case R.id.ibtn_btest:
                    unitName = "满分";
                    UnitHelper.showWriteList(getActivity(), unitName, keyWord, creType, grade);
                break;
            case R.id.btn_yuanchuang:
                case R.id.ibtn_yuanchuang:
                    unitName = "原创";
                    UnitHelper.showWriteList(getActivity(), unitName, keyWord, creType, grade);
                break;
            case R.id.btn_selgrade:
                break;
            default:
                doButtonClicks(v);
                break;
        }
    }

    /**
     * Acts only on ids found in the unit or type arrays, stopping the search at the first match;
     * the tapped view is cast to Button to read its label.
     */
    private void doButtonClicks(View thisView) {
        int buttonId = thisView.getId();
        boolean findFlag = false;

        for (int i = 0; i < BTN_UNIT_ID.length && findFlag == false; i++) {
            if (BTN_UNIT_ID[i] == buttonId) findFlag = true;
        }

        for (int i = 0; i < BTN_TYPE_ID.length && findFlag == false; i++) {
            if (BTN_TYPE_ID[i] == buttonId) findFlag = true;
        }

        if (!findFlag) {
            return; }

        String unitName = ((Button) thisView).getText().toString();
        String grade = "";

        // unit buttons are filtered by the selected grade
        if (unitName.contains("单元")) {
            grade = btn_selgrade.getText().toString();
        }

        UnitHelper.showWriteList(getActivity(), unitName, grade, "", "");
    }

}
