/*
 * Lists the entries of a gzip-compressed tar archive and, when asked, extracts the non-directory
 * entries whose names match a regular expression into the temp directory set on the instance. The
 * constructors run validate, so an instance exists only for a readable, non-empty regular file
 * ending in .tgz or .tar.gz. contents reads the archive once through a gzip decoder and a tar
 * reader, then sorts the listing and stores its string form in the file's attributes, which
 * toString returns.
 */
package com.dormebex.assetmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;
import org.apache.tools.tar.n2.TarEntry;
import org.apache.tools.tar.n2.TarInputStream;

public class TGZFile extends BaseFile {
    private static final long serialVersionUID = 1L;
    private static final Logger log = StandardLogger.getLogger(TGZFile.class);
    /**
     * Each %<t conversion reuses the one argument, so year/month/day hour:minute:second.millis all
     * come from a single entry's modification time.
     */
    private static final String DATE_FORMAT = "%tY/%<tm/%<td %<tH:%<tM:%<tS.%<tL";
    /**
     * The same list object is cleared and refilled by each contents call and handed back, so a
     * later call changes what an earlier caller holds.
     */
    private AttributeList contents = new AttributeList();

    public TGZFile(String filepath) {
        super(filepath);
        validate();
    }

    public TGZFile(File dir, String file) {
        super(dir, file);
        validate();
    }

    /**
     * Returns list of contents of this File
     */
    @Override
    public AttributeList contents() throws IOException {
        return contents(null);
    }

    /**
     * Returns list of contents of this File
     * 
     * extractRegExp = regular expression list of files to extract,
     * throws PatternSyntaxException if invalid; extract files if regular
     * expression matches, no extract if null
     */
    @Override
    public AttributeList contents(String extractRegExp) throws IOException {
        TarInputStream tis = null;
        TarEntry te = null;
        String name = null;
        String time = null;
        String size = null;
        String type = null;

        // Each call lists afresh.
        contents.clear();
        try {
            // Decompresses on the fly so the tar reader sees plain archive blocks, read once from
            // start to end.
            tis = new TarInputStream(new GZIPInputStream(new FileInputStream(this)));
            tis.setFastScan(true);
            tis.setDebug(false);

            log.warn(String.format("%s.contents(%s):", getName(), extractRegExp));
            while ((te = tis.getNextEntry()) != null) {
                log.warn("  te=" + te.toString());
                name = te.getName();
                time = String.format(DATE_FORMAT, te.getModTime());
                type = te.isDirectory() ? "directory" : "file";
                long len = te.getSize();
                size = Long.toString(len);

                log.warn("  Continuing...get name/time/size/type");
                // Each entry adds a repeated list.content key plus three keys suffixed with its
                // name; a 300-byte entry docs/a.xml gives list.type.docs/a.xml=file and
                // list.size.docs/a.xml=300.
                contents.add(new Attribute("list.content", name));
                contents.add(new Attribute("list.type." + name, type));
                contents.add(new Attribute("list.dateTime." + name, time));
                contents.add(new Attribute("list.size." + name, size));

                if (te.isDirectory()) {
                    continue;
                }

                log.warn(String.format("%s.matches?(%s)=%s", name, extractRegExp,
                        extractRegExp != null && name.matches(extractRegExp)));

                // String.matches needs the whole name to match, and a blank pattern extracts
                // nothing; directories were already skipped above.
                if (extractRegExp != null &&
                    extractRegExp.trim().length() > 0 &&
                    name.matches(extractRegExp)) {
                    File tmp = getTmpDir();
                    long free = tmp.getUsableSpace();

                    // Checked per entry against the current free space, so files already extracted
                    // in this call count against later ones.
                    if (len > free) {
                        throw new IOException(String.format("Insufficient storage to extract %s(%d) in %s(%d)", name, len, tmp, free));
                    }

                    log.warn("  Continuing...get content stream and extract");
                    File out = new File(tmp.getPath(), te.getName());
                    // Rejects entry names that resolve outside the temp directory, such as ../x,
                    // before anything is written.
                    if (!isInside(tmp, out)) {
                        throw new IOException("Invalid entry path in TAR file: " + name);
                    }
                    out.getParentFile().mkdirs();
                    try (FileOutputStream outstr = new FileOutputStream(out)) {
                        // Copies the data of the entry just returned by getNextEntry, so it must
                        // run before the loop advances.
                        tis.copyEntryContents(outstr);
                        outstr.flush();
                    }
                }
            }
        }
        finally {
            // Errors from the loop still propagate and only a close failure is dropped; after such
            // an error the listing keeps the entries read so far and the attributes are not
            // updated.
            if (tis != null) {
                try {
                    tis.close();
                } catch (IOException ex) {
                }
            }
        }

        contents.sort();
        getAttributes().set(contents.toString());
        return contents;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links, and appends the separator so
     * a base of /tmp/am does not accept /tmp/amx/f.
     */
    private static boolean isInside(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = f.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Validates this File (name must end with .tgz or .tar.gz)
     * 
     * @throws IllegalArgumentException
     *             if not valid
     */
    protected void validate() throws IllegalArgumentException {
        String message = null;

        // Checks run in order and only the first failing one sets the message; the 255 and 100
        // limits apply to this archive's own path and name.
        if (!isFile()) {
            message = "Not a file: " + getPath();
        } else if (!canRead()) {
            message = "Cannot read: " + getPath();
        } else if (getPath().length() > 255 || getName().length() > 100) {
            message = "Invalid path/name length for tar file: " + getPath();
        } else if (!getName().endsWith(".tgz") && !getName().endsWith(".tar.gz")) {
            message = "Not a .tgz file: " + getPath();
        } else if (length() == 0) {
            message = "Invalid tar file size: " + getPath() + " = " + length();
        }

        if (message != null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Returns the attributes of this File as a string
     */
    @Override
    public String toString() {
        return getAttributes().toString();
    }

    /**
     * Test harness
     */
    public static void main(String args[]) {
        for (String tgzFile : args) {
            System.out.printf("TGZFile(%s)\n", tgzFile);

            try {
                TGZFile tf = new TGZFile(tgzFile);
                System.out.println(tf.getPath());
                tf.contents();
                System.out.println(tf);
                System.out.println("\n\n");
                System.out.println(tf.getPath());
                tf.setTmpDir(Settings.getFile(Settings.TEMPDIR));
                // Lists without extracting first, then extracts entries ending in the given
                // XML-related extensions into the configured temp directory.
                tf.contents(".*\\.xml$|.*\\.xsl$|.*\\.dtd$|.*\\.XML$|.*\\.XSD$|.*\\.DTD$");
                System.out.println(tf);
            }
            catch (Exception e) {
                System.out.println(e);
                e.printStackTrace();
            }
        }
    }
}
