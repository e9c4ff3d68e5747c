// Stand-in for Novosoft's ru.novosoft.dc.rtf2fo.RTF2FOContext (RTF-to-XSL-FO converter):
// only what AclRequestHandler.renderPdf calls.
package ru.novosoft.dc.rtf2fo;

import java.io.PrintStream;

import ru.novosoft.dc.core.CommonLogger;
import ru.novosoft.dc.core.PicturePool;

public class RTF2FOContext {
	private PrintStream out;

	private RTF2FOContext(PrintStream out) {
		this.out = out;
	}

	public static RTF2FOContext prepareContext(PrintStream out) {
		return new RTF2FOContext(out);
	}

	/**
	 * Unlike Novosoft's, this stub ignores the logger's name and level.
	 */
	public CommonLogger newLogger(String name, int level) {
		return new CommonLogger(out);
	}

	public PicturePool newPicturePool(String path, boolean temporary) {
		return new PicturePool();
	}
}
