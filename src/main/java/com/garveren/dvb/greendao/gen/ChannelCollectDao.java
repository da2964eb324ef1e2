/*
 * Maps ChannelCollect to the SQLite table CHANNEL_COLLECT for greenDAO: Properties numbers the
 * five columns, createTable and dropTable issue the DDL, bindValues writes an entity into a
 * prepared statement and readEntity builds one from a cursor row. Column order 0 to 4 is shared by
 * Properties, the CREATE statement, the bind indices 1 to 5 and the cursor offsets, so a new
 * column must go in the same place in all of them.
 */
package com.garveren.dvb.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.garveren.dvb.ChannelCollect;

/**
 * DAO for table "CHANNEL_COLLECT", written as greenDAO generates it.
 */
public class ChannelCollectDao extends AbstractDao<ChannelCollect, Long> {

    public static final String TABLENAME = "CHANNEL_COLLECT";

    /**
     * Properties of entity ChannelCollect.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks Id as primary key, stored in "_id"; the other properties use
         * upper-case column names.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Category = new Property(1, String.class, "category", false, "CATEGORY");
        public final static Property Val = new Property(2, String.class, "val", false, "VAL");
        public final static Property ChannelId = new Property(3, long.class, "channelId", false, "CHANNEL_ID");
        public final static Property IsCollected = new Property(4, boolean.class, "isCollected", false, "IS_COLLECTED");
    }

    public ChannelCollectDao(DaoConfig config) {
        super(config);
    }

    public ChannelCollectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT lets SQLite assign _id when none is bound; CHANNEL_ID and IS_COLLECTED are
        // NOT NULL because their Java types are primitives.
        db.execSQL("CREATE TABLE " + constraint + "\"CHANNEL_COLLECT\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CATEGORY\" TEXT," + // 1: category
                "\"VAL\" TEXT," + // 2: val
                "\"CHANNEL_ID\" INTEGER NOT NULL ," + // 3: channelId
                "\"IS_COLLECTED\" INTEGER NOT NULL );"); // 4: isCollected
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHANNEL_COLLECT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ChannelCollect entity) {
        // The statement is reused, so clearing first makes a null id, category or val stay SQL
        // NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(2, category);
        }
        String val = entity.getVal();
        if (val != null) {
            stmt.bindString(3, val);
        }
        stmt.bindLong(4, entity.getChannelId());
        // The boolean is stored as 1 or 0, and readEntity turns any non-zero value back into true.
        stmt.bindLong(5, entity.getIsCollected() ? 1L : 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ChannelCollect entity) {
        // The same binding for the platform SQLiteStatement type; the two methods must be kept in
        // step.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(2, category);
        }
        String val = entity.getVal();
        if (val != null) {
            stmt.bindString(3, val);
        }
        stmt.bindLong(4, entity.getChannelId());
        stmt.bindLong(5, entity.getIsCollected() ? 1L : 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, so its columns can follow
        // others in a joined query.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ChannelCollect readEntity(Cursor cursor, int offset) {
        // Nullable columns are tested with isNull first, since getLong returns a primitive and
        // cannot give null; the NOT NULL columns are read directly.
        ChannelCollect entity = new ChannelCollect( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // category
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // val
                cursor.getLong(offset + 3), // channelId
                cursor.getShort(offset + 4) != 0 // isCollected
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ChannelCollect entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCategory(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setVal(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setChannelId(cursor.getLong(offset + 3));
        entity.setIsCollected(cursor.getShort(offset + 4) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(ChannelCollect entity, long rowId) {
        // Copies the id SQLite assigned into the entity, so afterwards hasKey is true and later
        // updates address the same row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ChannelCollect entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ChannelCollect entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
