/*
 * Lets the player log in again with an account saved on the device. The constructor sets the
 * layout, the title bar and the views, loads every stored user from DBHelper, and shows the first
 * one in the login panel. A second panel lists all accounts; in edit mode rows can be deleted
 * after confirmation, and deleting the last one swaps this dialog for MainLoginDialog. The login
 * button sends the selected account's stored token to ApiClient.token. On success LoginController
 * takes over; on failure tips are shown.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sollarix.csdk.adapter.UserListAdapter;
import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.contro.ApiClient;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountsDialog extends BaseDialog implements View.OnClickListener {

    private LinearLayout ll_login, ll_list,ll_edit;
    private ListView lv_users;
    private TextView tv_time,tv_uname,tv_done;
    private ImageView user_icon;
    /**
     * Tracks which panel is visible, so the list row can toggle it.
     */
    private boolean showList = false;
    /**
     * While true, row taps do not change the selected account.
     */
    private boolean isEditing = false;
    /**
     * The account shown in the login panel and whose token the login button sends.
     */
    private UserBean selectedUser;
    private UserListAdapter adapter;

    public AccountsDialog(Context context) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_account_list"));
        setView(ResourceHelper.getStringById(mContext, "ffunc_login_title"),
                false, false);
        setCancelable(false);
        initView();
        setListShown(false);
    }

    /**
     * Expects at least one stored user, because the first one is selected at once. The same list
     * object backs the adapter, so removals made in del show after notifyDataSetChanged.
     */
    private void initData() {
        final List<UserBean> users = DBHelper.getInstance().getAllUsers();
        selectedUser = users.get(0);
        setNowUser();
        adapter = new UserListAdapter(mContext, users);
        lv_users.setAdapter(adapter);
        adapter.setClickListener(new UserListAdapter.clickListener() {
            @Override
            public void click(int position) {
                // Ignored in edit mode so a tap meant for deleting cannot switch accounts;
                // otherwise the choice closes the list.
                if (!isEditing) {
                    selectedUser = users.get(position);
                    setNowUser();
                    setListShown(false);
                }
            }

            @Override
            public void del(final int position) {
                // The cancel button has no listener and only closes the confirmation.
                new NormalDialog(mContext,
                                ResourceHelper.getStringById(mContext, "ffunc_del_user_tips"),
                                ResourceHelper.getStringById(mContext, "ffunc_cancel"), null,
                                ResourceHelper.getStringById(mContext, "ffunc_positive"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The user is kept before removal so its id can be compared with
                                // the selection afterwards.
                                UserBean user = users.get(position);
                                DBHelper.getInstance().deleteUser(user);
                                users.remove(position);
                                // With no accounts left there is nothing to pick, so this dialog
                                // closes and the full login dialog opens.
                                if (users.size() == 0) {
                                    dismiss();
                                    ToastUtil.showToast(mContext,ResourceHelper.getStringById(mContext, "ffunc_del_users_tip"),false,true);
                                    new MainLoginDialog(mContext, false, false).show();
                                }else if(users.size()==1){
                                    // With one row left the list shrinks to fit it, as in
                                    // initData.
                                    ViewGroup.LayoutParams layoutParams = lv_users.getLayoutParams();
                                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    lv_users.setLayoutParams(layoutParams);
                                    adapter.notifyDataSetChanged();
                                }else{
                                    adapter.notifyDataSetChanged();
                                }
                                if (users.size() > 0) {
                                    // If the deleted account was selected, the new first entry
                                    // takes its place; deleting the selected account at position 0
                                    // of three selects the one that was at position 1.
                                    if (user.getUId() == selectedUser.getUId()) {
                                        selectedUser = users.get(0);
                                        setNowUser();
                                    }
                                }
                            }
                        }).show();
            }
        });
        // A single account makes the list wrap its content instead of using the layout's height.
        if (users.size() == 1) {
            ViewGroup.LayoutParams layoutParams = lv_users.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lv_users.setLayoutParams(layoutParams);
        }
    }

    private void initView() {
        ll_login = findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_login"));
        ll_list = findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_list"));
        ll_edit= findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_edit"));
        lv_users = findViewById(ResourceHelper.getIdByName(mContext, "id", "lv_users"));
        user_icon= findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_user_icon"));
        tv_uname = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_uname"));
        tv_time = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_time"));
        tv_done = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_done"));
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_login")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "rl_show_list")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_other_user")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_add_user")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext,"id","ll_del_user")).setOnClickListener(this);
        tv_done.setOnClickListener(this);
        // initData calls setNowUser, which writes to the views looked up above, so those lookups
        // must come first.
        initData();
        // Must follow initData, since setEdit calls the adapter.
        setEdit(isEditing);
    }

    /**
     * Exactly one of the login panel and the list panel is visible at a time.
     */
    private void setListShown(boolean isShow) {
        this.showList = isShow;
        if (isShow) {
            ll_login.setVisibility(View.GONE);
            ll_list.setVisibility(View.VISIBLE);
        } else {
            ll_login.setVisibility(View.VISIBLE);
            ll_list.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the adapter's rows into or out of delete mode and swaps ll_edit for the done
     * button.
     */
    private void setEdit(boolean isEditing){
        this.isEditing=isEditing;
        adapter.setEditing(isEditing);
        if(isEditing){
            ll_edit.setVisibility(View.GONE);
            tv_done.setVisibility(View.VISIBLE);
        }else{
            ll_edit.setVisibility(View.VISIBLE);
            tv_done.setVisibility(View.GONE);
        }
    }

    /**
     * 选择某个账号
     */
    private void setNowUser(){
        // A phone number, when present, is shown with the phone icon instead of the user name.
        if(!TextUtils.isEmpty(selectedUser.getPhoneNum())){
            user_icon.setBackground(mContext.getResources().getDrawable(
                    ResourceHelper.getIdByName(mContext, "drawable", "ffunc_ic_phone")));
            tv_uname.setText(selectedUser.getPhoneNum());
        }else {
            user_icon.setBackground(mContext.getResources().getDrawable(
                    ResourceHelper.getIdByName(mContext, "drawable", "ffunc_ic_user")));
            tv_uname.setText(selectedUser.getUName());
        }
        // The last login time is formatted by SDKUtils.getLastTime.
        tv_time.setText(SDKUtils.getLastTime(selectedUser.getLastLoginTime()));
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "rl_show_list")) {
            if (showList) {
                setListShown(false);
            } else {
                setListShown(true);
            }
        }
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "btn_login")) {
            // Logs in with the selected account's saved token instead of asking for credentials.
            ApiClient.token(mContext, selectedUser.getToken(), new ApiListener() {
                @Override
                public void onFailed(int code, String msg, JSONObject resp) {
                    // token 已失效，重新登录
                    if(code==2006){
                        // For code 2006 this dialog is replaced by a new login dialog; for all
                        // codes the failure tips below are still shown.
                        dismiss();
                        new MainLoginDialog(mContext,false, true).show();
                    }
                    // optString returns an empty string for missing keys, but resp itself must not
                    // be null.
                    LoginController.showLoginFailedTips(mContext, msg, resp.optString("popupMsg"),
                            resp.optString("customerURL"));
                }

                @Override
                public void onResponse(JSONObject resp) throws JSONException {
                   // mContext is cast to Activity, so this dialog must be built with an Activity
                   // context.
                   dismiss();
                    LoginController.getInstance().loginSuccess((Activity) mContext, resp);
                }
            });
        }
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "tv_other_user")) {
            // Both this branch and ll_add_user replace this dialog with MainLoginDialog; they
            // differ only in the first flag passed.
            dismiss();
            new MainLoginDialog(mContext, true,false).show();
        }
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "ll_add_user")) {
            dismiss();
            new MainLoginDialog(mContext, false,false).show();
        }
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "ll_del_user")) {
            // ll_del_user enters edit mode; tv_done leaves it.
            setEdit(true);
        }
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "tv_done")) {
           setEdit(false);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw coordinates are screen coordinates, matching the screen-based check in
        // isTouchPointInView.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        if(SDKUtils.isTouchPointInView(ll_list,x,y)){
            return super.onTouchEvent(event);
        }else{
            // A touch outside the list panel collapses it; in both branches the event still goes
            // to super.
            setListShown(false);
        }
        return super.onTouchEvent(event);
    }
}
