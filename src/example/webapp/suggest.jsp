<%@ page contentType="text/xml; charset=UTF-8" %><%
	// Answers the words that start with the typed text, in any case. The food field sends "q".
	String[] words={"apple","apricot","banana","blueberry","cherry","chocolate","cookies & cream","cook's <tip>","kiwi"};
	String v=request.getParameter("value");
	if (v==null) v=request.getParameter("q");
	if (v==null) v="";
	out.print("<list>");
	for (String w:words){
		if (!w.toLowerCase().startsWith(v.toLowerCase())) continue;
		out.print(w.equals("cherry")?"<item style=\"color:red\">":"<item>");
		out.print(w.replace("&","&amp;").replace("<","&lt;")+"</item>");
	}
	out.print("</list>");
%>
