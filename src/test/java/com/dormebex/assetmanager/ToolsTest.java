/*
 * Runs each command-line tool's main with standard output captured and checks the properties it
 * prints. The rules behind those tools are also tested directly: listing, extracting archives,
 * refusing bad or corrupt archives, copying, validating XML and building package lists. Before
 * every test the WORK and TMP folders are removed and made again. Packages are built in them by
 * the TestSupport helpers, whose tar and zip builders take entries as alternating name and content
 * strings.
 */
package com.dormebex.assetmanager;

import static com.dormebex.assetmanager.TestSupport.TMP;
import static com.dormebex.assetmanager.TestSupport.tar;
import static com.dormebex.assetmanager.TestSupport.vodEntries;
import static com.dormebex.assetmanager.TestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

/**
 * The standalone tools as their mains run them, on packages made for the purpose, and the rules
 * of listing, extracting and copying they rest on.
 */
public class ToolsTest {
	/**
	 * Every package made by these tests lives under this folder, which clean empties before each
	 * test.
	 */
	private static final File WORK = FileTools.canonize(new File("target/tools"));

	@Before
	public void clean() {
		FileTools.remove(WORK);
		FileTools.remove(TMP);
		WORK.mkdirs();
		TMP.mkdirs();
	}

	/**
	 * Swaps System.out for an autoflushing buffer and always restores the real stream in finally,
	 * even if the main throws. It returns what was printed, decoded with the platform charset.
	 */
	private static String out(Runnable main) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			main.run();
		} finally {
			System.setOut(stdout);
		}
		return buffer.toString();
	}

	/** The main listed the package twice, before and after extracting, each listing whole once. */
	private static void assertListedAndExtracted(String out) {
		// The limit of -1 keeps trailing empty pieces, so the number of pieces minus one is the
		// number of matches. For example, text with the marker twice, once at the very end, splits
		// into 3 pieces, giving 2.
		assertEquals(out, 2, out.split("list\\.content=ADI\\.XML", -1).length - 1);
		// The listed size must equal the length of the source ADI.XML, so the whole file was read.
		assertTrue(out, out.contains("list.size.ADI.XML=" + new File(TestSupport.VOD, "ADI.XML").length()));
		assertTrue(new File(TMP, "ADI.XML").isFile());
		assertTrue(new File(TMP, "ADI.DTD").isFile());
		// Only the ADI files are expected in TMP; the movie must not be extracted.
		assertFalse(new File(TMP, "movie.mpg").exists());
	}

	@Test
	public void baseFileMainPrintsTheAttributes() {
		String file = new File(TestSupport.VOD, "ADI.XML").getPath();
		// a bare name, in the working directory
		String out = out(() -> BaseFile.main(new String[] { file, "pom.xml" }));
		assertTrue(out, out.contains("base.name=ADI.XML"));
		assertTrue(out, out.contains("base.type=file"));
		assertTrue(out, out.contains("base.name=pom.xml"));
	}

	@Test
	public void dirFileMainListsAndExtractsToTheConfiguredTmpDir() throws Exception {
		// The space and parentheses in the folder name check that such paths are handled.
		File dir = TestSupport.dirPackage(WORK, "pkg (1)");
		String out = out(() -> DirFile.main(new String[] { dir.getPath() }));
		assertListedAndExtracted(out);
	}

	@Test
	public void aFolderIsListedRelativeToItselfAndOncePerCall() throws Exception {
		File dir = TestSupport.dirPackage(WORK, "pkg (1)");
		BaseFile folder = new BaseFile(dir.getPath());
		// The first result is thrown away on purpose. A second call must give the same list, not
		// one grown by the first: the folder's own path, then its entries by name in sorted order.
		folder.contents();
		assertEquals(Arrays.asList(dir.getPath(), "ADI.DTD", "ADI.XML", "movie.mpg"), folder.contents().get("list.content").values());
	}

	@Test
	public void tarFileMainListsAndExtracts() throws Exception {
		File tar = tar(new File(WORK, "pkg.tar"), vodEntries());
		String out = out(() -> TarFile.main(new String[] { tar.getPath() }));
		assertListedAndExtracted(out);
	}

	@Test
	public void tgzFileMainListsAndExtractsAPackageLargerThanItsArchive() throws Exception {
		ArrayList<String> entries = new ArrayList<String>(Arrays.asList(vodEntries()));
		// Adds a 100000-character entry of repeated 'a'. It compresses well, so the tgz is much
		// smaller than the package it holds.
		entries.addAll(Arrays.asList("big.mpg", new String(new char[100000]).replace('\0', 'a')));
		File tgz = tar(new File(WORK, "pkg.tgz"), entries.toArray(new String[0]));
		String out = out(() -> TGZFile.main(new String[] { tgz.getPath() }));
		assertListedAndExtracted(out);
		assertTrue(out, out.contains("list.size.big.mpg=100000"));
	}

	@Test
	public void zipFileMainListsAndExtracts() throws Exception {
		File zip = zip(new File(WORK, "pkg.zip"), vodEntries());
		String out = out(() -> ZipFile.main(new String[] { zip.getPath() }));
		assertListedAndExtracted(out);
	}

	@Test
	public void jarFileMainListsAndExtracts() throws Exception {
		// A jar is a zip file, so the zip helper builds it.
		File jar = zip(new File(WORK, "pkg.jar"), vodEntries());
		String out = out(() -> JarFile.main(new String[] { jar.getPath() }));
		assertListedAndExtracted(out);
	}

	@Test
	public void fileToolsMainFindsContainsAndCopies() throws Exception {
		File dir = TestSupport.dirPackage(WORK, "pkg");
		File copy = new File(WORK, "copy");
		// The arguments are three commands, each followed by its operands: find takes a folder,
		// contains takes a folder and a file, and copy takes a source and a target.
		String out = out(() -> FileTools.main(new String[] { "find", dir.getPath(), "contains", WORK.getPath(),
				new File(dir, "ADI.XML").getPath(), "copy", dir.getPath(), copy.getPath() }));
		assertTrue(out, out.contains("find(fmFile): " + new File(dir, "movie.mpg")));
		assertTrue(out, out.contains("contains(" + WORK + ", " + new File(dir, "ADI.XML") + ")=true"));
		assertTrue(out, out.contains("copy(" + dir + ", " + copy + ")=true"));
		assertTrue(new File(copy, "ADI.XML").isFile());
	}

	@Test
	public void xmlValidatorMainReportsValidAndInvalidDocuments() throws Exception {
		File dir = TestSupport.dirPackage(WORK, "pkg");
		File bad = new File(dir, "BAD.XML");
		// The element Unknown is not declared in the DTD, so this document must fail validation.
		FileTools.write(bad, "<?xml version=\"1.0\"?>\n<!DOCTYPE ADI SYSTEM \"ADI.DTD\">\n<ADI><Unknown/></ADI>\n");
		String good = new File(dir, "ADI.XML").getPath();
		// a schema location that starts on a new line
		FileTools.write(new File(dir, "x.xsd"), "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:x\">"
				+ "<xs:element name=\"a\" type=\"xs:string\"/></xs:schema>");
		File located = new File(dir, "located.xml");
		// Validation must skip the leading newline and spaces in the schemaLocation value and
		// still find x.xsd beside the document.
		FileTools.write(located, "<a xmlns=\"urn:x\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"\n  urn:x x.xsd\">a</a>");
		// This file is never written. Both main and validate must answer false for it instead of
		// throwing.
		File missing = new File(dir, "missing.xml");
		String out = out(() -> XMLValidator.main(new String[] { good, bad.getPath(), located.getPath(), missing.getPath() }));
		assertTrue(out, out.contains("validate(" + good + ")=true"));
		assertTrue(out, out.contains("validate(" + bad + ")=false"));
		assertTrue(out, out.contains("validate(" + located + ")=true"));
		assertTrue(out, out.contains("validate(" + missing + ")=false"));
		assertTrue(XMLTools.validate(located));
		assertFalse(XMLTools.validate(missing));
	}

	@Test
	public void xmlStringEscapesItsAttributeValues() throws Exception {
		AttributeList al = new AttributeList();
		al.add(new Attribute("title", "Tom & \"Jerry\" <1>"));
		// The round trip through the parser only gives back the exact value if xmlString escapes
		// the ampersand, the quotes and the angle bracket.
		org.w3c.dom.Node doc = XMLTools.parse(XMLTools.xmlString("asset", al, null), false);
		assertEquals("Tom & \"Jerry\" <1>", ((org.w3c.dom.Document) doc).getDocumentElement().getAttribute("title"));
	}

	@Test
	public void xmlToolsMainPrintsTheXpathAttributes() {
		String adi = new File(TestSupport.VOD, "ADI.XML").getPath();
		// The config maps XPath expressions in the ADI to the printed property names checked
		// below.
		String out = out(() -> XMLTools.main(new String[] { adi, "etc/VOD.cfg" }));
		assertTrue(out, out.contains("asset.id=PKG0000000000001"));
		assertTrue(out, out.contains("asset.title.licenseEnd=2027-01-01"));
	}

	@Test
	public void zipAndJarExtractFilesByteForByteAndMakeTheirFolders() throws Exception {
		// a two-byte character across the 16 KiB read buffer
		String text = new String(new char[16383]).replace('\0', 'a') + "\u00e9";
		for (String name : new String[] { "text.zip", "text.jar" }) {
			// The entry "d/" with empty content is a folder, and T.XML sits inside it, so
			// extraction must create d before writing the file.
			File file = zip(new File(WORK, name), "d/", "", "d/T.XML", text);
			BaseFile archive = name.endsWith(".zip") ? new ZipFile(file.getPath()) : new JarFile(file.getPath());
			archive.setTmpDir(TMP);
			archive.contents(".*");
			// Decoding the whole file as UTF-8 and comparing it to the source text catches any
			// byte lost or split at the buffer edge.
			assertEquals(name, text, new String(java.nio.file.Files.readAllBytes(new File(TMP, "d/T.XML").toPath()), "UTF-8"));
			// Removes the zip's output, so the jar pass must produce d/T.XML on its own.
			FileTools.remove(new File(TMP, "d"));
		}
	}

	@Test
	public void archivesRefuseEntriesOutsideTheTempFolder() throws Exception {
		// Resolved against TMP, this entry name would land in TMP's parent folder.
		String[] evil = { "../evil.XML", "<x/>" };
		BaseFile[] archives = { new TarFile(tar(new File(WORK, "evil.tar"), evil).getPath()),
				new TGZFile(tar(new File(WORK, "evil.tar.gz"), evil).getPath()),
				new ZipFile(zip(new File(WORK, "evil.zip"), evil).getPath()),
				new JarFile(zip(new File(WORK, "evil.jar"), evil).getPath()) };
		for (BaseFile archive : archives) {
			archive.setTmpDir(TMP);
			try {
				// Every archive type must throw IOException here, and nothing may be written
				// outside TMP.
				archive.contents(".*\\.XML");
				fail(archive.getName());
			} catch (IOException e) {
				assertFalse(new File(TMP.getParentFile(), "evil.XML").exists());
			}
		}
	}

	@Test
	public void corruptArchivesAreReported() throws Exception {
		File tar = new File(WORK, "corrupt.tar");
		try (FileOutputStream os = new FileOutputStream(tar)) {
			// 1024 bytes are two 512-byte blocks, so the size check passes but the headers are
			// garbage.
			byte[] block = new byte[1024];
			Arrays.fill(block, (byte) 'x');
			os.write(block);
		}
		File tgz = tar(new File(WORK, "cut.tgz"), vodEntries());
		File shortTgz = new File(WORK, "short.tgz");
		// ISO-8859-1 maps each byte to one char, so taking the first 100 chars keeps the first 100
		// bytes of the real tgz.
		FileTools.write(shortTgz, new String(java.nio.file.Files.readAllBytes(tgz.toPath()), "ISO-8859-1").substring(0, 100));
		File zip = new File(WORK, "corrupt.zip");
		FileTools.write(zip, "PK not a zip");

		for (BaseFile archive : new BaseFile[] { new TarFile(tar.getPath()), new ZipFile(zip.getPath()) }) {
			try {
				archive.contents();
				fail(archive.getName());
			} catch (IOException expected) {
			}
		}
		try {
			// The truncated gzip is only expected to fail when its contents are read, not when the
			// TGZFile is made.
			new TGZFile(shortTgz.getPath()).contents();
			fail(shortTgz.getName());
		} catch (IOException expected) {
		}
		// These 21 characters are not a whole number of 512-byte blocks. So the TarFile
		// constructor itself must throw IllegalArgumentException.
		FileTools.write(tar, "not a multiple of 512");
		try {
			new TarFile(tar.getPath());
			fail(tar.getName());
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage().startsWith("Invalid tar file size"));
		}
	}

	@Test
	public void packageListFollowsTheHierarchyLevelAndIgnoredSuffixes() throws Exception {
		// The layout mixes a top-level archive, a .tmp file, a .tmp folder and folders nested one
		// or two levels deep.
		for (String f : new String[] { "a.tar", "b.tmp", "d1/f1", "d1/d2/f2", "d3.tmp/f3", "d4/d5/f5" }) {
			File file = new File(WORK, f);
			file.getParentFile().mkdirs();
			FileTools.write(file, f);
		}
		ArrayList<String> ignore = new ArrayList<String>(Arrays.asList(".tmp"));

		// In every expected set, a.tar stays and every .tmp name is dropped along with what lies
		// under it. So f3 in d3.tmp never appears.
		assertEquals(names("a.tar", "d1", "d4"), new HashSet<File>(FileTools.createPackageList(WORK, ignore, 0)));
		assertEquals(names("a.tar", "d1", "d1/d2", "d4/d5"), new HashSet<File>(FileTools.createPackageList(WORK, ignore, 1)));
		assertEquals(names("a.tar", "d1/f1", "d1/d2/f2", "d4/d5/f5"), new HashSet<File>(FileTools.createPackageList(WORK, ignore, 2)));
	}

	/**
	 * Builds a set of Files under WORK so the results compare without regard to order.
	 */
	private static HashSet<File> names(String... paths) {
		HashSet<File> result = new HashSet<File>();
		for (String p : paths) {
			result.add(new File(WORK, p));
		}
		return result;
	}

	@Test
	public void copyGoesIntoADirectoryOrBecomesAMissingPathButNeverIntoItself() throws Exception {
		File dir = TestSupport.dirPackage(WORK, "pkg");
		File into = new File(WORK, "into");
		into.mkdirs();
		// When the target is an existing folder, the file is copied into it under its own name.
		assertTrue(FileTools.copy(new File(dir, "ADI.XML"), into));
		assertTrue(new File(into, "ADI.XML").isFile());

		File missing = new File(WORK, "missing/copy");
		// The target and its parent are both missing, so the target path itself becomes the copy.
		assertTrue(FileTools.copy(dir, missing));
		assertEquals(new File(dir, "movie.mpg").length(), new File(missing, "movie.mpg").length());

		// Copying a folder into a folder inside itself must be refused with false.
		assertFalse(FileTools.copy(dir, new File(dir, "inner")));

		// a bare name, in the working directory
		File bare = new File("copied.XML");
		try {
			assertTrue(FileTools.copy(new File(dir, "ADI.XML"), bare));
			assertTrue(bare.isFile());
		} finally {
			bare.delete();
		}
	}

	@Test
	public void readDecodesAFileWhole() throws Exception {
		// a two-byte character across the 4 KiB read buffer
		byte[] bytes = (new String(new char[4095]).replace('\0', 'a') + "\u00e9").getBytes("UTF-8");
		File file = new File(WORK, "T.XML");
		java.nio.file.Files.write(file.toPath(), bytes);
		// The expected string is decoded with the platform default charset, so read is checked
		// against that decoding of the same bytes.
		assertEquals(new String(bytes), FileTools.read(file));
	}

	@Test
	public void fileStatesCompareByValue() {
		File file = new File(TestSupport.VOD, "ADI.XML");
		FileState state = new FileState(file);
		// The cast makes equals(Object) be called, so a FileState must not count as equal to the
		// File it was made from.
		assertFalse(state.equals((Object) file));
		// A new FileState of the same file must be equal and hash alike, or the HashSet would not
		// find it.
		assertTrue(new HashSet<FileState>(Arrays.asList(state)).contains(new FileState(file)));
	}
}
