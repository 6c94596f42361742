/*
 * Serves the note pages. list turns the form's search fields into a SQL condition, loads one page
 * through NoteService and builds the page bar. add checks the title, then inserts, and falls back
 * to list with an error. data loads an unfiltered page for JSON output. page, rows and request are
 * inherited from Action2.
 */
package com.ralnelix.example;

import com.ralnelix.platform.common.SearchVo;
import com.ralnelix.platform.controller.Action2;
import com.ralnelix.platform.controller.PageSupport;
import com.ralnelix.platform.util.ViewUtils;

import java.sql.SQLException;

public class NoteAction extends Action2 {
	private NoteForm form;
	private NoteService noteService;
	private PageSupport<Note> notes;
	private String pageBar;

	public NoteForm getForm() {
		return form;
	}

	public void setForm(NoteForm form) {
		this.form = form;
	}

	public void setNoteService(NoteService noteService) {
		this.noteService = noteService;
	}

	public PageSupport<Note> getNotes() {
		return notes;
	}

	public String getPageBar() {
		return pageBar;
	}

	/**
	 * 按标题搜索并分页显示
	 */
	public String list() throws SQLException {
		notes = noteService.find(SearchVo.parseCondition(form.toSearchVoList()), page, rows);
		pageBar = ViewUtils.getPartedpageBar(notes, request);
		return "list";
	}

	/**
	 * 新增笔记，标题为空时返回列表并显示错误
	 */
	public String add() throws SQLException {
		if (form.isEmpty(form.getTitle())) {
			form.setErrorMsg("title", "The title is required.");
			// Re-running list shows the error above the current notes, with the search fields
			// still applied.
			return list();
		}
		noteService.add((Note) form.toPojo(Note.class));
		return "added";
	}

	/**
	 * 以json格式输出一页笔记
	 */
	public String data() throws SQLException {
		// An empty condition adds no terms, because NoteDao appends it after "WHERE 1=1".
		notes = noteService.find("", page, rows);
		return "json";
	}
}
