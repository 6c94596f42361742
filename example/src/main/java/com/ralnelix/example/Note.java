/*
 * Holds one note record with id, title, content and creation time, accessed only through getters
 * and setters. NoteDao's insert lists its columns in the same order as these fields.
 */
package com.ralnelix.example;

import com.ralnelix.platform.common.Pojo;

import java.util.Date;

public class Note extends Pojo {
	private static final long serialVersionUID = 1L;

	private Integer id;
	private String title;
	private String content;
	/**
	 * Filled by NoteService.add just before insert, not from the form.
	 */
	private Date created;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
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

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}
}
