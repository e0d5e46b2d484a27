/*
 * Binds the saved accounts to list rows, inflating a row layout found by name through
 * ResourceHelper and reusing it through convertView. Taps on a row and on its delete control go to
 * the clickListener by position, so the owner decides what selecting or deleting does; setEditing
 * switches every row's delete control on or off in one redraw.
 */
package com.sollarix.csdk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollarix.csdk.bean.UserBean;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import java.util.List;

/**
 * Rows of the saved accounts. In editing mode each row shows its delete control.
 */
public class UserListAdapter extends BaseAdapter {

    /**
     * Both callbacks receive the row index into the list given to the constructor.
     */
    public interface clickListener {
        void click(int position);

        void del(int position);
    }

    private Context mContext;
    /**
     * Held by reference, not copied: the owner's changes to this list show once
     * notifyDataSetChanged is called.
     */
    private List<UserBean> users;
    private clickListener listener;
    private boolean isEditing;

    public UserListAdapter(Context context, List<UserBean> users) {
        this.mContext = context;
        this.users = users;
    }

    public void setClickListener(clickListener listener) {
        this.listener = listener;
    }

    public void setEditing(boolean isEditing) {
        this.isEditing = isEditing;
        // Redraws the visible rows so getView reapplies the delete control's visibility.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they shift when an earlier user is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    ResourceHelper.getIdByName(mContext, "layout", "ffunc_item_user"), parent, false);
        }
        UserBean user = users.get(position);
        ImageView iv_icon = convertView.findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_item_icon"));
        TextView tv_name = convertView.findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_item_name"));
        TextView tv_time = convertView.findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_item_time"));
        View tv_del = convertView.findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_item_del"));
        // A user with a phone number is shown by the number and the phone icon; otherwise by user
        // name and the user icon.
        if (!TextUtils.isEmpty(user.getPhoneNum())) {
            iv_icon.setBackground(mContext.getResources().getDrawable(
                    ResourceHelper.getIdByName(mContext, "drawable", "ffunc_ic_phone")));
            tv_name.setText(user.getPhoneNum());
        } else {
            iv_icon.setBackground(mContext.getResources().getDrawable(
                    ResourceHelper.getIdByName(mContext, "drawable", "ffunc_ic_user")));
            tv_name.setText(user.getUName());
        }
        tv_time.setText(SDKUtils.getLastTime(user.getLastLoginTime()));
        tv_del.setVisibility(isEditing ? View.VISIBLE : View.GONE);

        // Listeners are set anew on each bind because a reused view would otherwise keep the
        // position of the row it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.click(position);
                }
            }
        });
        tv_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.del(position);
                }
            }
        });
        return convertView;
    }
}
