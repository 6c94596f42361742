/*
 * Carries the note search field and the entry fields. As SearchVoTest shows for unprefixed fields,
 * title and content yield no search terms, while the qot field becomes a LIKE term.
 */
package com.ralnelix.example;

import com.ralnelix.platform.controller.FilterForm;

/**
 * 笔记的搜索条件(qotTitle)与新增表单(title, content)
 */
public class NoteForm extends FilterForm {
	private String qotTitle;
	private String title;
	private String content;

	public String getQotTitle() {
		return qotTitle;
	}

	public void setQotTitle(String qotTitle) {
		this.qotTitle = qotTitle;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
