/*
 * Shows one textbook unit: its image, title and description, each read from a units string by a
 * key suffixed with the 1-based unit number. The host must call setGradInfo, setGradUnitInfo and
 * setUnitID before the view is built, and those three values are saved and restored across
 * recreation. Tapping the image, title, description or write button opens the unit's writing list
 * after a one-time storage-permission request. The technique button opens JiqiaoActivity with a
 * key built from the grade and unit. A counter in the shared config file limits the permission
 * prompt, and a full grant starts the local database service.
 */
package com.example.zhou.iwrite.fragattach;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.InitLocalDbService;
import com.example.zhou.iwrite.JiqiaoActivity;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.UnitHelper;

import java.util.ArrayList;
import java.util.List;

public class FragDanyuanInfo extends Fragment implements View.OnClickListener {
    /**
     * Number of storage-permission requests after which checkAndRequestPermission stops asking and
     * lets the action through.
     */
    static final int MAX_PRIV_TIME=1;

    private ImageView iv_danyuan;
    private TextView tv_title;
    private TextView tv_info;
    Button btn_pushwrite;
    Button btn_studyjiqiao;

    private String mstr_gradeinfo;
    private String mstr_unitsinfo;
    private int mi_unitID;
    private String mstr_keyshow;
    private String mstr_keysearch;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only while the grade is still unset, so a fresh instance whose setters already
        // ran keeps those values. Each current field value serves as the fallback when its key is
        // missing.
        if (savedInstanceState != null && mstr_gradeinfo == null) {
            mstr_gradeinfo = savedInstanceState.getString("gradeinfo", mstr_gradeinfo);
            mstr_unitsinfo = savedInstanceState.getString("unitsinfo", mstr_unitsinfo);
            mi_unitID = savedInstanceState.getInt("unitid", mi_unitID);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("gradeinfo", mstr_gradeinfo);
        outState.putString("unitsinfo", mstr_unitsinfo);
        outState.putInt("unitid", mi_unitID);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_danyuan,null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init_UI(view);
        // init_UI must run first, because showContent writes to the views it finds.
        showContent(view);
    }

    private void init_UI(View rootView){
        tv_title = rootView.findViewById(R.id.tv_title);
        tv_info = rootView.findViewById(R.id.tv_info);
        btn_pushwrite = rootView.findViewById(R.id.btn_pushwrite);
        btn_studyjiqiao = rootView.findViewById(R.id.btn_studyjiqiao);
        iv_danyuan = rootView.findViewById(R.id.iv_danyuan);

        btn_pushwrite.setOnClickListener(this);
        btn_studyjiqiao.setOnClickListener(this);

        iv_danyuan.setOnClickListener(this);
        tv_info.setOnClickListener(this);
        tv_title.setOnClickListener(this);
    }

    private void showContent(View rootView){
        if (iv_danyuan!=null){
            // The image resource is chosen from the grade name and the 0-based unit id.
            int imgId = UnitHelper.getDanyuanImageId(mstr_gradeinfo,mi_unitID);
            iv_danyuan.setImageResource(imgId);
        }

        // mi_unitID is 0-based while the keys are 1-based, so unit id 2 reads "title3", "desc3",
        // "keyshow3" and "keysearch3".
        String strID = ""+(mi_unitID+1);
        String strKey = "title"+strID;
        String strTitle = CacheInfoMgr.getValueByKey(mstr_unitsinfo,strKey);

        tv_title.setText(strTitle);

        strKey = "desc"+strID;
        String strInfo = CacheInfoMgr.getValueByKey(mstr_unitsinfo,strKey);

        tv_info.setText(strInfo);

        strKey = "keyshow"+strID;
        // These two values are kept for the write-list click, which passes them to
        // UnitHelper.showWriteList.
        mstr_keyshow = CacheInfoMgr.getValueByKey(mstr_unitsinfo,strKey);

        strKey = "keysearch"+strID;
        mstr_keysearch = CacheInfoMgr.getValueByKey(mstr_unitsinfo,strKey);
    }

    public void setUnitID(int nUnitID){
        mi_unitID = nUnitID;
    }

    public void setGradInfo(String strGradInfo){
        mstr_gradeinfo = strGradInfo;
    }

    public void setGradUnitInfo(String strGradUnitInfo){
        mstr_unitsinfo = strGradUnitInfo;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Four views share one action. The list opens only when checkAndRequestPermission
            // returns true, so the click that triggers the first request does nothing more.
            case R.id.btn_pushwrite:
            case R.id.tv_title:
            case R.id.tv_info:
            case R.id.iv_danyuan:{
                    if (checkAndRequestPermission()) {
                        UnitHelper.showWriteList(getActivity(), mstr_gradeinfo, mi_unitID, mstr_keyshow, mstr_keysearch);
                    }
                }
                break;
            case R.id.btn_studyjiqiao:{
                    Intent intent = new Intent(getActivity(),JiqiaoActivity.class);
                    // For example, grade "四年级下册" with mi_unitID 2 gives nID 3 and the key
                    // "J4-1-3", passed under the extra name from R.string.key_grade.
                    int nID = mi_unitID +1;
                    String strKey = "J"+combineGradeKey(mstr_gradeinfo,nID);
                    String strName = getResources().getString(R.string.key_grade);
                    intent.putExtra(strName,strKey);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Maps each of the fourteen known grade names to "grade-term-", using term 0 for the 上册 names
     * and 1 for the 下册 names, then appends the unit number. A null grade gives "", and an unknown
     * grade gives just the number, e.g. "3".
     */
    private String combineGradeKey(String strGradeInfo,int nUnitID){
        String strKey = "";
        if (strGradeInfo==null){
            return strKey;
        }
        String strValue = "";
        if (strGradeInfo.equals("三年级上册")){
            strValue = "3-0-";
        }else if (strGradeInfo.equals("三年级下册")){
            strValue = "3-1-";
        }else if (strGradeInfo.equals("四年级上册")){
            strValue = "4-0-";
        }else if (strGradeInfo.equals("四年级下册")){
            strValue = "4-1-";
        }else if (strGradeInfo.equals("五年级上册")){
            strValue = "5-0-";
        }else if (strGradeInfo.equals("五年级下册")){
            strValue = "5-1-";
        }else if (strGradeInfo.equals("六年级上册")){
            strValue = "6-0-";
        }else if (strGradeInfo.equals("六年级下册")){
            strValue = "6-1-";
        }else if (strGradeInfo.equals("七年级上册")){
            strValue = "7-0-";
        }else if (strGradeInfo.equals("七年级下册")){
            strValue = "7-1-";
        }else if (strGradeInfo.equals("八年级上册")){
            strValue = "8-0-";
        }else if (strGradeInfo.equals("八年级下册")){
            strValue = "8-1-";
        }else if (strGradeInfo.equals("九年级上册")){
            strValue = "9-0-";
        }else if (strGradeInfo.equals("九年级下册")){
            strValue = "9-1-";
        }
        strKey = strValue + nUnitID;
        return strKey;
    }

    /**
     * Adds nNum to the stored request counter. apply() writes to disk asynchronously, but later
     * reads through the same SharedPreferences see the new value at once.
     */
    private void saveRequestPrivstate(int nNum){
        String strConfigFile = getResources().getString(R.string.config_file);
        Context mContext = getContext();
        SharedPreferences myConfig = mContext.getSharedPreferences(strConfigFile, Context.MODE_PRIVATE);
        String strKeyName = getResources().getString(R.string.done_request_priv);
        int nValue = myConfig.getInt(strKeyName,0);
        nValue += nNum;

        SharedPreferences.Editor editor = myConfig.edit();
        editor.putInt(strKeyName,nValue);
        editor.apply();
    }

    /**
     * True once the stored counter reaches MAX_PRIV_TIME; a missing key counts as 0.
     */
    private boolean haveRequestPriv(){
        boolean bHave=false;
        String strConfigFile = getResources().getString(R.string.config_file);
        Context mContext = getContext();
        SharedPreferences myConfig = mContext.getSharedPreferences(strConfigFile, Context.MODE_PRIVATE);
        String strKeyName = getResources().getString(R.string.done_request_priv);
        int nValue = myConfig.getInt(strKeyName,0);
        if (nValue>=MAX_PRIV_TIME){
            bHave = true;
        }
        return bHave;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1024 matches the request made in checkAndRequestPermission. When every permission
        // is granted, the local database service starts; any other outcome shows a dialog
        // explaining where to re-enable storage access.
        if ((requestCode == 1024) && hasAllPermissionsGranted(grantResults)) {
            procLocalDatabase();
        } else {
            new AlertDialog.Builder(getContext())
                    .setTitle("温馨提示")
                    .setMessage("关闭存储权限会影响APP全量作文的查阅，如需再次打开可进入手机系统[设置]-[应用]-[权限管理]中进行设置")
                    .setCancelable(true)
                    .setNegativeButton("OK",null)
                    .show();
        }
    }

    /**
     * The read and write storage permissions are checked separately, and only the missing ones are
     * requested. It returns true when nothing is missing or a request was made before. On the
     * first missing case it asks the system, bumps the counter and returns false, leaving the
     * outcome to onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkAndRequestPermission(){
        boolean bCanDo = false;
        //存储读写权限只主动申请一次，之后直接放行
        List<String> listPermission = new ArrayList<>();
        if(getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            listPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if(getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            listPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if(listPermission.size()==0){
            bCanDo = true;
        }else {
            if (!haveRequestPriv()) {
                String[] nPermissions = new String[listPermission.size()];
                listPermission.toArray(nPermissions);
                requestPermissions(nPermissions, 1024);
                saveRequestPrivstate(1);
            }else{
                bCanDo = true;
            }
        }
        return bCanDo;
    }

    /**
     * An empty results array counts as all granted, since the loop finds no denial.
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts InitLocalDbService with a plain intent that carries no extras.
     */
    private void procLocalDatabase(){
        Intent intent = new Intent(getContext(), InitLocalDbService.class);
        getContext().startService(intent);
    }

}
