/*
 * Singleton over a SQLite database with one users table keyed by uid. Writes replace or patch rows
 * by uid, and every read goes through query, which orders by last_login_time descending, so a
 * limit of "1" yields the newest matching user. Every public method synchronizes on the instance,
 * so calls from several threads run one at a time.
 */
package com.sollarix.csdk.contro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sollarix.csdk.bean.UserBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The users who signed in on this device, kept in one SQLite table. init must run before the
 * other calls; destroy closes the database until the next init.
 */
public class DBHelper {
    private static final String DB_NAME = "ffunc_users.db";
    private static final String TABLE = "users";
    /**
     * Order matters: query reads cursor columns by index 0 to 8 in exactly this order after
     * splitting on ", ".
     */
    private static final String COLUMNS = "uid, token, uname, pwd, phone, third, user_type, last_login_time, age";

    private static volatile DBHelper mHelper;

    private SQLiteOpenHelper openHelper;

    public static synchronized DBHelper getInstance() {
        if (mHelper == null) {
            mHelper = new DBHelper();
        }
        return mHelper;
    }

    public synchronized void init(Context context) {
        // Repeated init calls keep the first helper; the database itself opens on the first read
        // or write.
        if (openHelper != null) {
            return;
        }
        // Built on the application context so it outlives the caller's Activity.
        openHelper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (uid INTEGER PRIMARY KEY, token TEXT, uname TEXT, pwd TEXT, phone TEXT,"
                        + " third INTEGER DEFAULT 0, user_type INTEGER DEFAULT 0, last_login_time INTEGER DEFAULT 0, age INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public synchronized void saveUser(UserBean user) {
        ContentValues values = new ContentValues();
        values.put("uid", user.getUId());
        values.put("token", user.getToken());
        values.put("uname", user.getUName());
        values.put("pwd", user.getPwd());
        values.put("phone", user.getPhoneNum());
        values.put("third", user.isThird() ? 1 : 0);
        values.put("user_type", user.getUserType());
        values.put("last_login_time", user.getLastLoginTime());
        values.put("age", user.getAge());
        // CONFLICT_REPLACE deletes any row with the same uid and inserts this one, so every column
        // is overwritten, nulls from the bean included.
        openHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized UserBean getUserById(long uid) {
        List<UserBean> users = query("uid = ?", new String[]{String.valueOf(uid)}, null);
        // Returns null when no row has this uid.
        return users.isEmpty() ? null : users.get(0);
    }

    public synchronized UserBean getLastLoginUser() {
        // No filter and limit "1": the user with the largest last_login_time, or null on an empty
        // table.
        List<UserBean> users = query(null, null, "1");
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * Newest login first.
     */
    public synchronized List<UserBean> getAllUsers() {
        return query(null, null, null);
    }

    /**
     * The newest saved visitor: no password, no phone and not a third-party user.
     */
    public synchronized UserBean getVisitor() {
        // Null and empty strings both count as missing. Example: a row with pwd "", phone NULL and
        // third 0 matches; the same row with third 1 does not.
        List<UserBean> users = query("(pwd IS NULL OR pwd = ?) AND (phone IS NULL OR phone = ?) AND third = ?",
                new String[]{"", "", "0"}, "1");
        return users.isEmpty() ? null : users.get(0);
    }

    public synchronized void deleteUser(UserBean user) {
        // Only the bean's uid matters; a uid with no row deletes nothing.
        openHelper.getWritableDatabase().delete(TABLE, "uid = ?", new String[]{String.valueOf(user.getUId())});
    }

    public synchronized void updateAge(UserBean user) {
        ContentValues values = new ContentValues();
        values.put("age", user.getAge());
        // Writes just the age column, leaving the rest of the row as saved.
        openHelper.getWritableDatabase().update(TABLE, values, "uid = ?", new String[]{String.valueOf(user.getUId())});
    }

    public synchronized void destroy() {
        if (openHelper != null) {
            openHelper.close();
            // Clearing the field lets a later init build a fresh helper; any other call in between
            // meets a null helper and throws.
            openHelper = null;
        }
    }

    private List<UserBean> query(String selection, String[] args, String limit) {
        List<UserBean> users = new ArrayList<>();
        Cursor c = openHelper.getReadableDatabase().query(TABLE, COLUMNS.split(", "), selection, args, null, null,
                "last_login_time DESC", limit);
        try {
            while (c.moveToNext()) {
                UserBean user = new UserBean();
                user.setUId(c.getLong(0));
                user.setToken(c.getString(1));
                user.setUName(c.getString(2));
                user.setPwd(c.getString(3));
                user.setPhone(c.getString(4));
                user.setThird(c.getInt(5) == 1);
                user.setUserType(c.getInt(6));
                user.setLastLoginTime(c.getLong(7));
                user.setAge(c.getInt(8));
                users.add(user);
            }
        } finally {
            // Closed in finally so a failure while reading rows does not leak the cursor.
            c.close();
        }
        return users;
    }
}
