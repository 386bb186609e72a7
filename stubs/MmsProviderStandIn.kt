// Stand-in for the phone's MMS content provider (content://mms, part of the phone's telephony
// stack), used by the tests only. It holds the rows that a test inserts in an in-memory SQLite
// database, in the provider's own column names: messages at content://mms, their addresses at
// content://mms/<id>/addr and parts at content://mms/<id>/part; a part's data is a file that
// content://mms/part/<partId> opens for reading or writing. Every insert notifies content://mms.
// Registered under Robolectric with Robolectric.setupContentProvider(MmsProviderStandIn::class.java, "mms").
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class MmsProviderStandIn : ContentProvider() {
    private lateinit var database: SQLiteDatabase

    override fun onCreate(): Boolean {
        database = SQLiteDatabase.create(null)
        database.execSQL(
            "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_box INTEGER, m_type INTEGER, " +
                "date INTEGER, sub TEXT, sub_cs INTEGER)",
        )
        database.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)")
        database.execSQL(
            "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER, ct TEXT, name TEXT, " +
                "fn TEXT, chset INTEGER, text TEXT)",
        )
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        val (table, messageId) = target(uri)
        if (messageId == null) return database.query(table, projection, selection, selectionArgs, null, null, sortOrder)
        val where = "${ownerColumn(table)} = ?" + (selection?.let { " AND ($it)" } ?: "")
        return database.query(table, projection, where, arrayOf(messageId) + selectionArgs.orEmpty(), null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (table, messageId) = target(uri)
        val row = ContentValues(values ?: ContentValues())
        messageId?.let { row.put(ownerColumn(table), it.toLong()) }
        val id = database.insertOrThrow(table, null, row)
        context!!.contentResolver.notifyChange(ROOT, null)
        return if (table == "part") ContentUris.withAppendedId(Uri.withAppendedPath(ROOT, "part"), id) else ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val segments = uri.pathSegments
        require(segments.size == 2 && segments[0] == "part") { "not a part: $uri" }
        val file = File(context!!.cacheDir, "mms-parts/${segments[1].toLong()}")
        file.parentFile!!.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * The phone's MMS provider supports updating and deleting its rows; this one throws on both.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("update")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("delete")

    /**
     * No MIME type is given for any URI, while the phone's provider names types for its message
     * and part URIs.
     */
    override fun getType(uri: Uri): String? = null

    /** The table a URI names, and the message id it is scoped to. */
    private fun target(uri: Uri): Pair<String, String?> {
        val segments = uri.pathSegments
        return when {
            segments.isEmpty() -> "pdu" to null
            segments.size == 2 && segments[1] in setOf("addr", "part") -> segments[1] to segments[0].toLong().toString()
            else -> throw IllegalArgumentException("unknown MMS uri: $uri")
        }
    }

    private fun ownerColumn(table: String): String = if (table == "addr") "msg_id" else "mid"

    companion object {
        val ROOT: Uri = Uri.parse("content://mms")
    }
}
