/*
 * Checks how search input becomes SQL. A FilterForm's prefixed fields go through toSearchVoList
 * into parseCondition, and each SearchVo operator renders its own fragment. The expected strings
 * show the rules: every term starts with " AND", single quotes and backslashes in quoted values
 * are doubled, and BETWEEN and null tests are parenthesised with extra spaces.
 */
package com.ralnelix.platform.common;

import static org.junit.Assert.assertEquals;

import com.ralnelix.platform.controller.FilterForm;
import com.ralnelix.platform.db.DbUtil;

import java.util.Arrays;

import org.junit.Test;

public class SearchVoTest {

	public static class NoteFilterForm extends FilterForm {
		private String qotTitle, id, numAge, numScore, numCode, qotCity, author, qotTag;
		public String getQotTitle() { return qotTitle; }
		public String getId() { return id; }
		public String getNumAge() { return numAge; }
		public String getNumScore() { return numScore; }
		public String getNumCode() { return numCode; }
		public String getQotCity() { return qotCity; }
		public String getAuthor() { return author; }
		public String getQotTag() { return qotTag; }
	}

	@Test
	public void filterFormBecomesSqlCondition() {
		// The prefix is static state on DbUtil and appears in every column name below; it is reset
		// at the end of the test.
		DbUtil.setFieldPrefix("f_");
		NoteFilterForm form = new NoteFilterForm();
		form.qotTitle = "it's, C:\\";
		// id and author have neither a qot nor a num prefix, so they add no term.
		form.id = "5";
		// A leading operator word is recognised in either letter case: "ge 18" gives ">= 18"
		// unquoted, and "EQ Rome" gives a quoted "=".
		form.numAge = "ge 18";
		form.numScore = "BETWEEN 1,5";
		// A num field whose value is not numeric still yields a quoted "=" comparison.
		form.numCode = "a1";
		form.qotCity = "EQ Rome";
		form.author = "ann";
		// NONE_VALUE marks the field as unset, so no tag term appears.
		form.qotTag = FilterForm.NONE_VALUE;
		assertEquals(" AND f_title LIKE '%it''s, C:\\\\%'"
				+ " AND f_age >= 18"
				+ " AND (f_score BETWEEN 1 AND 5) "
				+ " AND f_code = 'a1'"
				+ " AND f_city = 'Rome'",
				SearchVo.parseCondition(form.toSearchVoList()));
		DbUtil.setFieldPrefix("");
	}

	@Test
	public void everyOpOfParseCondition() {
		// Quoted values are escaped for every operator, including both ends of BETWEEN; LIKE_LEFT
		// puts % before the value and LIKE_RIGHT after it.
		assertEquals(" AND a <> 'x''y' AND b LIKE '%x' AND c LIKE 'x%'"
				+ " AND (d IS NOT NULL)  AND (e IS NULL) "
				+ " AND f > 1 AND g < 2 AND h <= 3 AND i = 4"
				+ " AND (j BETWEEN 'p' AND 'q''') ",
				SearchVo.parseCondition(Arrays.asList(
						new SearchVo("a", SearchVo.OP_NOT_EQ, "x'y", true),
						new SearchVo("b", SearchVo.OP_LIKE_LEFT, "x", true),
						new SearchVo("c", SearchVo.OP_LIKE_RIGHT, "x", true),
						new SearchVo("d", SearchVo.OP_NOT_NULL),
						new SearchVo("e", SearchVo.OP_NULL),
						new SearchVo("f", SearchVo.OP_GT, 1, false),
						new SearchVo("g", SearchVo.OP_LT, 2, false),
						new SearchVo("h", SearchVo.OP_LE, 3, false),
						new SearchVo("i", SearchVo.OP_EQ, 4, false),
						new SearchVo("j", SearchVo.OP_BETWEEN, "p", "q'", true))));
		// A null list gives an empty string, so callers can append the result without checking.
		assertEquals("", SearchVo.parseCondition(null));
	}
}
