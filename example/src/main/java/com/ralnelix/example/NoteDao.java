/*
 * Runs the notes table SQL through DbUtil. count and find append a prebuilt condition to "WHERE
 * 1=1", so an empty condition matches every row and each term must start with " AND".
 */
package com.ralnelix.example;

import com.ralnelix.platform.db.DaoBase;
import com.ralnelix.platform.db.DbUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class NoteDao extends DaoBase {

	public int count(String condition) throws SQLException {
		return ((Number) DbUtil.executeScalar("SELECT COUNT(*) FROM notes WHERE 1=1" + condition)).intValue();
	}

	public List<Note> find(String condition, int offset, int size) throws SQLException {
		List<Object> values = new ArrayList<Object>();
		values.add(offset);
		values.add(size);
		// offset and size bind to the LIMIT placeholders in that order; the highest ids come
		// first.
		return DbUtil.executeQuery("SELECT * FROM notes WHERE 1=1" + condition + " ORDER BY id DESC LIMIT ?, ?", values, Note.class);
	}

	public int insert(Note note) throws SQLException {
		return DbUtil.executeInsert("INSERT INTO notes(id, title, content, created) VALUES(?, ?, ?, ?)", note.toList());
	}
}
