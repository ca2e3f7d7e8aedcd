/*
 * Lists the entries of a jar archive as attributes and extracts those whose names match a pattern
 * into the temporary directory. Both constructors run validate, so construction fails unless the
 * path is a readable file with a .jar suffix. contents clears the inherited list, adds four
 * attributes per entry, hands matching file entries to extractFile, then sorts the list and stores
 * its text in the attributes. extractFile copies an entry in chunks through readBuffer, which
 * either reports NFS read errors or, when DISABLE_LOG is set, retries them.
 */
package com.dormebex.assetmanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.regex.PatternSyntaxException;

public class JarFile extends BaseFile {
    private static final long serialVersionUID = 1L;
    private static final String DATE_FORMAT = "%tY/%<tm/%<td %<tH:%<tM:%<tS.%<tL";
    
    private static final String FNF_ERROR_MESSAGE = "Operation not permitted";  // NFS error
    /**
     * With retries enabled a read gets 180 pauses of 5000 ms, about 15 minutes, before the 181st
     * failure is rethrown.
     */
    private static final int READ_COUNT = 180;  // NFS
    private static final int SLEEP_TIME = 5000; // NFS
    
    // When set, NFS read errors are retried after a pause instead of reported at once.
    private boolean DISABLE_LOG = false;
    
    public JarFile(String filepath) {
        super(filepath);
        validate();
    }
    
    public JarFile(File dir, String file) {
        super(dir, file);
        validate();
    }
    
    @Override
    public AttributeList contents() throws IOException {
        return contents(null);
    }
    
    @Override
    public AttributeList contents(String extractRegExp) throws IOException {
        return contents(extractRegExp, false);
    }
    
    @Override
    public AttributeList contents(String extractRegExp, boolean flat) throws IOException {
        java.util.jar.JarFile jf = null;
        String name = null;
        String time = null;
        String size = null;
        String type = null;
        
        InputStream is = null;
        long totalSize = 0;
        
        // Each call lists afresh.
        contents.clear();
        try {
            jf = new java.util.jar.JarFile(this);
            
            ArrayList<JarEntry> entries = Collections.list(jf.entries());
            
            // Throws when enumeration yields more entries than the count the archive reports for
            // itself.
            if(jf.size() < entries.size()) {
                throw new IOException("Incomplete/corrupt JAR file: " + getPath());
            }
            
            for (JarEntry e : entries) {
                name = e.getName();
                time = String.format(DATE_FORMAT, e.getTime());
                size = Long.toString(e.getSize());
                type = e.isDirectory()?"directory":"file";
                
                // Each entry adds four attributes keyed by its name; an entry a/b.xml gives
                // list.content=a/b.xml plus list.type.a/b.xml, list.dateTime.a/b.xml and
                // list.size.a/b.xml.
                contents.add(new Attribute("list.content", name));
                contents.add(new Attribute("list.type."+name, type));
                contents.add(new Attribute("list.dateTime."+name, time));
                contents.add(new Attribute("list.size."+name, size));
                
                try {
                    // A blank pattern extracts nothing. String.matches must cover the whole entry
                    // name. A malformed pattern is printed and listing continues. Folders are not
                    // extracted; mkdirs creates those the files need.
                    if (!e.isDirectory() && extractRegExp!=null && extractRegExp.trim().length()>0 && name.matches(extractRegExp)) {
                        File tmp = getTmpDir();
                        long free = tmp.getUsableSpace();
                        long len = e.getSize();
                        
                        // The entry's uncompressed size is checked against usable space in the
                        // temporary directory before any byte is written.
                        if (len > free) {
                            throw new IOException(String.format("Insufficient storage to extract %s(%d) in %s(%d)", name, len, tmp, free));
                        }
                    
                        is = jf.getInputStream(e);
                        
                        extractFile(e, is, flat);
                        is.close();
                    }
                }
                catch (PatternSyntaxException pse) {
                    pse.printStackTrace();
                }
            }
        }
        catch (IOException e) {
            // On failure the finally block still closes the stream and archive, but the list is
            // neither sorted nor stored.
            throw e;
        } finally {
            if (is != null) try {  is.close(); } catch (IOException ex) { }
            if (jf != null) try {  jf.close(); } catch (IOException ex) { }
        }

        contents.sort();
        
        // The sorted listing's text is stored in the attributes that toString prints.
        getAttributes().set(contents.toString());

        return contents;
    }
    
    private void extractFile(JarEntry entry, InputStream is, boolean flat) throws IOException {
        String name = entry.getName();
        // Counts down the remaining bytes; the loop ends at zero or when readBuffer reports end of
        // stream.
        int size = (int)entry.getSize();
        long modtime = entry.getTime();

        int bufferSize = 16*1024; // i/o buffer size
        int sizeRead = 0;         // how much is read
        byte buffer[] = new byte[bufferSize];
        FileOutputStream fw = null;
        
        File tmp = getTmpDir();
        
        File file = new File(tmp, name);
        File parent = file.getParentFile();

        // Flat extraction drops the entry's folders, so a/b/c.xml lands as c.xml directly in the
        // temporary directory and same-named entries from different folders overwrite each other.
        if(flat) {
            file = new File(tmp, file.getName());
            parent = tmp;
        }

        String tmpPath = tmp.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Rejects entries whose canonical path leaves the temporary directory, such as ../x; the
        // added separator keeps /tmp/dir2 from passing as inside /tmp/dir.
        if (!filePath.startsWith(tmpPath.endsWith(File.separator) ? tmpPath : tmpPath + File.separator)) {
            throw new IOException("Entry is outside of the target directory: " + name);
        }

        parent.mkdirs();

        file.setLastModified(modtime);
        
        try {
            // open the output file
            fw = new FileOutputStream(file);
            // Reads never ask for more than remains; if each read fills its request, a 40000-byte
            // entry is read as 16384, 16384 and 7232 bytes.
            bufferSize = size < bufferSize ? size : bufferSize;
            // read from the entry and write to the file
            do {
                sizeRead = readBuffer(buffer, is, bufferSize); // handles read errs
                
                if (sizeRead < 0) break;
                
                fw.write(buffer, 0, sizeRead);
                
                size -= sizeRead;
                
                // adjust buffer to the remaining size of data
                bufferSize = size < bufferSize ? size : bufferSize;
            } while (size > 0);
        }
        finally {
            if(fw != null) {
                fw.flush();
                try {
                    fw.close();
                } catch (Exception ignore) { }
            }
        }
        
        // Set again after closing, because writing the content moves the modification time to now.
        file.setLastModified(modtime);
    }
    
    private int readBuffer(byte []buffer, InputStream is, int length) throws IOException {
        int read = 0;
        int count = 0;
        boolean done = false;
        
        while(!done) {
            try {
                read = is.read(buffer, 0, length);
                done = true;
            }
            catch (IOException ioe) {
                // Only the NFS message is handled here; any other read error is rethrown at once.
                if(FNF_ERROR_MESSAGE.equals(ioe.getMessage())) {
                    if(++count > READ_COUNT) throw ioe;
                    
                    // With DISABLE_LOG false the first NFS error ends extraction with a wrapped
                    // message; with it true the read sleeps and retries.
                    if(!DISABLE_LOG) {
                        throw new IOException("File read error. Possible NFS Mount failure. " + ioe.getMessage());
                    }
                    else {
                        try { Thread.sleep(SLEEP_TIME); } catch (Exception ignore) { }
                    }
                }
                else {
                    throw ioe;
                }
            }
        }
        
        return read;
    }
    
    /**
     * Checks run in order: a regular file, readable, then a case-insensitive .jar suffix, so
     * LIB.JAR passes; the first failure is thrown.
     */
    protected void validate() throws IllegalArgumentException {
        
        String message = null;
        
        if(!isFile()) {
            message = "Not a file: " + getPath();
        }
        else if(!canRead()) {
            message = "Cannot read: " + getPath();
        }
        else if(!getName().toLowerCase().endsWith(".jar")) {
            message = "Not a .jar file: " + getPath();
        }
        
        if(message != null) {
            throw new IllegalArgumentException(message);
        }
    }
    
    @Override
    public String toString() {
        return getAttributes().toString();
    }
    
    public static void main (String[] args) {

        for (String jarFile : args) {
            System.out.printf("ARG=%s\n", jarFile);

            try {
                JarFile tf = new JarFile(jarFile);

                System.out.println(tf.getPath());
                tf.contents();
                System.out.println(tf);
                System.out.println("\n\n");

                System.out.println(tf.getPath());
                tf.setTmpDir(Settings.getFile(Settings.TEMPDIR));
                // The second pass extracts entries ending in .xml, .xsl, .dtd, .XML, .XSD or .DTD
                // into the configured temporary directory.
                tf.contents(".*\\.xml$|.*\\.xsl$|.*\\.dtd$|.*\\.XML$|.*\\.XSD$|.*\\.DTD$");
                System.out.println(tf);
            } catch (Exception e) {
                System.out.println(e);
                e.printStackTrace();
            }
        }
    }
}
