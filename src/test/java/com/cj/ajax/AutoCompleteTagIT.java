/*
 * Integration tests that load the running example page in an HtmlUnit browser, type into its
 * autocomplete fields, and check the suggestion lists, field values, status text and alerts. Each
 * test gets a fresh client from open(), whose connection wrapper records every request to
 * suggest.jsp and, when fail is set, sends it to missing.jsp instead so the page's error path
 * runs. The type helper focuses the field, moves the caret to the end, types and then waits for
 * background script, so assertions see the finished answer. The visibility helper reads the list
 * element whose id is the field id plus L.
 */
package com.cj.ajax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.gargoylesoftware.htmlunit.CollectingAlertHandler;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.html.DomNode;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlInput;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlTextInput;
import com.gargoylesoftware.htmlunit.util.WebConnectionWrapper;

/** Drives the example page that mvn verify serves in Jetty. */
public class AutoCompleteTagIT {

	private static final String BASE="http://localhost:8080/";
	/** The id that the tag gives the first field, which has none. */
	private static final String FRUIT="jxtcmplttgcj20070";

	/**
	 * Filled by the wrapper in open(); a test clears it between actions to check only the later
	 * requests.
	 */
	private final List<String> requests=new ArrayList<String>();
	private final List<String> alerts=new ArrayList<String>();
	/**
	 * Set before typing so the wrapper redirects suggest.jsp requests and the page gets a failed
	 * answer.
	 */
	private boolean fail=false;
	private WebClient client;
	private HtmlPage page;

	@Before
	public void open() throws Exception {
		client=new WebClient();
		client.setAlertHandler(new CollectingAlertHandler(alerts));
		// The wrapper becomes the client's connection when it is built, so this object needs no
		// variable.
		new WebConnectionWrapper(client){
			public WebResponse getResponse(WebRequest req) throws IOException {
				if (req.getUrl().getPath().endsWith("/suggest.jsp")){
					requests.add(req.getUrl().toString());
					if (fail) req.setUrl(new URL(BASE+"missing.jsp"));
				}
				return super.getResponse(req);
			}
		};
		page=client.getPage(BASE);
	}

	@After
	public void close(){
		client.close();
	}

	/** Types at the end of the field, as after a click there, and waits for the answer. */
	private HtmlTextInput type(String id, String text) throws Exception {
		HtmlTextInput f=page.getHtmlElementById(id);
		f.focus();
		// Without this the caret could sit at the start; food holds ch, so typing o must give cho,
		// as the recorded request expects.
		f.setSelectionStart(f.getValue().length());
		f.type(text);
		// Waits up to 5000 ms for the request and the list update to finish before the caller
		// asserts.
		client.waitForBackgroundJavaScript(5000);
		return f;
	}

	private Object script(String js){
		return page.executeJavaScript(js).getJavaScriptResult();
	}

	private String visibility(String id){
		return (String)script("document.getElementById('"+id+"L').style.visibility");
	}

	@Test
	public void pageShowsEachFieldWithItsAttributes(){
		String html=page.getWebResponse().getContentAsString();
		assertTrue(html.indexOf("function cjAjaxEngine")>0);
		// Equal first and last positions mean the engine script is written only once, although the
		// page has three fields.
		assertEquals(html.indexOf("function cjAjaxEngine"),html.lastIndexOf("function cjAjaxEngine"));
		List<String> ids=new ArrayList<String>();
		for (Object o:page.getByXPath("//input")) ids.add(((HtmlInput)o).getId());
		assertEquals(Arrays.asList(FRUIT,"food","word"),ids);
		// Each list stays hidden until typing gets an answer.
		for (String id:ids) assertEquals("hidden",visibility(id));

		HtmlInput food=page.getHtmlElementById("food");
		assertEquals("ch",food.getValue());
		assertEquals("30",food.getAttribute("size"));
		assertEquals("field",food.getAttribute("class"));
		assertEquals("color:blue",food.getAttribute("style"));
		HtmlElement list=page.getHtmlElementById(FRUIT+"L");
		assertEquals("list",list.getAttribute("class"));
		assertTrue(list.getAttribute("style").contains("width:250px;height:120px;cursor:pointer;border-style:solid;border-width:2px;border-color:green;background:#ffe;"));
	}

	@Test
	public void severalWordsShowAListAndAClickFillsTheField() throws Exception {
		HtmlTextInput f=type(FRUIT,"c");
		assertEquals("visible",visibility(FRUIT));
		HtmlElement list=page.getHtmlElementById(FRUIT+"L");
		List<String> words=new ArrayList<String>();
		for (Object o:list.getByXPath(".//a")) words.add(((DomNode)o).asNormalizedText());
		// The last two words check that &, ' and angle brackets come through as plain text rather
		// than markup.
		assertEquals(Arrays.asList("cherry","chocolate","cookies & cream","cook's <tip>"),words);
		assertEquals("color:red",((HtmlElement)list.getFirstByXPath(".//li")).getAttribute("style"));

		((HtmlElement)list.getByXPath(".//a").get(3)).click();
		assertEquals("cook's <tip>",f.getValue());
		assertEquals("hidden",visibility(FRUIT));
	}

	@Test
	public void oneWordFillsTheFieldAndNoneHidesTheList() throws Exception {
		// Typing K gives kiwi, so a single match fills the field with no list; adding x then
		// matches nothing and the list stays hidden.
		assertEquals("kiwi",type(FRUIT,"K").getValue());
		assertEquals("hidden",visibility(FRUIT));
		assertEquals("kiwix",type(FRUIT,"x").getValue());
		assertEquals("hidden",visibility(FRUIT));
	}

	@Test
	public void queryStringAndUrlFunctionFieldsRunTheActions() throws Exception {
		assertEquals("chocolate",type("food","o").getValue());
		// The request carries the field id and the whole current value.
		assertEquals(Arrays.asList(BASE+"suggest.jsp?from=food&q=cho"),requests);
		assertEquals("Searching... done",script("document.getElementById('status').innerHTML"));

		script("document.getElementById('status').innerHTML=''");
		requests.clear();
		type("word","ap");
		// Two letters send no request, so this field needs a longer value before it asks the
		// server.
		assertTrue(requests.isEmpty());
		assertEquals("apple",type("word","p").getValue());
		assertEquals("Searching... done",script("document.getElementById('status').innerHTML"));
	}

	@Test
	public void failedAnswerAlerts() throws Exception {
		fail=true;
		type(FRUIT,"c");
		assertEquals(Arrays.asList("Could not get data from the server"),alerts);
	}
}
