/*
 * Sits between NoteAction and NoteDao. find counts matching rows first so that PageSupport can
 * work out the offset and page size, then loads only that page. add stamps the creation time
 * before insert.
 */
package com.ralnelix.example;

import com.ralnelix.platform.controller.PageSupport;
import com.ralnelix.platform.controller.ServiceBase;

import java.sql.SQLException;
import java.util.Date;

public class NoteService extends ServiceBase {
	private NoteDao noteDao;

	public void setNoteDao(NoteDao noteDao) {
		this.noteDao = noteDao;
	}

	/**
	 * 按条件取一页笔记
	 */
	public PageSupport<Note> find(String condition, int page, int rows) throws SQLException {
		PageSupport<Note> ps = new PageSupport<Note>(page, rows, noteDao.count(condition));
		// Offset and size come from PageSupport, which already knows the total, instead of the raw
		// page number.
		ps.setRecords(noteDao.find(condition, ps.getPageOffset(), ps.getPageSize()));
		return ps;
	}

	public int add(Note note) throws SQLException {
		note.setCreated(new Date());
		return noteDao.insert(note);
	}
}
