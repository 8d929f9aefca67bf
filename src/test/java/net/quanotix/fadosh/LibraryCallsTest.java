/*
 * Runs Epub2Text.main on an EPUB built on the fly and compares the text it prints. It then checks
 * ByteBigArrayUtil's big-endian packing and its bounds check, and the characters that
 * ContextSpanSymbols takes around an index. System.out is swapped out only for the duration of the
 * main call.
 */
package net.quanotix.fadosh;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.quanotix.fadosh.parse.Epub2Text;
import net.quanotix.fadosh.util.ContextSpanSymbols;

import org.junit.Test;

/** Epub2Text on the command line, and the library calls that no screen uses. */
public class LibraryCallsTest {
	/**
	 * Each chapter's markup is formatted into the body at %s.
	 */
	private static final String XHTML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html>\n"
			+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head><body>\n%s\n</body></html>";

	private static void put(ZipOutputStream zos, String name, String text) throws Exception {
		zos.putNextEntry(new ZipEntry(name));
		zos.write(text.getBytes(StandardCharsets.UTF_8));
		zos.closeEntry();
	}

	@Test
	public void epub2TextPrintsTheChaptersInSpineOrderWithRubyInAozoraNotation() throws Exception {
		File epub = Files.createTempFile("book", ".epub").toFile();
		// A minimal EPUB: the mimetype, a container pointing at content.opf, and two chapters.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(epub))) {
			put(zos, "mimetype", "application/epub+zip");
			put(zos, "META-INF/container.xml", "<?xml version=\"1.0\"?>\n<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			// The manifest lists c2 before c1 while the spine says c1, c2, so the output order
			// shows that the spine is followed.
			put(zos, "OEBPS/content.opf", "<?xml version=\"1.0\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\"><manifest>"
					+ "<item id=\"c2\" href=\"text/two.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"c1\" href=\"text/one.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "</manifest><spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
			put(zos, "OEBPS/text/one.xhtml", String.format(XHTML,
					"<h1>第一章</h1><p><ruby>漢字<rp>（</rp><rt>かんじ</rt><rp>）</rp></ruby>を読む。</p>\n<p>二行目。</p>"));
			put(zos, "OEBPS/text/two.xhtml", String.format(XHTML, "<h2>第二章</h2><p>おわり。</p>"));
		}
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures System.out as UTF-8; it is restored in finally even if main throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Epub2Text.main(new String[] { epub.getPath() });
		} finally {
			System.setOut(out);
			epub.delete();
		}
		// Lines beginning with read: are removed before comparing.
		String text = printed.toString("UTF-8").replaceAll("read:.*\n", "");
		// Headings get blank lines around them, the ruby becomes ｜漢字《かんじ》 with the rp brackets
		// dropped, and each chapter ends with a ↵ line.
		assertEquals("\n第一章\n\n｜漢字《かんじ》を読む。\n二行目。\n↵\n\n第二章\n\nおわり。\n↵\n", text);
	}

	@Test
	public void byteBigArrayUtilPacksBigEndianAtAnOffsetAndRefusesRoomItHasNot() {
		byte[] a = new byte[32];
		// Layout: short at 0-1, char at 2-3, int at 4-7, long at 8-15, float at 16-19, double at
		// 20-27, and three string bytes at 28-30.
		ByteBigArrayUtil.printShort(a, 0, (short) -255);
		ByteBigArrayUtil.printCharacter(a, 2, 'あ');
		ByteBigArrayUtil.printInteger(a, 4, 0x12345678);
		ByteBigArrayUtil.printLong(a, 8, -2L);
		ByteBigArrayUtil.printFloat(a, 16, 1.5f);
		ByteBigArrayUtil.printDouble(a, 20, -0.25);
		ByteBigArrayUtil.printString(a, 28, "abc");
		// -255 as a short is 0xFF01, stored high byte first; the int at 4 likewise starts with
		// 0x12 and ends with 0x78.
		assertEquals((byte) 0xFF, a[0]);
		assertEquals((byte) 0x01, a[1]);
		assertEquals((byte) 0x12, a[4]);
		assertEquals((byte) 0x78, a[7]);
		assertEquals(-255, ByteBigArrayUtil.getShort(a, 0));
		assertEquals('あ', ByteBigArrayUtil.getCharacter(a, 2));
		assertEquals(0x12345678, ByteBigArrayUtil.getInteger(a, 4));
		assertEquals(-2L, ByteBigArrayUtil.getLong(a, 8));
		assertEquals(1.5f, ByteBigArrayUtil.getFloat(a, 16), 0);
		assertEquals(-0.25, ByteBigArrayUtil.getDouble(a, 20), 0);
		assertEquals("abc", ByteBigArrayUtil.getString(a, 28, 3));
		try {
			// A long at offset 25 would need bytes 25 to 32, one past the end of a 32-byte array.
			ByteBigArrayUtil.printLong(a, 25, 1L);
			fail("eight bytes do not fit at 25 of 32");
		} catch (IllegalArgumentException e) {
			assertEquals("Bat Param", e.getMessage());
		}
	}

	@Test
	public void contextSpanSymbolsTakesTheCharactersAfterAndBeforeAnIndex() {
		// Index 2 holds い: the start values take it and the character after it, and the end values
		// take the one or two characters before it.
		ContextSpanSymbols s = ContextSpanSymbols.createContextSpanSymbols("「あい」", 2);
		assertEquals("い", s.startOnechar);
		assertEquals("い」", s.startTowchar);
		assertEquals("あ", s.endOnechar);
		assertEquals("「あ", s.endTowchar);
		// At index 0 nothing lies before, so both end values are null, while the start still takes
		// "ab".
		ContextSpanSymbols edge = ContextSpanSymbols.createContextSpanSymbols("ab", 0);
		assertEquals("ab", edge.startTowchar);
		assertNull(edge.endOnechar);
		assertNull(edge.endTowchar);
	}
}
