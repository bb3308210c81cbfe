/*
 * Shows a panel of category buttons plus four entry buttons, each of which opens another screen.
 * On view creation, init_View wires every button to the fragment's single onClick. It also reads a
 * flag string from the shared-preferences config file and hides two entry buttons when that string
 * contains "6". onClick handles the four fixed buttons directly; the two TalkMainActivity buttons
 * must first pass canTalkAll, which shows its own toast or dialog when a check fails. Any other id
 * goes to doButtonClicks, which matches it against the two id tables and opens a write list
 * filtered by the button's own text.
 */
package com.example.zhou.iwrite.fragattach;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.RealNameNewActivity;
import com.example.zhou.iwrite.RegUserActivity;
import com.example.zhou.iwrite.ShetuanActivity;
import com.example.zhou.iwrite.TalkMainActivity;
import com.example.zhou.iwrite.UnitHelper;
import com.example.zhou.iwrite.WriteHotActivity;

public class FragMerterialContent extends Fragment implements View.OnClickListener {

    /**
     * Ids of the 24 type buttons; each is wired in init_View and matched in doButtonClicks, where
     * a click passes only the button text as the filter. Every id must exist in
     * fragment_merterial, because init_View dereferences each findViewById result without a null
     * check.
     */
    private static final int[] BTN_TYPE_ID = {
            R.id.btn_type1, R.id.btn_type2, R.id.btn_type3, R.id.btn_type4, R.id.btn_type5, R.id.btn_type6
            , R.id.btn_type7, R.id.btn_type8, R.id.btn_type9, R.id.btn_type10, R.id.btn_type11, R.id.btn_type12
            , R.id.btn_type13, R.id.btn_type14, R.id.btn_type15, R.id.btn_type16, R.id.btn_type17, R.id.btn_type18
            , R.id.btn_type19, R.id.btn_type20, R.id.btn_type21, R.id.btn_type22, R.id.btn_type23, R.id.btn_type24
    };

    /**
     * Ids of the 16 material buttons; a click passes the button text plus the fixed category "素材"
     * to UnitHelper.showWriteList.
     */
    private static final int[] BTN_SUCAI_ID = {
            R.id.btn_sucai1, R.id.btn_sucai2, R.id.btn_sucai3, R.id.btn_sucai4, R.id.btn_sucai5, R.id.btn_sucai6
            , R.id.btn_sucai7, R.id.btn_sucai8,R.id.btn_sucai9, R.id.btn_sucai10, R.id.btn_sucai11, R.id.btn_sucai12
            , R.id.btn_sucai13, R.id.btn_sucai14,R.id.btn_sucai15, R.id.btn_sucai16
    };

    /**
     * Kept as fields so init_View can change the visibility of two of them after wiring the
     * listeners.
     */
    private Button btn_manfen;
    private Button btn_readmean;
    private Button btn_chengyu;
    private Button btn_nature;

    public FragMerterialContent(){

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The returned view reaches onViewCreated, where all wiring happens, so the fragment has
        // no listeners before that callback.
        View thisView = inflater.inflate(R.layout.fragment_merterial, null);
        return thisView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View thisView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(thisView, savedInstanceState);
        init_View(thisView);
    }

    private void init_View(View thisView){
        btn_manfen = thisView.findViewById(R.id.btn_manfen);
        btn_readmean = thisView.findViewById(R.id.btn_readmean);
        btn_chengyu = thisView.findViewById(R.id.btn_chengyu);
        btn_nature = thisView.findViewById(R.id.btn_nature);

        btn_manfen.setOnClickListener(this);
        btn_readmean.setOnClickListener(this);
        btn_chengyu.setOnClickListener(this);
        btn_nature.setOnClickListener(this);

        for(int i = 0; i < BTN_SUCAI_ID.length; i ++){
            thisView.findViewById(BTN_SUCAI_ID[i]).setOnClickListener(this);
        }

        for(int i = 0; i < BTN_TYPE_ID.length; i++){
            thisView.findViewById(BTN_TYPE_ID[i]).setOnClickListener(this);
        }

        // canTalkAll reads the same config file and key, so the visibility rule here and the gate
        // there see the same flag value.
        String can_send_score_key = getActivity().getResources().getString(R.string.can_send_score);
        String configFile = getResources().getString(R.string.config_file);
        SharedPreferences sp = getActivity().getSharedPreferences(configFile, Context.MODE_PRIVATE);

        // A missing key yields "", which contains no "6", so both buttons stay visible by default;
        // for example "U6" hides them, while "U" leaves them shown.
        String can_send_score = sp.getString(can_send_score_key, "");

        if(can_send_score.contains("6")){
            // INVISIBLE rather than GONE keeps the buttons' space in the layout, so the
            // surrounding buttons do not shift.
            btn_readmean.setVisibility(View.INVISIBLE);
            btn_chengyu.setVisibility(View.INVISIBLE);
        }else{
            btn_readmean.setVisibility(View.VISIBLE);
            btn_chengyu.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_manfen) {
            Intent it = new Intent(getActivity(), ShetuanActivity.class);
            it.putExtra("TITLE", "社团");
            startActivity(it);
        } else if (id == R.id.btn_readmean) {
            // canTalkAll shows its own toast or dialog on failure and returns false, so nothing is
            // started here in that case.
            if(canTalkAll()) {
                Intent it = new Intent(getActivity(), TalkMainActivity.class);
                String type_key = getResources().getString(R.string.group_typeid_key);
                // Both buttons open the same activity and differ only in the group type value sent
                // as an extra (prim here, midl below).
                String type_val = getResources().getString(R.string.group_typeid_prim);
                it.putExtra(type_key, type_val);
                startActivity(it);
            }
        } else if (id == R.id.btn_chengyu) {
            if (canTalkAll()) {
                Intent it = new Intent(getActivity(), TalkMainActivity.class);
                String type_key = getResources().getString(R.string.group_typeid_key);
                String type_val = getResources().getString(R.string.group_typeid_midl);
                it.putExtra(type_key, type_val);
                startActivity(it);
            }
        } else if (id == R.id.btn_nature) {
            Intent it = new Intent(getActivity(), WriteHotActivity.class);
            startActivity(it);
        } else {
            // Every id other than the four fixed buttons ends up here, including ids in neither
            // table, which then do nothing.
            doButtonClicks(v);
        }
    }

    /**
     * The material table is scanned first, then the type table; the !find test stops each loop at
     * the first match and skips the second loop entirely once matched. btntype is 1 for material
     * and 3 for type. The cast to Button assumes every id in both tables is a Button in the
     * layout.
     */
    private void doButtonClicks(View v){
        boolean find = false;
        int btntype = 0; // 1--btn_sucai1 3--btn_type

        for(int i = 0; i < BTN_SUCAI_ID.length && !find; i++){
            if(BTN_SUCAI_ID[i] == v.getId()){
                find = true;
                btntype = 1;
            }
        }

        for(int i = 0; i < BTN_TYPE_ID.length && !find; i++){
            if(BTN_TYPE_ID[i] == v.getId()){
                find = true;
                btntype = 3;
            }
        }

        if(find){
            switch (btntype){
                case 1:{
                    final String str = ((Button)v).getText().toString();
                    UnitHelper.showWriteList(getActivity(), str, "素材", "", "");
                }
                break;
                case 3:{
                    final String str = ((Button)v).getText().toString();
                    UnitHelper.showWriteList(getActivity(), str, "", "", "");
                }
                break;
                default:
                    break;
            }
        }
    }

    @SuppressLint("ShowToast")
    private boolean canTalkAll(){
        String configFile = getResources().getString(R.string.config_file);
        SharedPreferences sp = getActivity().getSharedPreferences(configFile, Context.MODE_PRIVATE);
        String userid = sp.getString(getResources().getString(R.string.user_key), "");
        boolean b_userin = CacheInfoMgr.Instance().isLocalUserInDB(getActivity(), userid);

        if(!b_userin){
            Toast.makeText(getActivity(), "账号异常！", Toast.LENGTH_SHORT).show();
            return false;
        }
        // 是否注册用户
        String netName = sp.getString(getResources().getString(R.string.net_name), null);
        boolean retval = false;
        String can_send_score = sp.getString(getActivity().getResources().getString(R.string.can_send_score), "");
        String s_alert = "需要注册用户才可以进入学堂哟！";
        // The message is chosen before the branch, so an unregistered user is told about the phone
        // requirement too whenever "U" is set.
        if(can_send_score.contains("U")){
            s_alert = "需要注册用户并绑定手机号才可以进入学堂哟！";
        }
        if(netName != null && netName.length() > 0 ) {
            if (can_send_score.contains("U")) {
                // The getServRealName result is treated as the bound phone number; null or empty
                // counts as unbound.
                String s_phoneNum = CacheInfoMgr.Instance().getServRealName();
                if (s_phoneNum == null || s_phoneNum.length() <= 0){
                    // "去绑定" opens RealNameNewActivity with an empty "realname" extra; "取消" has a
                    // null listener and only dismisses.
                    new AlertDialog.Builder(getActivity()).setTitle("温馨提示")
                            .setMessage("根据政策要求，需要绑定手机号才可以进入学堂！")
                            .setNegativeButton("去绑定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent it = new Intent(getActivity(), RealNameNewActivity.class);
                                    it.putExtra("realname", "");
                                    startActivity(it);
                                }
                            })
                            .setPositiveButton("取消",null).show();
                }else{
                    retval = true;
                }
            }else{
                retval = true;
            }
        }else{
            // Reached when there is no net name; "去注册" opens RegUserActivity.
            new AlertDialog.Builder(getActivity()).setTitle("温馨提示")
                    .setMessage(s_alert)
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent it = new Intent(getActivity(), RegUserActivity.class);
                            startActivity(it);
                        }
                    })
                    .setPositiveButton("取消",null).show();
        }

        // retval stays false on every path that showed a toast or dialog.
        return retval;
    }

    private boolean canDoChengYu(){
        String configFile = getActivity().getResources().getString(R.string.config_file);
        SharedPreferences sp = getActivity().getSharedPreferences(configFile, Context.MODE_PRIVATE);
        String netName = sp.getString(getActivity().getResources().getString(R.string.net_name), null);
        boolean retval = false;
        if(netName != null && netName.length() > 0 )
            retval = true;
        else{
            new AlertDialog.Builder(getActivity()).setTitle("温馨提示")
                    .setMessage("需要注册用户才可以进行成语谜游戏哟！")
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent it = new Intent(getActivity(), RegUserActivity.class);
                            getActivity().startActivity(it);
                        }
                    })
                    .setPositiveButton("取消",null).show();
        }
        return retval;
    }

}
