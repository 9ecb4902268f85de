/*
 * Renders a JSP custom tag as a text input, a hidden absolutely positioned list div and per-tag
 * JavaScript that, on each keyup, fetches suggestions from a URL and fills the list from the XML
 * reply. Attributes arrive through the setters, and doAfterBody discards any body. doEndTag checks
 * url/urlFunction, derives element and function names from the id, writes the markup, then
 * dropData resets every field. A page-scope counter under the AUTOCOMPLETE key lets only the first
 * tag on a page emit the shared helpers from getJavaScript, which the later tags' scripts call.
 */
package com.cj.ajax;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class AutoCompleteTag extends BodyTagSupport{

	/**
	 * Key of the page-scope tag counter, and the prefix of generated ids when no id attribute is
	 * given.
	 */
	private static final String AUTOCOMPLETE="jxtcmplttgcj2007";
	
	private String name=null;
	private String id=null;
	private String className=null;
	private String style=null;
	private String size=null;
	private String value=null;
	
	/**
	 * dropData restores these same defaults, so a changed default has to be changed in both
	 * places.
	 */
	private String listBorderWidth="1px";
	private String listBorderColor="black";
	private String listWidth="180px";
	private String listHeight="80px";
	private String listBackground=null;
	private String listClassName=null;
	
	/**
	 * doEndTag requires url or urlFunction, and url wins when both are set; param names the query
	 * parameter carrying the typed text.
	 */
	private String url=null;
	private String urlFunction=null;
	private String param="value";
	private int minLength=1;
	
	/**
	 * Pasted verbatim as the last two arguments of cjAjaxEngine, which calls them before sending
	 * and after the reply completes; null is emitted as the JavaScript literal null, so they are
	 * skipped.
	 */
	private String beforeAction=null;
	private String afterAction=null;
	
	
	public void setBeforeAction(String beforeAction){
		this.beforeAction=beforeAction;
	}
	public String getBeforeAction(){
		return this.beforeAction;
	}
	public void setAfterAction(String afterAction){
		this.afterAction=afterAction;
	}
	public String getAfterAction(){
		return this.afterAction;
	}
	
	public void setName(String name){
		this.name=name;
	}
	public String getName(){
		return this.name;
	}
	
	public void setId(String id){
		this.id=id;
	}
	public String getId(){
		return this.id;
	}

	public void setClassName(String className){
		this.className=className;
	}
	public String getClassName(){
		return this.className;
	}
	
	public void setStyle(String style){
		this.style=style;
	}
	public String getStyle(){
		return this.style;
	}

	public void setSize(String size){
		this.size=size;
	}
	public String getSize(){
		return this.size;
	}
	
	public void setValue(String value){
		this.value=value;
	}
	public String getValue(){
		return this.value;
	}
	
	
	public void setListBorderWidth(String listBorderWidth){
		this.listBorderWidth=listBorderWidth;
	}
	public String getListBorderWidth(){
		return this.listBorderWidth;
	}
	
	public void setListBorderColor(String listBorderColor){
		this.listBorderColor=listBorderColor;
	}
	public String getListBorderColor(){
		return this.listBorderColor;
	}
	
	public void setListWidth(String listWidth){
		this.listWidth=listWidth;
	}
	public String getListWidth(){
		return this.listWidth;
	}
	
	public void setListHeight(String listHeight){
		this.listHeight=listHeight;
	}
	public String getListHeight(){
		return this.listHeight;
	}
	
	public void setListBackground(String listBackground){
		this.listBackground=listBackground;
	}
	public String getListBackground(){
		return this.listBackground;
	}
	public void setListClassName(String listClassName){
		this.listClassName=listClassName;
	}
	
	public void setUrl(String url){
		this.url=url;
	}
	public String getUrl(){
		return this.url;
	}
	public void setUrlFunction(String urlFunction){
		this.urlFunction=urlFunction;
	}
	public String getUrlFunction(){
		return this.urlFunction;
	}
	public void setParam(String param){
		this.param=param;
	}
	public String getParam(){
		return this.param;
	}
	/**
	 * The value goes straight into the generated length check, so 0 makes every keyup send a
	 * request, even with an empty field.
	 */
	public void setMinLength(int length){
		this.minLength=length;
	}
	public int getMinLength(){
		return this.minLength;
	}

	/**
	 * Clears the buffered body so nothing between the tags reaches the page, and SKIP_BODY stops
	 * re-evaluation; all output comes from doEndTag.
	 */
	public int doAfterBody() throws JspException {
		BodyContent bodyContent = getBodyContent();
		if (bodyContent != null) {
			bodyContent.clearBody();
		}
		return SKIP_BODY;
	}	
	
	public int doEndTag() throws JspException{
		StringBuffer sb=new StringBuffer("");
		// Checked before the counter is read, so a tag that fails here does not advance the page
		// count.
		if (url==null&&urlFunction==null){
			throw new JspException("You have to provide either url or urlFunction attribute");
		}
		//need to get "per screen" unique id
		Integer nId=(Integer)pageContext.getAttribute(AUTOCOMPLETE,PageContext.PAGE_SCOPE);
		// A missing attribute leaves cid at 0, meaning no autocomplete tag has rendered yet on
		// this page.
		int cid=0;
		boolean bFirst=false;
		if (nId!=null) cid=nId.intValue();
		
		if (id==null)
		{
			 id=AUTOCOMPLETE+(cid);
		}
		// Example: id "city" yields list div "cityL", handler "cityH", error function "cityE" and
		// popup function "popupcityM"; these functions are page globals, so two tags sharing an id
		// overwrite each other's functions.
		String lid=id+"L";
	    String mname=id+"M";
	    String hname=id+"H";
	    String ename=id+"E";
	    
		// cid still holds the count of tags already rendered, so the first tag gets suffix 0 and
		// is the only one with bFirst true. Only that tag emits the shared helper script. Example:
		// the third tag without an id gets AUTOCOMPLETE+"2", and the stored count becomes 3.
		if (++cid==1) bFirst=true;
		
		//set new value back 
		pageContext.setAttribute(AUTOCOMPLETE,new Integer(cid),PageContext.PAGE_SCOPE);
		
		//if first one in the set - include javascript
		if (bFirst) sb.append(getJavaScript());
		
		sb.append("<script language=\"JavaScript\" type=\"text/javascript\">");
	
	//prepare function to process data after getting it back from server
		
		sb.append("function " + ename + "(){ alert('Could not get data from the server'); }");
		
		// Called by cjAjaxEngine with responseText and responseXML; each child of the root that
		// has child nodes becomes an li whose text is its first child node's value, with class and
		// style attributes copied onto both the li and the link through escInputHtml.
		sb.append("function " + hname + "(txt,xmlDom){");
	    sb.append("root = xmlDom.documentElement;s='';");
	    sb.append("if (root != null) {");
	    sb.append("s+='<ul style=\"margin:5px;list-style:none;padding:5px;\">';");
		sb.append("items=root.childNodes;"); 
	    sb.append("var count=0; var last=\"\";");   
		sb.append("for (var i=0; i<items.length; i++) {");
	    sb.append("if (items[i].childNodes.length>0){");
	    sb.append("count++; s+='<li';");
		sb.append("sClass=items[i].getAttribute('class');");
		sb.append("if (sClass!=null) s+=' class=\"'+escInputHtml(sClass)+'\"';");
		sb.append("sStyle=items[i].getAttribute('style');");
	    sb.append("if (sStyle!=null) s+=' style=\"'+escInputHtml(sStyle)+'\"';");
		sb.append("s1=items[i].childNodes[0].nodeValue; last=s1;");
		sb.append("s+=' value=\"'+escInputHtml(s1)+'\"';");
		sb.append("s+='>';");
		sb.append("s+='<a';");
		sb.append("if (sClass!=null) s+=' class=\"'+escInputHtml(sClass)+'\"';");
		sb.append("s+=' style=\"text-decoration:none;';");
		sb.append("if (sStyle!=null) s+=escInputHtml(sStyle);");
		sb.append("s+='\" href=\"javascript:setInputText(\\'';"); 
	    sb.append("s+='"+id+"';");
	    sb.append("s+='\\',\\'';");
	    sb.append("s+=escInputJs(s1);");
	    sb.append("s+='\\',\\'';");
	    sb.append("s+='"+lid+"';");
	    sb.append("s+='\\')\">';");
	    sb.append("s+=escInputHtml(s1);");
	    sb.append("s+='</a></li>';");
	    sb.append("}}");
		sb.append("s+='</ul>';}");
		// No items hides the list, and exactly one item fills the input directly and hides the
		// list; with a null root, count stays undefined, matches neither test, and the list is
		// emptied.
		sb.append("if (count==0) hideInputMenu(document.getElementById('"+lid+"')); else ");
	    sb.append("if(count==1) {document.getElementById('"+id+"').value=last;");
	    sb.append(" hideInputMenu(document.getElementById('"+lid+"'));}else ");
		sb.append(" document.getElementById('"+lid+"').innerHTML=s;}");
		
		// Returns early below minLength, positions the list just under the input using summed
		// offsets plus its height, clears it, starts the request, and shows the list at once
		// rather than waiting for the reply.
		sb.append("function popup"+mname+"(objButton, idMenu){ ");
		sb.append("var curVal=document.getElementById('"+id+"').value;");
		sb.append("if (curVal.length<"+minLength+") return;");
		sb.append("o=getInputElem(idMenu); ");
		sb.append("var nTop = getPositionY(objButton); ");
		sb.append("if (objButton.offsetHeight) nTop+=objButton.offsetHeight; ");
		sb.append("var nLeft = getPositionX(objButton); ");
		sb.append("if (document.layers) ");
		sb.append("{ o.pageY=nTop+'px';");
		sb.append("  o.pageX=nLeft+'px';}\n");
		sb.append("else ");
		sb.append("{ o.style.top=nTop+'px';");
		sb.append("  o.style.left = nLeft+'px'; } ");
		sb.append("o.innerHTML='';");
		sb.append("cjAjaxEngine(");

		if (url!=null) {
			// Chooses ? or & by whether url already has a query: url "/find", param "value" and
			// typed "ab" give /find?value=ab, while "/find?x=1" gives /find?x=1&value=ab;
			// urlFunction is called with no arguments and gets no typed text appended.
			if (url.indexOf("?")<0) sb.append("'"+url+"'+'?'+"+"'"+param+"'+"+"'='+"+"escape(curVal)");
			else sb.append("'"+url+"'+'&'+"+"'"+param+"'+"+"'='+"+"escape(curVal)");
		}
		else sb.append(urlFunction+"()");
		// Argument order must match cjAjaxEngine(url, handler, errorHandler, beforeAction,
		// afterAction).
		sb.append("," + hname);
		sb.append("," + ename);
		
		if (beforeAction==null) sb.append(",null");
		else sb.append("," +beforeAction);
		if (afterAction==null) sb.append(",null");
		else sb.append("," +afterAction);
		
		sb.append(");");
		sb.append("showInputMenu(o); }\n");
		sb.append("</script>\n");
		sb.append("<input type=\"text\" name=\"");
		sb.append(name);
		sb.append("\" id=\"");
		sb.append(this.id);
		sb.append("\"");
		if (className!=null){
			sb.append(" class=\"");
			sb.append(className);
			sb.append("\"");
		}
		if (style!=null){
			sb.append(" style=\"");
			sb.append(style);
			sb.append("\"");
		}
		if (value!=null){
			sb.append(" value=\"");
			sb.append(value);
			sb.append("\"");
		}
		if (size!=null){
			sb.append(" size=\"");
			sb.append(size);
			sb.append("\"");
		}
		// A click in the input hides the list, and each keyup calls this tag's popup function with
		// the input itself as the anchor.
		sb.append(" onclick=\"hideInputMenu(document.getElementById('"+lid+"'));\"");
		sb.append(" onkeyup=\"popup"+mname+"(getInputElem('");
		sb.append(id);
		sb.append("'),'");
		sb.append(lid);
		sb.append("');\"");
		sb.append(">");
		
		sb.append("<div id=\"");
		sb.append(lid);
		sb.append("\"");
		if (listClassName!=null){
			sb.append(" class=\"");
			sb.append(listClassName);
			sb.append("\"");
		}
		// The list starts hidden at 0,0 until the popup function moves it, and hovering reshows
		// it.
		sb.append(" style=\"top:0;left:0;position:absolute;z-index:2;visibility:hidden;");
		sb.append("width:");
		sb.append(listWidth);
		sb.append(";");
		sb.append("height:");
		sb.append(listHeight);
		sb.append(";");
		sb.append("cursor:pointer;border-style:solid;");
		sb.append("border-width:");
		sb.append(listBorderWidth);
		sb.append(";");
		sb.append("border-color:");
		sb.append(listBorderColor);
		sb.append(";");
		if (listBackground!=null){
		  sb.append("background:");
		  sb.append(listBackground);
		  sb.append(";");
		}
		sb.append("overflow:auto;\" onMouseOver=\"showInputMenu(this);\">\n");
		sb.append("</div>\n");
	
		// Any write failure is rethrown as a JspException carrying the original exception's text.
		try{
		  pageContext.getOut().write(sb.toString());
		}catch (Exception e){
		  throw new JspException("Could not write data " + e.toString());
		}
		// Runs only after a successful write; release also calls dropData, covering the exception
		// path.
		dropData();
		return EVAL_PAGE;
	}	
	
	public void release() {
		dropData();
		super.release();
	}

	/**
	 * Returns every attribute field to its declared default; clearing id matters because doEndTag
	 * may have stored a generated id, which a reused handler would otherwise keep.
	 */
	private void dropData(){
		name=null;
		id=null;
		className=null;
		style=null;
		size=null;
		value=null;
		
		listBorderWidth="1px";
		listBorderColor="black";
		listWidth="180px";
		listHeight="80px";
		listBackground=null;
		listClassName=null;
		
		url=null;
		urlFunction=null;
		param="value";
		minLength=1;
		beforeAction=null;
		afterAction=null;

	}
	
	/**
	 * getInputElem tries getElementById, then document.layers, then document.all; getPositionX and
	 * getPositionY sum offsets up the offsetParent chain; cjAjaxEngine sends an asynchronous GET
	 * and, at readyState 4, calls the handler on status 200 or the error handler otherwise, then
	 * afterAction either way.
	 */
	private String getJavaScript(){
	   StringBuffer sb=new StringBuffer("");	
	   sb.append("<script type=\"text/javascript\" language=\"JavaScript\">\n");
	   sb.append("function getInputElem(id){ ");
	   sb.append("if (document.getElementById) return document.getElementById(id);\n");
	   sb.append("else if (document.layers) return document.layers[id];\n");
	   sb.append("else if (document.all) return document.all[id];}\n");
	   sb.append("function hideInputMenu(obj){ ");
	   sb.append("if (document.layers) obj.visibility='hide'; ");
	   sb.append("else obj.style.visibility='hidden';} \n");
	   sb.append("function showInputMenu(obj){ ");
	   sb.append("if (document.layers) obj.visibility='show'; ");
	   sb.append("else obj.style.visibility='visible'; } \n");
	   sb.append("function setInputText(id, val,imenu){ ");
	   sb.append("  o=getInputElem(id); o.value=val; ");
	   sb.append("  hideInputMenu(getInputElem(imenu)); } \n");
	   // The ampersand is replaced first so the entities produced by the later replacements are
	   // not escaped a second time.
	   sb.append("function escInputHtml(v){ return String(v).replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;').replace(/\"/g,'&quot;').replace(/'/g,'&#39;'); } \n");
	   sb.append("function escInputJs(v){ return String(v).replace(/[^A-Za-z0-9]/g,function(c){ var h=c.charCodeAt(0).toString(16); while (h.length<4) h='0'+h; return '\\\\u'+h; }); } \n");
	   sb.append("function getPositionX(o){ var x=0; while (o!=null){ x+=o.offsetLeft; o=o.offsetParent; } return x; } \n");
	   sb.append("function getPositionY(o){ var y=0; while (o!=null){ y+=o.offsetTop; o=o.offsetParent; } return y; } \n");
	   sb.append("function cjAjaxEngine(url, handler, errorHandler, beforeAction, afterAction){ ");
	   sb.append("  if (beforeAction!=null) beforeAction(); ");
	   sb.append("  var r=new XMLHttpRequest(); r.open('GET',url,true); ");
	   sb.append("  r.onreadystatechange=function(){ if (r.readyState!=4) return; ");
	   sb.append("  if (r.status==200) handler(r.responseText,r.responseXML); else errorHandler(); ");
	   sb.append("  if (afterAction!=null) afterAction(); }; ");
	   sb.append("  r.send(null); } \n");
	   sb.append("</script>\n");
	   return sb.toString();
	}
	
}
