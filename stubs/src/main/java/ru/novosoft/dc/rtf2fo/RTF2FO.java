// Stand-in for Novosoft's ru.novosoft.dc.rtf2fo.RTF2FO (RTF-to-XSL-FO converter):
// reads the RTF's plain text, one fo:block per paragraph; formatting and pictures are dropped.
package ru.novosoft.dc.rtf2fo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.novosoft.dc.core.CommonLogger;
import ru.novosoft.dc.core.PicturePool;

public class RTF2FO {
	static final String FO = "http://www.w3.org/1999/XSL/Format";
	static final String SKIP = " fonttbl colortbl stylesheet info pict header footer headerl headerr"
		+ " headerf footerl footerr footerf footnote listtable listoverridetable revtbl object ";

	/**
	 * Novosoft's converter uses the context, logger and pool for its settings, messages and
	 * extracted pictures. This stub ignores all three, reads only in and dom, and always returns a
	 * one-element array.
	 */
	public static Document[] convert(InputStream in, RTF2FOContext context, CommonLogger logger,
			PicturePool pool, DOMImplementation dom) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; )
			buf.write(b, 0, n);
		String rtf = buf.toString("UTF-8");

		Document doc = dom.createDocument(FO, "fo:root", null);
		Element master = add(doc, add(doc, doc.getDocumentElement(), "layout-master-set"), "simple-page-master");
		// Page size and margins are fixed values here and are not taken from the RTF's own page
		// settings.
		master.setAttribute("master-name", "page");
		master.setAttribute("page-height", "29.7cm");
		master.setAttribute("page-width", "21cm");
		master.setAttribute("margin", "2cm");
		add(doc, master, "region-body");
		Element seq = add(doc, doc.getDocumentElement(), "page-sequence");
		seq.setAttribute("master-reference", "page");
		Element flow = add(doc, seq, "flow");
		flow.setAttribute("flow-name", "xsl-region-body");

		StringBuffer text = new StringBuffer();
		int depth = 0;
		int skipDepth = 0;
		int len = rtf.length();
		for (int i = 0; i < len; i++) {
			char c = rtf.charAt(i);
			boolean skip = skipDepth > 0;
			if (c == '{') {
				depth++;
			} else if (c == '}') {
				if (depth == skipDepth)
					skipDepth = 0;
				depth--;
			} else if (c == '\r' || c == '\n') {
				// line breaks in RTF source are not text
			} else if (c != '\\') {
				if (!skip)
					text.append(c);
			} else if (i + 1 < len) {
				c = rtf.charAt(++i);
				if (Character.isLetter(c)) {
					int start = i;
					while (i < len && Character.isLetter(rtf.charAt(i)))
						i++;
					String word = rtf.substring(start, i);
					if (i < len && (rtf.charAt(i) == '-' || Character.isDigit(rtf.charAt(i)))) {
						i++;
						while (i < len && Character.isDigit(rtf.charAt(i)))
							i++;
					}
					if (i >= len || rtf.charAt(i) != ' ')
						i--;
					if (skip)
						continue;
					if (SKIP.indexOf(" " + word + " ") >= 0)
						skipDepth = depth;
					else if (word.equals("par"))
						paragraph(doc, flow, text);
					else if (word.equals("tab") || word.equals("line"))
						text.append(' ');
				} else if (c == '*') {
					if (!skip)
						skipDepth = depth;
				} else if (c == '\'') {
					if (i + 2 < len && !skip)
						text.append(new String(new byte[] {(byte) Integer.parseInt(rtf.substring(i + 1, i + 3), 16)},
								"windows-1252"));
					i += 2;
				} else if (c == '\r' || c == '\n') {
					if (!skip)
						paragraph(doc, flow, text);
				} else if (skip) {
					// symbol inside a skipped destination
				} else if (c == '~') {
					text.append('\u00a0');
				} else if (c == '_') {
					text.append('-');
				} else if (c == '\\' || c == '{' || c == '}') {
					text.append(c);
				}
			}
		}
		paragraph(doc, flow, text);
		if (!flow.hasChildNodes())
			add(doc, flow, "block");
		return new Document[] {doc};
	}

	private static Element add(Document doc, Element parent, String name) {
		Element e = doc.createElementNS(FO, "fo:" + name);
		parent.appendChild(e);
		return e;
	}

	private static void paragraph(Document doc, Element flow, StringBuffer text) {
		if (text.toString().trim().length() > 0)
			add(doc, flow, "block").appendChild(doc.createTextNode(text.toString()));
		text.setLength(0);
	}
}
