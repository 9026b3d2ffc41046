package io.ralvotro.core.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.ralvotro.core.CoreContext;

/**
 * Keeps every screen's render times in SQLite so the average and the 95th percentile can be sent
 * along with requests and WebView pages.
 */
public class IMQADatabaseManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "imqa_render.db";
    private static final int DB_VERSION = 1;
    private static IMQADatabaseManager databaseManager;

    private IMQADatabaseManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized IMQADatabaseManager getInstance() {
        if (databaseManager == null) {
            databaseManager = new IMQADatabaseManager(CoreContext.getInstance().getAppContext());
        }
        return databaseManager;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE render_summary (screen_name TEXT NOT NULL, render_speed INTEGER NOT NULL, render_time INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public synchronized void addRender(RenderSummary renderSummary) {
        ContentValues values = new ContentValues();
        values.put("screen_name", renderSummary.getScreenName());
        values.put("render_speed", renderSummary.getRenderSpeed());
        values.put("render_time", renderSummary.getRenderTime().getTime());
        getWritableDatabase().insert("render_summary", null, values);
    }

    /**
     * Average render speed in ms of the screen, 0 when it has none.
     */
    public synchronized int getRenderAvg(String screenName) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT AVG(render_speed) FROM render_summary WHERE screen_name = ?", new String[]{screenName});
        try {
            return cursor.moveToFirst() ? (int) cursor.getDouble(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The render speed that 95% of the screen's renders do not exceed (nearest rank), 0 when it has
     * none.
     */
    public synchronized int getRenderP95(String screenName) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT render_speed FROM render_summary WHERE screen_name = ? ORDER BY render_speed", new String[]{screenName});
        try {
            int count = cursor.getCount();
            if (count == 0) {
                return 0;
            }
            cursor.moveToPosition((int) Math.ceil(count * 0.95) - 1);
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }
}
