/*
 * Keeps one SQLiteOpenHelper per process, built on the application context, and reaches its tables
 * through AppDatabase and the DAOs. Those are inner classes that use the helper's readable and
 * writable connections. Both tables hold a text key with a content string, and they are created on
 * first open at version 1.
 */
package com.midero.homeschool.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.midero.homeschool.database.entity.VideoPlayHistory

/**
 * The app's local SQLite database (one per process): the signed-in user's rows and the video play
 * history. Calls block, so they belong off the main thread.
 */
class AppDbHelper private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME = "app.db"
        private const val DB_VERSION = 1
        private const val TABLE_USER = "user"
        private const val TABLE_VIDEO_PLAY_HISTORY = "video_play_history"

        @Volatile
        private var instance: AppDbHelper? = null

        fun getInstance(context: Context): AppDbHelper {
            // Double-checked locking: the volatile read skips the lock once the helper is set.
            // Inside the lock, the second check stops two threads from each building a helper.
            return instance ?: synchronized(this) {
                instance ?: AppDbHelper(context).also { instance = it }
            }
        }
    }

    private val database = AppDatabase()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_USER (user_id TEXT PRIMARY KEY, content TEXT)")
        db.execSQL("CREATE TABLE $TABLE_VIDEO_PLAY_HISTORY (product_id TEXT PRIMARY KEY, content TEXT)")
    }

    /**
     * Nothing runs on a version change, so raising DB_VERSION alone leaves existing tables as they
     * are.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun getDatabase(): AppDatabase {
        return database
    }

    inner class AppDatabase {
        private val userDao = UserDao()
        private val videoPlayHistoryDao = VideoPlayHistoryDao()

        fun userDao(): UserDao = userDao

        fun videoPlayHistoryDao(): VideoPlayHistoryDao = videoPlayHistoryDao
    }

    inner class UserDao {
        /**
         * Removes every stored user row (logout).
         */
        fun clear() {
            writableDatabase.delete(TABLE_USER, null, null)
        }
    }

    inner class VideoPlayHistoryDao {
        fun findById(productId: String): VideoPlayHistory? {
            // use closes the cursor even on the early null return. At most one row can match,
            // since product_id is the primary key.
            readableDatabase.query(
                TABLE_VIDEO_PLAY_HISTORY, arrayOf("product_id", "content"),
                "product_id = ?", arrayOf(productId), null, null, null
            ).use { c ->
                if (!c.moveToFirst()) return null
                return VideoPlayHistory().apply {
                    setProductId(c.getString(0))
                    setContent(c.getString(1))
                }
            }
        }

        /**
         * A row with the same product id is replaced.
         */
        fun insert(entity: VideoPlayHistory) {
            val values = ContentValues()
            values.put("product_id", entity.getProductId())
            values.put("content", entity.getContent())
            // CONFLICT_REPLACE turns the insert into an upsert on product_id: saving the same key
            // twice keeps only the latest content.
            writableDatabase.insertWithOnConflict(
                TABLE_VIDEO_PLAY_HISTORY, null, values, SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }
}
