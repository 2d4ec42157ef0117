/*
 * Keeps the device's user record in a single SQLite table. pushInsert creates the row with only a
 * uuid and a push token. Every later write, meaning update, the loginInsert overloads and logout,
 * is an UPDATE matched on uuid, so nothing changes until that row exists. getResult reads the
 * whole table back into a User and keeps the values of the last row it visits. Raising the
 * database version drops the table and all its data.
 */
package kr.valdavia.todoc.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDBHelper extends SQLiteOpenHelper {
    /**
     * getResult replaces this with a new User on each call, so a User returned earlier is not
     * altered by later reads.
     */
    private User user = new User();
    public UserDBHelper(Context context , String name , SQLiteDatabase.CursorFactory factory , int version) {
        super(context , name , factory , version);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        createUserTable(db);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db , int oldVersion , int newVersion) {
        // An upgrade discards the stored row, push token included, rather than migrating it.
        db.execSQL("DROP TABLE if exists USERDB");
        createUserTable(db);
    }
    private void createUserTable(SQLiteDatabase db) {
        // getResult reads columns by position, so this order must match its indexes; adding a
        // column anywhere but the end shifts every later value.
        String createTable = "CREATE TABLE if not exists USERDB ("
                + "token TEXT, login_type TEXT, uuid TEXT, connect_id TEXT, ai_id INTEGER, social_user_key INTEGER, talk_id TEXT, state INTEGER, email TEXT, expires TEXT, is_notice TEXT, insta_token TEXT, insta_nickname TEXT, nickname TEXT, profile TEXT);";
        db.execSQL(createTable);
    }

    /**
     * Adds a row on each call without checking for an existing one, so a second call leaves two
     * rows, and getResult then reports whichever one its cursor visits last.
     */
    public void pushInsert(String uuid , String token) {
        SQLiteDatabase database = getWritableDatabase();
        String insert = "INSERT INTO USERDB (uuid,token) " +
                " VALUES(?,?);";
        database.execSQL(insert , new Object[]{uuid , token});
        database.close();
    }

    /**
     * row is used as the column name and value is stored as text; a uuid that matches no row
     * changes nothing.
     */
    public void update(String uuid , String row , String value) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(row , value);
        // String.valueOf turns a null uuid into the text null, so the update then matches only a
        // row whose uuid is literally that text.
        database.update("USERDB" , cv , "uuid=?" , new String[]{String.valueOf(uuid)});
    }

    /**
     * Writes the login fields without a social user key, so social_user_key keeps its earlier
     * value; follower_count goes into state, token into expires, and is_notice is reset to on.
     */
    public void loginInsert(String uuid , String userLoginType , String connectId , int aiId , String userEmail , String userName , String imageUrl , String userTalkId , int follower_count, String token) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("login_type" , userLoginType);
        cv.put("connect_id" , connectId);
        cv.put("ai_id" , aiId);
        cv.put("email" , userEmail);
        cv.put("nickname" , userName);
        cv.put("profile" , imageUrl);
        cv.put("talk_id" , userTalkId);
        cv.put("state" , follower_count);
        cv.put("expires" , token);
        cv.put("is_notice" , "on");
        database.update("USERDB" , cv , "uuid=?" , new String[]{String.valueOf(uuid)});
    }

    /**
     * Stores kakaoUserKey in place of email, so email keeps its earlier value; a numeric key
     * string is kept as an integer under the column's INTEGER affinity and read back by getResult
     * with getLong.
     */
    public void loginInsert(String uuid , String userLoginType , String connectId , String kakaoUserKey , int aiId , String userName , String imageUrl , String userTalkId , int follower_count, String token) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("login_type" , userLoginType);
        cv.put("connect_id" , connectId);
        cv.put("social_user_key" , kakaoUserKey);
        cv.put("ai_id" , aiId);
        cv.put("nickname" , userName);
        cv.put("profile" , imageUrl);
        cv.put("talk_id" , userTalkId);
        cv.put("state" , follower_count);
        cv.put("expires" , token);
        cv.put("is_notice" , "on");
        database.update("USERDB" , cv , "uuid=?" , new String[]{String.valueOf(uuid)});
    }

    /**
     * Stores both the social user key and the email; no loginInsert overload touches the uuid or
     * token columns.
     */
    public void loginInsert(String uuid , String userLoginType , String connectId , String kakaoUserKey , int aiId , String userEmail , String userName , String imageUrl , String userTalkId , int follower_count , String token) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("login_type" , userLoginType);
        cv.put("connect_id" , connectId);
        cv.put("social_user_key" , kakaoUserKey);
        cv.put("ai_id" , aiId);
        cv.put("email" , userEmail);
        cv.put("nickname" , userName);
        cv.put("profile" , imageUrl);
        cv.put("talk_id" , userTalkId);
        cv.put("state" , follower_count);
        cv.put("expires" , token);
        cv.put("is_notice" , "on");
        database.update("USERDB" , cv , "uuid=?" , new String[]{String.valueOf(uuid)});
    }

    /**
     * Adds the two Instagram columns, which the other overloads never write.
     */
    public void loginInsert(String uuid , String userLoginType , String connectId , String kakaoUserKey , int aiId , String userEmail , String userName , String imageUrl , String userTalkId , int follower_count , String token , String instagramToken , String instaNickName) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("login_type" , userLoginType);
        cv.put("connect_id" , connectId);
        cv.put("social_user_key" , kakaoUserKey);
        cv.put("ai_id" , aiId);
        cv.put("email" , userEmail);
        cv.put("nickname" , userName);
        cv.put("profile" , imageUrl);
        cv.put("talk_id" , userTalkId);
        cv.put("state" , follower_count);
        cv.put("expires" , token);
        cv.put("insta_token" , instagramToken);
        cv.put("insta_nickname" , instaNickName);
        cv.put("is_notice" , "on");
        database.update("USERDB" , cv , "uuid=?" , new String[]{String.valueOf(uuid)});
    }

    /**
     * Sets every login column to NULL but keeps uuid and token, so the row remains for the next
     * loginInsert, and turns is_notice back on.
     */
    public void logout(String uuid) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.putNull("login_type");
        cv.putNull("connect_id");
        cv.putNull("ai_id");
        cv.putNull("social_user_key");
        cv.putNull("nickname");
        cv.putNull("profile");
        cv.putNull("talk_id");
        cv.putNull("state");
        cv.putNull("email");
        cv.putNull("expires");
        cv.putNull("insta_token");
        cv.putNull("insta_nickname");
        cv.put("is_notice" , "on");
        database.update("USERDB" , cv , "uuid=?" , new String[]{String.valueOf(uuid)});
    }

    /**
     * 디비 조회
     *
     * @return User
     */
    public User getResult() {
        SQLiteDatabase database = getReadableDatabase();
        user = new User();
        Cursor cursor = database.rawQuery("SELECT * FROM USERDB" , null);
        // Each row overwrites the previous values, so with several rows the result is the last row
        // visited; an empty table leaves a User with null strings and zeros.
        while (cursor.moveToNext()) {
            user.setUserToken(cursor.getString(0));
            user.setUserLoginType(cursor.getString(1));
            user.setUserUuid(cursor.getString(2));
            user.setConnectId(cursor.getString(3));
            user.setUserAiId(cursor.getInt(4));
            user.setUserKey(cursor.getLong(5));
            user.setUserTalkId(cursor.getString(6));
            user.setUserState(cursor.getInt(7));
            user.setUserEmail(cursor.getString(8));
            user.setUserExpires(cursor.getString(9));
            user.setSettingNotice(cursor.getString(10));
            user.setInstagramToken(cursor.getString(11));
            user.setInstagramNickname(cursor.getString(12));
            user.setUserNickName(cursor.getString(13));
            user.setUserProfile(cursor.getString(14));
        }
        cursor.close();
        return user;
    }
}
