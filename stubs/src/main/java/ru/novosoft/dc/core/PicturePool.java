// Stand-in for Novosoft's ru.novosoft.dc.core.PicturePool (RTF-to-XSL-FO converter):
// the stand-in converter skips pictures, so the pool holds none and writes no files.
package ru.novosoft.dc.core;

public class PicturePool {
}
