// Stand-in for the device's calendar provider (authority com.android.calendar): the events and
// reminders tables that Reservas_PagoActivity writes its booking reminder to, kept in memory.
// Tests register it with Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar").
package com.garrelix.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * content://com.android.calendar/events and /reminders, with or without a row id at the end.
 * Rows get ids 1, 2, ... from one sequence for both tables. Selections are not evaluated: a table URI stands for all its
 * rows, a row URI for that row. A projection entry that is no column (such as the "1" that
 * Reservas_PagoActivity asks for) comes back as itself, as in SQL.
 */
public class CalendarProvider extends ContentProvider {
	private final Map<String, Map<Long, ContentValues>> tables = new HashMap<String, Map<Long, ContentValues>>();
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		tables.put("events", new LinkedHashMap<Long, ContentValues>());
		tables.put("reminders", new LinkedHashMap<Long, ContentValues>());
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		// No column is required or checked here, while the platform's calendar provider rejects an
		// event insert that lacks fields such as its calendar id or start time.
		long id = nextId++;
		ContentValues row = new ContentValues(values);
		row.put("_id", id);
		table(uri).put(id, row);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<ContentValues> rows = rows(uri);
		if (projection == null) {
			Set<String> columns = new LinkedHashSet<String>();
			columns.add("_id");
			for (ContentValues row : rows) {
				columns.addAll(row.keySet());
			}
			projection = columns.toArray(new String[0]);
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : rows) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = row.containsKey(projection[i]) ? row.get(projection[i]) : projection[i];
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<ContentValues> rows = rows(uri);
		for (ContentValues row : rows) {
			Long id = row.getAsLong("_id");
			row.putAll(values);
			row.put("_id", id);
		}
		return rows.size();
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		Map<Long, ContentValues> table = table(uri);
		List<ContentValues> rows = rows(uri);
		for (ContentValues row : rows) {
			table.remove(row.getAsLong("_id"));
		}
		return rows.size();
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI, where the platform provider reports a MIME type for its
		// events and reminders URIs.
		return null;
	}

	/** The table named by the URI's first path segment. */
	private Map<Long, ContentValues> table(Uri uri) {
		Map<Long, ContentValues> table = tables.get(uri.getPathSegments().get(0));
		if (table == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return table;
	}

	/** All rows of the table, or the one row a trailing id names. */
	private List<ContentValues> rows(Uri uri) {
		Map<Long, ContentValues> table = table(uri);
		List<ContentValues> rows = new ArrayList<ContentValues>();
		if (uri.getPathSegments().size() > 1) {
			ContentValues row = table.get(ContentUris.parseId(uri));
			if (row != null) {
				rows.add(row);
			}
		} else {
			rows.addAll(table.values());
		}
		return rows;
	}
}
