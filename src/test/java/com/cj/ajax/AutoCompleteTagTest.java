/*
 * Checks that ending the tag with neither url nor urlFunction set throws JspException.
 */
package com.cj.ajax;

import javax.servlet.jsp.JspException;

import org.junit.Test;

public class AutoCompleteTagTest {

	@Test(expected=JspException.class)
	public void needsUrlOrUrlFunction() throws Exception {
		new AutoCompleteTag().doEndTag();
	}
}
