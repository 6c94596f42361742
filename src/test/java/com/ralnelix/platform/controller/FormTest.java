/*
 * Checks Form's conversion between string fields and a typed Pojo, its error messages and its
 * validators. toPojo matches properties by name, parses each string into the target type, and
 * records a per-field error instead of throwing. fromPojo turns typed values back into strings.
 */
package com.ralnelix.platform.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class FormTest {

	/**
	 * All properties are strings, with the same names as Note below, which toPojo matches on.
	 */
	public static class NoteForm extends Form {
		private String title, count, price, active, created;
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
		public String getCount() { return count; }
		public void setCount(String count) { this.count = count; }
		public String getPrice() { return price; }
		public void setPrice(String price) { this.price = price; }
		public String getActive() { return active; }
		public void setActive(String active) { this.active = active; }
		public String getCreated() { return created; }
		public void setCreated(String created) { this.created = created; }
	}

	public static class Note extends com.ralnelix.platform.common.Pojo {
		private String title;
		private Integer count;
		private Double price;
		private Boolean active;
		private Date created;
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
		public Integer getCount() { return count; }
		public void setCount(Integer count) { this.count = count; }
		public Double getPrice() { return price; }
		public void setPrice(Double price) { this.price = price; }
		public Boolean getActive() { return active; }
		public void setActive(Boolean active) { this.active = active; }
		public Date getCreated() { return created; }
		public void setCreated(Date created) { this.created = created; }
	}

	@Test
	public void formConvertsToAndFromPojoAndKeepsErrors() {
		NoteForm form = new NoteForm();
		form.setTitle("t");
		form.setCount("3");
		form.setPrice("2.5");
		// "1" converts to true for a Boolean property.
		form.setActive("1");
		// Date-time text with seconds parses into the Date and formats back unchanged.
		form.setCreated("2024-05-06 07:08:09");
		Note note = (Note) form.toPojo(Note.class);
		assertEquals("t", note.getTitle());
		assertEquals(Integer.valueOf(3), note.getCount());
		assertEquals(Double.valueOf(2.5), note.getPrice());
		assertTrue(note.getActive());
		assertEquals("2024-05-06 07:08:09", com.ralnelix.platform.common.Pojo.formatDatetime(note.getCreated()));

		NoteForm back = new NoteForm();
		back.fromPojo(note);
		// fromPojo writes the Integer back as its plain text.
		assertEquals("3", back.getCount());

		form.setErrorMsg("title", "required");
		// The one-argument form sets a form-wide message, read back by the no-argument
		// getErrorMsg.
		form.setErrorMsg("whole form");
		assertEquals("required", form.getErrorMsg("title"));
		// A field with no error gives an empty string rather than null.
		assertEquals("", form.getErrorMsg("count"));
		assertEquals("whole form", form.getErrorMsg());
	}

	@Test
	public void toPojoSkipsBadNumberAndReadsShortDate() {
		NoteForm form = new NoteForm();
		form.setCount("x");
		form.setActive("no");
		form.setCreated("2024-05-06");
		Note note = (Note) form.toPojo(Note.class);
		// Unparseable numbers leave the property null and record the fixed message for that field,
		// without throwing.
		assertNull(note.getCount());
		assertEquals("格式错误", form.getErrorMsg("count"));
		// Date-only text is accepted without an error.
		assertEquals("", form.getErrorMsg("created"));
		// "no" gives false rather than null.
		assertFalse(note.getActive());
		assertEquals("2024-05-06", com.ralnelix.platform.common.Pojo.formatDate(note.getCreated()));
	}

	@Test(timeout = 2000)
	public void validators() {
		Form form = new NoteForm();
		// Whitespace-only text counts as empty, as does null.
		assertTrue(form.isEmpty(" "));
		assertTrue(form.isEmpty(null));
		assertFalse(form.isEmpty("a"));
		assertTrue(form.isEmail("ann.lee@mail.example.com"));
		assertFalse(form.isEmail("ann@example"));
		// A 20000-character input under the 2-second timeout keeps isEmail from taking long on
		// long input.
		assertFalse(form.isEmail(new String(new char[20000]).replace('\0', 'a')));
		assertTrue(form.isDigit("0123"));
		assertFalse(form.isDigit("12a"));
		// The upper length bound is inclusive: three digits pass with 1..3, and four fail.
		assertTrue(form.isDigit("123", 1, 3));
		assertFalse(form.isDigit("1234", 1, 3));
		assertTrue(form.isChineseWord("中文"));
		assertFalse(form.isChineseWord("中a"));
		// Three Chinese characters exceed the 1..2 length limit.
		assertFalse(form.isChineseWord("中文字", 1, 2));
		assertTrue(form.isMixedWord("ab中"));
		// A digit makes the mixed-word check fail.
		assertFalse(form.isMixedWord("ab1"));
		assertFalse(form.isMixedWord("ab", 3, 5));
		// No "<" survives checkStr, and null becomes an empty string.
		assertFalse(form.checkStr("<b>x</b>").contains("<"));
		assertEquals("", form.checkStr(null));
	}
}
