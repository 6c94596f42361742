<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.ralnelix.example.Note, com.ralnelix.example.NoteForm, com.ralnelix.platform.common.Pojo, com.ralnelix.platform.controller.PageSupport" %>
<%
	NoteForm form = (NoteForm) request.getAttribute("form");
	PageSupport<Note> notes = (PageSupport<Note>) request.getAttribute("notes");
	String search = form.getQotTitle() == null ? "" : form.getQotTitle();
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Notes</title>
<script>
function toPage(page) {
	location.href = 'note_list.action?page=' + page + '&qotTitle=' + encodeURIComponent(document.getElementById('search').value);
}
function doInputPage(pageNum, input) {
	var page = parseInt(input.value, 10);
	if (page >= 1 && page <= pageNum) toPage(page);
}
</script>
</head>
<body>
<h1>Notes</h1>
<form action="note_list.action" method="get">
	<input id="search" name="qotTitle" value="<%= search %>"> <button>Search</button>
</form>
<table border="1">
	<tr><th>Title</th><th>Content</th><th>Created</th></tr>
<% for (Note note : notes.getRecords()) { %>
	<tr><td><%= note.getTitle() %></td><td><%= note.getContent() == null ? "" : note.getContent() %></td><td><%= Pojo.formatDatetime(note.getCreated()) %></td></tr>
<% } %>
</table>
<div><%= request.getAttribute("pageBar") %></div>
<h2>Add a note</h2>
<form action="note_add.action" method="post">
	<input type="hidden" name="__submit_stub__" value="<%= request.getAttribute("__submit_stub__") %>">
	Title <input name="title" value="<%= form.getTitle() == null ? "" : form.getTitle() %>"> <span class="error"><%= form.getErrorMsg("title") %></span><br>
	Content <input name="content" value="<%= form.getContent() == null ? "" : form.getContent() %>"><br>
	<button>Add</button>
</form>
</body>
</html>
