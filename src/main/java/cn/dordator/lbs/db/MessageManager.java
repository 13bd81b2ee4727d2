/*
 * Stores and queries messages in message.db, which SQLiteAssetHelper provides from the app's
 * assets. One instance is built lazily on the application context, using double-checked locking on
 * a volatile field. Reads support id-based paging and per-status counts for a set of user ids, and
 * writes insert, delete and update status by id.
 */
package cn.dordator.lbs.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.AppException;
import cn.dordator.lbs.bean.data.ListResponse;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.entity.Message;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MessageManager extends SQLiteAssetHelper {
    private static final String DB_NAME = "message.db";
    private static final int DB_VERSION = 1;

    private static volatile MessageManager instance;

    public static boolean isInstanceNull() {
        return instance == null;
    }

    public static MessageManager getInstance() {
        if (instance == null) {
            synchronized (MessageManager.class) {
                if (instance == null) {
                    instance = new MessageManager(AppContext.instance);
                }
            }
        }

        return instance;
    }

    private MessageManager(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    /**
     * Fetches pageSize + 1 rows with id below maxId for the given users, newest created_at first.
     * The extra row only signals hasMore and is dropped. Example: pageSize 20 and 21 rows give
     * hasMore true and 20 messages. respMaxId is the id of the last kept row, for the caller to
     * pass as maxId for the next page.
     */
    public ListResponse queryMessagePage(Integer[] userIds, long maxId, int pageSize) {
        List<Message> messageList = new ArrayList<Message>();
        String sql = String.format("select * from message " +
                        "where id < %d " +
                        " and user_id in (%s) " +
                        "order by created_at desc " +
                        "limit %d",
                maxId, StringUtils.join(userIds, ","), pageSize + 1);

        Cursor c = getReadableDatabase().rawQuery(sql, null);
        // Stays 0 when no row matches.
        long respMaxId = 0;
        if (c.moveToFirst()) {
            do {
                Message message = Message.create(c);
                messageList.add(message);
                // Column 0 of "select *" is read as the row id.
                respMaxId = c.getLong(0);
            } while (c.moveToNext());
        }
        c.close();

        boolean hasMore = false;
        if (messageList.size() > pageSize) {
            hasMore = true;
            messageList.remove(messageList.size() - 1);
            respMaxId = messageList.get(messageList.size() - 1).getId();
        }

        return new ListResponse(messageList, hasMore, respMaxId);
    }

    /**
     * Counts rows with status 1. countRead below counts status 2.
     */
    public int countUnread(Integer[] userIds) {
        String sql = String.format("select count(1) from message " +
                        "where status = %d and user_id in (%s)",
                1,
                StringUtils.join(userIds, ","));
        Cursor c = getReadableDatabase().rawQuery(sql, null);

        int cnt = 0;
        c.moveToFirst();
        cnt = c.getInt(0);
        c.close();

        return cnt;
    }

    public int countRead(Integer[] userIds) {
        String sql = String.format("select count(1) from message " +
                        "where status = %d and user_id in (%s)",
                2,
                StringUtils.join(userIds, ","));
        Cursor c = getReadableDatabase().rawQuery(sql, null);

        int cnt = 0;
        c.moveToFirst();
        cnt = c.getInt(0);
        c.close();

        return cnt;
    }

    public void deleteMessages(List<Message> messages) {
        SQLiteDatabase db = getWritableDatabase();
        String whereIn = "(" + StringUtils.join(
                Q.collectValues(messages, "getId", Long.class).toArray(), ",") + ")";
        SQLiteStatement stat = db.compileStatement("delete from message " +
                        "where id in " +  whereIn);
        stat.execute();
        stat.close();
    }

    public void updateStatus(long id, int status) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement stat = db.compileStatement(
                "update message set status = ? where id = ?");
        stat.bindLong(1, status);
        stat.bindLong(2, id);
        stat.execute();
        stat.close();
    }

    /**
     * Android's bindString throws IllegalArgumentException on null, so title, description and uri
     * must be non-null. created_at is stored in milliseconds.
     */
    public void insert(Message message) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement stat = db.compileStatement(
                "insert into message (message_id, type, title, description, uri, status, " +
                        "created_at, user_id) values(?, ?, ?, ?, ?, ?, ?, ?)");
        stat.bindLong(1, message.getMessageId());
        stat.bindLong(2, message.getType());
        stat.bindString(3, message.getTitle());
        stat.bindString(4, message.getDescription());
        stat.bindString(5, message.getUri());
        stat.bindLong(6, message.getStatus());
        stat.bindLong(7, message.getCreatedAt().getTimeInMillis());
        stat.bindLong(8, message.getUserId());
        stat.execute();
        stat.close();
    }

    /**
     * Looks up by messageId and type, not by row id, and returns the first match. It throws
     * AppException when no row matches.
     */
    public Message findMessage(long messageId, int type) throws AppException {
        Cursor c = getReadableDatabase().rawQuery(
                "select * from message where message_id = ? and type = ?",
                new String[]{"" + messageId, "" + type});

        if (!c.moveToFirst()) {
            c.close();
            throw new AppException("object not found");
        }

        Message message = Message.create(c);
        c.close();

        return message;
    }
}
