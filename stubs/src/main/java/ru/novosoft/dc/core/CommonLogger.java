// Stand-in for Novosoft's ru.novosoft.dc.core.CommonLogger (RTF-to-XSL-FO converter):
// only what AclRequestHandler.renderPdf calls.
package ru.novosoft.dc.core;

import java.io.PrintStream;

public class CommonLogger {
	private PrintStream out;

	public CommonLogger(PrintStream out) {
		this.out = out;
	}

	public void close() {
		out.flush();
	}
}
