package com.dormebex.assetmanager;

import com.dormebex.manager.Metadata.MetadataValues;
import com.dormebex.manager.Package.PackageEncryptEnum;
import com.dormebex.manager.Package.PackageExpiryTime;
import com.dormebex.manager.Package.PackageValues;
import com.dormebex.zBandInterface.ExpiryTimeEnum;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * The class which encapsulates the rule processing.<br> <br> Each method of the
 * plug-ins that are part of the "built-in" set correspond to a "reserved" word
 * which can be used either in a rule action, a rule test field, or a Condition
 * "A" or "B" value.<br> <br>
 *
 */
public class Package
{

    /**
     * <p>
     * Pattern of a rule action which is an internal function call with
     * parameter list; the method Package.predVal() is called.
     * </p>
     * <p>
     * Regular expression: { "([^(]+)[(](.*)[)]" }
     * </p>
     */
    private static final String PREDICATE = "([^(]+)[(](.*)[)]";

    /**
     * <p>
     * An attribute name.
     * </p>
     * <p>
     * Regular expression: { "[a-zA-Z.]*" }
     * </p>
     */
    private static final String ATTRIBUTE = "[a-zA-Z.]*";

    /**
     * <p>
     * A String surrounded by double quotes; the method Package.strVal() uses
     * it.
     * </p>
     * <p>
     * Regular expression: { "\"(.*)\"" }
     * </p>
     */
    private static final String STRING = "\"(.*)\"";

    /**
     * <p>
     * A number, optionally negative and with a fractional part.
     * </p>
     * <p>
     * Regular expression: { "(-?[0-9]+(?:.[0-9]+)?)" }
     * </p>
     */
    private static final String NUMBER = "(-?[0-9]+(?:.[0-9]+)?)";

    /**
     * The null keyword.
     */
    private static final String NULL = "NULL";

    /**
     * The file type regular expression {".*\\.XML$|.*\\.DTD$|.*\\.xsd"}
     */
    private static final String XML_FILE = ".*\\.XML$|.*\\.DTD$|.*\\.xsd";

    /**
     * The true keywords {"TRUE|True|true"}.
     */
    private static final String TRUE = "TRUE|True|true";

    /**
     * The false keywords {"FALSE|False|false"}.
     */
    private static final String FALSE = "FALSE|False|false";

    /**
     * The boolean keywords, true and false.
     */
    private static final String BOOLEAN = TRUE + "|" + FALSE;

    /**
     * <p>
     * The list of acceptable operands in a rule test field or condition test
     * field.
     * </p>
     * <p>
     * Regular expression: { "([^(]+)[(](.*)[)]|[a-zA-Z.]*|\"(.*)\"|(-?[0-9]+(?:.[0-9]+)?)|NULL|TRUE|True|true|FALSE|False|false" }
     * </p>
     */
    private static final String ITEM = PREDICATE + "|" + ATTRIBUTE + "|" + STRING + "|" + NUMBER + "|" + NULL + "|"
        + BOOLEAN;

    /** The , (comma) seperator */
    private static final String COMMA = ",";

    /**
     * Attribute CSV list {"([^,]*)(?:[,]([^,]*))+"}
     */
    private static final String CSVLIST = "([^,]*)(?:[,]([^,]*))+";

    /** The instance of the Asset Manager that was created. */
    private AssetManager assetManager = AssetManager.getInstance();
    /** The file to be evaluated. */
    private BaseFile file = null;
    /** The temporary directory */
    private File tmpdir = null;
    /** The attributes associated with the file. */
    private AttributeList attributes = null;
    /**
     * This instance of the object not associated with a particular rule instance
     * when the constructor is invoked or file() or attributes() is changed; it
     * points to or is the one actually applied/evaluated by the system.
     */
    private Rule currentRule = null;
    private Hashtable<String, RuleManagerPlugin> plugins = new Hashtable<>();

    /**
     * Creates a temp directory below the configured asset manager temp
     * directory, falling back to that directory itself on failure.
     */
    public void mkTmpDir()
    {
        try
        {
            // The temp file is used only to obtain a unique name; it is deleted and recreated as a
            // directory.
            tmpdir = File.createTempFile("AM_", null, Settings.getFile("ASSET_MANAGER_TEMPDIR"));
            tmpdir.delete();
            tmpdir.mkdirs();
        }
        catch (IOException e)
        {
            log.warn(e);
            log.warn(StringTools.stackTrace(e));
            // Falls back to the shared directory, which rmTmpDir() never deletes.
            tmpdir = Settings.getFile("ASSET_MANAGER_TEMPDIR");
        }
        file.setTmpDir(tmpdir);
    }

    /** Removes the temp directory */
    public void rmTmpDir()
    {
        // Only a per-package subdirectory is removed, never the configured temp directory itself.
        if (tmpdir != null && !tmpdir.equals(Settings.getFile("ASSET_MANAGER_TEMPDIR")) && tmpdir.isDirectory())
        {
            FileTools.remove(tmpdir);
        }
    }

    /**
     *
     * @return The temporary directory.
     */
    public File getTmpDir()
    {
        // Null until mkTmpDir() has run.
        return tmpdir;
    }

    /** The instance of the Logger that was created. */
    private static final Logger log = StandardLogger.getLogger(Package.class);
    /**
     * Both fields are set only by getPackageValues() and are null before it runs.
     */
    private String fileid;
    private Integer hashcode;

    /**
     * Constructs the <code>Package<code> class.
     * @param f The <code>file<code> to be evaluated.
     */
    public Package(File f)
    {
        setFile(f);
    }

    /**
     * Constructs the <code>Package<code> class.
     *
     * @param f The <code>File<code> object to be evaluated.
     * @param al One or more initial <code>Attribute<code> objects.
     */
    public Package(File f, AttributeList al)
    {
        this(f);
        setAttributes(al);
    }

    /**
     *
     * @return The <code>BaseFile<code> representing the file to be evaluated.
     */
    public File getFile()
    {
        return file;
    }

    /**
     * Sets the <code>File<code> which is the subject of the evaluation.
     *
     * @param f A <code>File<code> object.
     */
    public void setFile(File f)
    {
        file = new BaseFile(f.getPath());
    }

    /**
     * @return The <code>AttributeList</code> in use.
     */
    public AttributeList getAttributes()
    {
        return attributes;
    }

    /**
     * Sets a copy of the <code>AttributeList<code> to work with.
     * @param al One or more initial <code>Attribute</code> objects.
     */
    public void setAttributes(AttributeList al)
    {
        // The list is copied so that set(), push() and plugins never modify the caller's list.
        // With null, attribute lookups return null.
        if (al == null)
        {
            attributes = null;
        }
        else
        {
            attributes = new AttributeList();
            attributes.addAll(al);
        }
    }

    /**
     * Gets the <code>Pacakge package.</code> keys from attributes
     *
     * @return PackageValues
     */
    public PackageValues getPackageValues()
    {
        PackageValues pv = new PackageValues();
        ArrayList<MetadataValues> mdv = new ArrayList<>();
        // Computed from the file contents first; a package.hashcode attribute overrides it in the
        // second pass.
        hashcode = FileTools.hash(file);
        // Base file package values
        for (Attribute a : attributes)
        {
            String key = a.getKey();
            String val = a.getValue();
            if ("base.name".equals(key))
            {
                // Requires the file to lie under one of the asset manager directories; otherwise
                // relFile() returns null. Backslashes are turned into forward slashes so Windows
                // paths give the same form.
                String relPath = relFile().getParentFile().getPath().replaceAll("\\\\", "/");
                // At hierarchy 0, a file directly under the mount point gets no leading slash.
                // Mount /data and file /data/a.xml give a parent of "/" and the name "a.xml";
                // /data/x/a.xml gives "/x/a.xml". At any other hierarchy the first case gives
                // "/a.xml".
                if (Settings.getHierarchy() == FileHierarchyEnums.TOP_LEVEL)
                {
                    relPath = relPath.equals("/") ? "" : relPath;
                }
                String value = "";
                if (relPath.length() > 0)
                {
                    File tempFile = new File(relPath, val);
                    value = tempFile.getPath().replaceAll("\\\\", "/");
                }
                else
                {
                    value = val.replaceAll("\\\\", "/");
                }
                pv.setName(value);
            }
            else if ("base.datetime".equals(key))
            {
                pv.setContentmodifiedtime(calendar(val));
            }
            else if ("base.size".equals(key))
            {
                // Throws NumberFormatException on a non-integer size. The same applies to
                // package.hashcode below.
                pv.setSize(Long.parseLong(val));
            }
            else if ("base.path".equals(key))
            {
                fileid = val;
            }
        }// for(Attribute a:attributes)
        for (Attribute a : attributes)
        {
            String key = a.getKey();
            String val = a.getValue();

            if ("package.provider".equals(key))
            {
                pv.setProviderName(val);
            }
            else if ("package.providerid".equals(key))
            {
                pv.setProviderid(val);
            }
            else if ("package.name".equals(key))
            {
                String relPath = relFile().getParentFile().getPath().replaceAll("\\\\", "/");
                if (Settings.getHierarchy() == FileHierarchyEnums.TOP_LEVEL)
                {
                    relPath = relPath.equals("/") ? "" : relPath;
                }
                String value = "";
                if (relPath.length() > 0)
                {
                    File tempFile = new File(relPath, val);
                    value = tempFile.getPath().replaceAll("\\\\", "/");
                }
                else
                {
                    value = val.replaceAll("\\\\", "/");
                }
                pv.setName(value);
            }
            else if ("package.datetime".equals(key))
            {
                pv.setContentmodifiedtime(calendar(val));
            }
            else if ("package.fileid".equals(key))
            {
                fileid = val;
            }
            else if ("package.hashcode".equals(key))
            {
                hashcode = Integer.parseInt(val);
            }
            else if ("package.encrypt".equals(key))
            {
                // Only a case-insensitive "true" enables encryption. Anything else, including
                // null, disables it.
                if (val != null)
                {
                    if (val.equalsIgnoreCase("true"))
                    {
                        pv.setEncrypt(PackageEncryptEnum.ToBeEncrypted.getValue());
                    }
                    else
                    {
                        pv.setEncrypt(PackageEncryptEnum.Disabled.getValue());
                    }
                }
                else
                {
                    pv.setEncrypt(PackageEncryptEnum.Disabled.getValue());
                }
            }
            else if ("package.removecontent".equals(key))
            {
                // The value must read as a Boolean or null. Null leaves removeContent unset.
                Boolean bValue = (Boolean) StringTools.valueOf(val);
                if (bValue != null)
                {
                    String sValue = StringTools.stringOf(bValue);
                    pv.setRemoveContent(sValue);
                }
            }
            else if ("package.expiry".equals(key))
            {  
                Calendar c;
				// A parse failure is logged and expiry is left unset. Unlike package.datetime, it
				// does not abort.
				try {
					c = Calendar.getInstance();
			        c.setTime(StringTools.dateVal(val));
			        if(pv!=null)pv.setExpiryTime(new PackageExpiryTime(ExpiryTimeEnum.Absolute.getValue(), c));
				} catch (Exception ex) {
					log.error(ex.getMessage());
				}  
            }
            else if ("package.licenseStart".equals(key))
            {                
                 pv.setLicensestart(getCalendarDate(val));
            }
            else if ("package.licenseEnd".equals(key))
            {
                 pv.setLicenseend(getCalendarDate(val));
            }
            else if ("package.metadataVersion".equals(key))
            {                 
                pv.setMetadataversion(val);
            }            
            else if (key.startsWith("meta."))
            {
                // Every "meta." in the key is removed before conversion, for example
                // "meta.content-type" becomes "ContentType".
                mdv.add(new MetadataValues(property(key.replace("meta.", "")), val));
            }
        }// for(Attribute a:attributes)
        pv.setmetadataValuesList(mdv);
        return pv;
    }

    private Calendar calendar(String val)
    {
        Calendar c = new GregorianCalendar();
        Date d = StringTools.dateVal(val);
        c.setTime(d);
        return c;
    }

    private String property(String value)
    {
        StringBuffer result = new StringBuffer();
        // Each alphanumeric run is capitalised and the runs are joined, so "content_TYPE.v2"
        // becomes "ContentTypeV2". A name that starts with a separator yields an empty first part,
        // and substring(0, 1) on it throws.
        for (String s : value.split("[^A-Za-z0-9]+"))
        {
            result.append(s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase());
        }
        return result.toString();
    }

    /**
     *
     * @return The first mount point containing the <code>File</code> for which
     *         this object is instantiated, or null.
     */
    public File getMountPoint()
    {
        File result = null;

        for (File f : assetManager.getDirectories())
        {
            log.trace("file.getPath()=" + file.getPath());
            log.trace("f.getPath()=" + f.getPath());
            // The separator is added so that /data2/x is not taken as under /data. The first
            // directory that matches wins.
            if (file.getPath().startsWith(f.getPath() + "/") || file.getPath().startsWith(f.getPath() + "\\"))
            {
                result = f;
                break;
            }
        }

        return result;
    }

    /**
     *
     * @return The path of the <code>File</code> to which this object is
     *         instantiated, relative to its mount point, or null on error.
     */
    public File relFile()
    {
        File result = null;

        try
        {
            // The leading separator is kept: /data/x/a.xml under /data gives "/x/a.xml". With no
            // mount point the exception is caught and null is returned.
            String rpath = file.getPath().substring(getMountPoint().getPath().length());
            result = new File(rpath);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.error(e.getMessage());
        }
        log.debug("relPath(" + file + ")=" + result);
        return result;
    }

    /** Evaluates all the active auto rules against this package's file. */
    public void evaluate() throws Exception
    {
        log.debug(file.getPath() + ".evaluate():");

        try
        {
            if (file == null || !file.exists() || !file.canRead())
            {
                log.warn("Package.evaluate(): null/missing/unreadable file: " + file);
            }
            else
            {
                // The temp directory must exist before list() extracts entries into it.
                mkTmpDir();
                // Every evaluation starts from a fresh list, so attributes from earlier runs are
                // dropped.
                setAttributes(new AttributeList());
                attributes.add(new Attribute("package.name", file.getName()));
                attributes.add(new Attribute("package.datetime", date(FileTools.datetime(file))));
                attributes.add(new Attribute("package.size", Long.toString(FileTools.size(file))));
                // Empty values keep these keys present. attrVal() then returns a list holding null
                // rather than null.
                attributes.add(new Attribute("package.provider", ""));
                attributes.add(new Attribute("package.removecontent", ""));
                attributes.addAll(new BaseFile(file.getAbsolutePath()).getAttributes());

                // build an XML doc index
                if (Settings.getBoolean("AUTO_LIST"))
                {
                    list(XML_FILE);
                }
                log.debug("getRules()");
                ArrayList<Rule> rules = RuleMonitorThread.getRules();
                String retval = null;

                for (Rule r : rules)
                {
                    if (r.isActive() && r.isAuto())
                    {
                        log.debug("evaluate(" + r.getName() + ")");
                        retval = evaluate(r);
                        if (retval != null && retval.toUpperCase().equals("EXIT"))
                        {
                            break;
                        }
                    }
                }

                // Reached only on success. On error, removal depends on SAVE_TMP_FILES_ON_ERR.
                rmTmpDir();

                // debug
                log.trace("attributes list");
                for (Attribute a : attributes)
                {
                    log.trace("key=" + a.getKey() + ",Value=" + a.getValue());
                }

            }
        }
        catch (RuleRejectionException rre)
        {
            log.debug(rre);
            if (!Settings.getBoolean("SAVE_TMP_FILES_ON_ERR"))
            {
                rmTmpDir();
            }
            throw rre;
        }
        catch (Exception e)
        {
            log.warn(e);
            log.warn(StringTools.stackTrace(e));
            String error = e.getMessage();
            String attrs = String.format("Attributes:%n%s", indent(attributes.toString()));
            // The message gains an indented attribute dump, and the original stack trace is kept.
            Exception e1 = new Exception(String.format("%s%n%s", error, attrs));
            e1.setStackTrace(e.getStackTrace());
            if (!Settings.getBoolean("SAVE_TMP_FILES_ON_ERR"))
            {
                rmTmpDir();
            }
            throw e1;
        }
    }

    /**
     * Evaluates only the given rule against only this object's file and
     * attributes.
     *
     * @param r The <code>Rule</code> to be applied script.
     * @return A String value is returned from 'return' action, or the value
     *         'exit' if encountered.
     */
    public String evaluate(Rule r) throws Exception
    {
        String result = null;
        // reject() and stage() read this field. A nested rule() call sets it to the inner rule
        // and restores the outer one when the inner rule ends.
        Rule outer = currentRule;
        currentRule = r;

        for (RuleStep rs : r.getSteps())
        {
            result = evaluate(rs);
            // stop at an exit, true or false result
            if (result != null && (result.toUpperCase().equals("EXIT") || result.toUpperCase().equals("TRUE") || result.toUpperCase().equals(
                "FALSE")))
            {
                break;
            }
        }

        log.debug("evaluate(f).rules(" + r.getName() + ")=" + indent(result));
        currentRule = outer;

        return result;
    }

    /**
     * Executes a step in the current object's file and attributes.
     *
     * @param rs The <code>RuleStep</code> being executed.
     * @return A String value is returned from 'return' action, or the value
     *         'exit' if encountered.
     */
    public String evaluate(RuleStep rs) throws Exception
    {

        log.debug(String.format("evaluate(Rulestep=%s",rs));
        String retval = null;
        Boolean result = Boolean.TRUE;
        Object op1 = valueOf(rs.getOperand1());
        String operator = rs.getOperator();
        Object op2 = valueOf(rs.getOperand2());
        Object test = valueOf(rs.getResult());
        String action = rs.getAction();
        
        if (operator != null && test != null)
        {
            // List against scalar is existential: the loop stops at the first element that
            // matches. An empty list leaves result at its initial TRUE.
            if (op1 instanceof List)
            {

                if (!(op2 instanceof List))
                {
                    for (Object o : (List) op1)
                    {
                        result = test(o, operator, op2);
                        log.trace("result : " + result);
                        if (result != null && result)
                        {
                            break;
                        }
                    }
                }
                else
                {
                    // Two lists are compared for element-wise equality, whatever the operator is.
                    result = new Boolean(((List) op1).equals(op2));
                }
            }
            else
            {

                if (op2 instanceof List)
                {

                    for (Object o : (List) op2)
                    {
                        result = test(op1, operator, o);
                        if (result != null && result)
                        {
                            break;
                        }
                    }

                }
                else
                {
                    {
                        result = test(op1, operator, op2);
                    }
                }
            }
            // The operator's outcome only counts if it equals the expected result. A null outcome,
            // or an expected value that is not a Boolean, always gives FALSE. With an expected
            // FALSE, a list step holds only when the last element tested did not match.
            if(result != null && result.equals(test))
        	{
            	result = Boolean.TRUE;
        	}
          else
          {
        	  result = Boolean.FALSE;
          }
        }

        // && binds before ||. The action runs when the step has no test (both operands null, no
        // operator or no expected result) or when the test held.
        if (action != null && (op1 == null && op2 == null || operator == null || test == null || result
            .equals(Boolean.TRUE)))
        {
            retval = stringOf(predVal(action));
        }

        log.debug("evaluate(step " + rs.getIndex() + ")=" + retval);

        return retval;
    }

    /**
     * @param s The String to be indented.
     * @return The String indented by a tab, or null.
     */
    private static String indent(String s)
    {
        String result = null;
        if (s != null)
        {
            // Only platform line separators are indented: "a%nb" becomes "\ta%n\tb".
            result = String.format("\t%s", s.replaceAll(String.format("%n"), String.format("%n\t")));
        }
        return result;
    }

    /**
     * This method returns a stringOf the object if the object is a list it
     * stringOfs the list.
     *
     * @param o The Object that needs to be converted to String
     * @return a String representation of the object.
     */
    public static String stringOf(Object o)
    {
        return StringTools.stringOf(o);
    }

    /**
     * Concatenates the elements in the <code>List<code> (if <code>List<code>)
     *
     * @param strValue The list of operands to be added.
     * @return The concatenated String
     */
    public String concat(String strValue)
    {
        String concatString = "";

        // Separate all the comma seperated values
        for (String s : (strValue.split(COMMA)))
        {

            try
            {
                // Comma-separated parts are evaluated one by one. Lists and strings are appended.
                // Other values add nothing, and a part that fails is logged and skipped.
                Object obj = valueOf(s.trim());
                if (obj instanceof ArrayList)
                {
                    concatString += stringOf(obj);
                }
                else if (obj instanceof String)
                {
                    concatString += obj;
                }
                log.debug("concatString" + concatString);
            }
            catch (Exception e)
            {
                log.error("Error in concatinating String");
                log.error(e.getMessage());
            }
        }
        return concatString;
    }

    /**
     * Compares two objects.
     *
     * @param op1 The first operand to test.
     * @param operator The operator to use for the test.
     * @param op2 The second operand to test.
     * @return TRUE, FALSE, or NULL (in case of error, or if the operator is
     *         NULL).
     */
    public Boolean test(Object op1, String operator, Object op2)
    {
        Boolean result = null;

        try
        {
            if (operator != null)
            { // this might be NULL
                if (operator.equals("Matches"))
                { // regular expression options unsupported
                    // String.matches() requires the whole text to match.
                    result = new Boolean(stringOf(op1).matches(stringOf(op2)));
                }
                else if (operator.equals("NotMatches"))
                { // regular expression options unsupported
                    result = new Boolean(!stringOf(op1).matches(stringOf(op2)));
                }
                else if (op1 != null && op2 != null && op1.getClass().equals(op2.getClass()))
                { // operands are same type
                    // Same-class operands must be Comparable. An unknown operator gives FALSE.
                    int i = ((Comparable) op1).compareTo(op2);

                    if (operator.equals("Equal") && i == 0 || operator.equals("NotEqual") && i != 0
                        || operator.equals("LessThanOrEqual") && i <= 0 || operator.equals("LessThan") && i < 0
                        || operator.equals("GreaterThanOrEqual") && i >= 0 || operator.equals("GreaterThan") && i > 0)
                    {
                        result = Boolean.TRUE;
                    }
                    else
                    {
                        result = Boolean.FALSE;
                    }
                }
                else
                {

                    // Mixed types are compared as text, so numeric order is lost.
                    result = test(stringOf(op1), operator, stringOf(op2));

                }
            }
        }
        catch (PatternSyntaxException pse)
        {
            log.error(pse.getMessage());
        }
        return result;
    }

    /**
     * Tries each interpretation in turn (null keyword, value, attribute,
     * quoted string, predicate, list) and falls back to the trimmed operand.
     *
     * @param operand The String to be evaluated; see ITEM for possible
     *            formats.
     * @return The value represented by the String, or null for the null
     *         keyword or an empty operand.
     */
    public Object valueOf(String operand) throws Exception
    {
        Object result = null;

        // Order matters: the first reader that gives a non-null value wins. NULL stops the chain
        // with null, then come booleans and numbers, attribute names, quoted strings, predicates
        // and comma lists, and last the trimmed text itself. A predicate operand is executed while
        // it is being read, so set(), push(), reject() and similar calls take effect during
        // operand evaluation.
        if (operand != null && operand.length() > 0 && (result = StringTools.nullVal(operand.trim())) != null
            && (result = StringTools.valueOf(operand.trim())) == null && (result = attrVal(operand.trim())) == null
            && (result = strVal(operand.trim())) == null && (result = predVal(operand.trim())) == null
            && (result = listVal(operand.trim())) == null)
        {
            result = operand.trim();
        }

        return result;
    }

    /**
     * @param s The String to be evaluated.
     * @return The text between the surrounding double quotes, or null if the
     *         String is not quoted.
     */
    public static String strVal(String s)
    {
        String result = null;

        if (s != null)
        {
            Pattern p;
            Matcher m;
            int i = 0;
            try
            {
                p = Pattern.compile(STRING);
                m = p.matcher(s.trim());
                if (m.matches())
                {
                    // The greedy group spans from the first quote to the last, so "\"a\" + \"b\""
                    // gives a" + "b.
                    result = m.group(++i);
                }
            }
            catch (IllegalStateException e)
            {
                log.error(e.getMessage());
            }
            catch (IndexOutOfBoundsException e)
            {
                log.error(e.getMessage());
            }
            catch (PatternSyntaxException pse)
            {
                log.error(pse.getMessage());
            }
        }
        return result;
    }

    /**
     * @param s The String to be evaluated.
     * @return The comma-separated parts of the String, or null if it contains
     *         no comma.
     */
    public static ArrayList<String> listVal(String s)
    {

        if (s != null && s.contains(COMMA))
        {
            // Parts are not trimmed, and trailing empty parts are dropped: "a,,b" gives [a, , b]
            // and "a," gives [a].
            return new ArrayList<>(Arrays.asList(s.split(COMMA)));
        }
        return null;
    }

    /**
     * @param s The String to be evaluated.
     * @return If not null and the attribute name matches(fully or part of) one
     *         or more of the package attributes, then the String value of each
     *         matching attribute is added to the result, else for the
     *         conversion to Boolean it returns a 'null' and returns null, else
     *         returns the substring, which is never run as a predicate
     */
    public ArrayList attrVal(String s) throws Exception
    {
        ArrayList result = null;

        if (attributes != null && s != null)
        {
            result = new ArrayList();
            for (Attribute a : attributes.get(s.trim()))
            {
                log.trace("Value of attribute " + s.trim() + " = " + a.getValue());
                // Attribute values are package data: they are read as values, and a
                // comma-separated value is flattened into the result, but a value shaped like a
                // predicate call or an attribute name is kept as text and never run.
                String v = a.getValue() == null ? "" : a.getValue().trim();
                Object ret_object = null;
                if (v.length() > 0 && StringTools.nullVal(v) != null && (ret_object = StringTools.valueOf(v)) == null
                    && (ret_object = listVal(v)) == null)
                {
                    ret_object = v;
                }
                if (ret_object instanceof List)
                {
                    result.addAll((List) ret_object);
                }
                else
                {
                    result.add(ret_object);
                }
            }
            // No matching attribute gives null, never an empty list.
            if (result.size() < 1)
            {
                result = null;
            }
        }

        if (result != null)
        {
            for (int i = 0; i < result.size(); i++)
            {
                log.trace("result[" + i + "]=" + result.get(i));
            }
        }
        else
        {
            log.trace("result is null");
        }
        return result;
    }

    /**
     * <p>
     * Collects a List of arguments and attempts to evaluate/apply them as a
     * predicate function call.
     * </p>
     *
     * @param predicate The String to be evaluated.
     * @return The result of the predicate as a Comparable, or null if the
     *         String is not a predicate.
     */
    public Comparable predVal(String predicate) throws Exception
    {
        Comparable comp = null;
        Object result = predicate;
        Pattern p;
        Matcher m;

        p = Pattern.compile(PREDICATE);
        m = p.matcher(predicate);

        try
        {
            if (m.matches())
            {
                // The name is lowercased, so predicate names are case-insensitive. The greedy
                // pattern takes the name up to the first "(" and the arguments up to the last ")".
                // For example, "set(x, f(y))" gives the name "set" and the arguments "x, f(y)".
                String pname = m.group(1).toLowerCase();
                String args = m.group(2);
                // This split ignores quotes and parentheses. offset() needs at least three parts
                // and xpath() at least two, or indexing throws ArrayIndexOutOfBoundsException.
                String[] nArgs = args.split("\\s*,\\s*");

                // recycles the string without evaluating it
                if (pname.equals("return"))
                {
                    result = args;
                }
                // returns an exit attribute
                else if (pname.equals("exit"))
                {
                    result = "exit";
                }
                // returns an exception to log a meaningful (and user-driven)
                // message
                else if (pname.equals("reject"))
                {
                    result = reject(args);
                }
                // logs a warning message
                else if (pname.equals("warn"))
                {
                    result = warn(args);
                }
                // add or modify an attribute
                else if (pname.equals("set"))
                {
                    result = set(args);
                }
                // add an attribute (not unique)
                else if (pname.equals("push"))
                {
                    result = push(args);
                }
                // returns a date value
                else if (pname.equals("date"))
                {
                    result = date(args);
                }
                // returns a date incremented by x time unit
                else if (pname.equals("offset"))
                {
                    result = offset(nArgs[0], nArgs[1], nArgs[2]);
                }
                // name of rule to apply
                else if (pname.equals("rule"))
                {
                    result = rule(args);
                }
                // translates value of an attribute variable into a string
                else if (pname.equals("string"))
                {
                    result = stringOf(args);
                }
                // concatenates the comma-separated operands
                else if (pname.equals("concat"))
                {
                    result = concat(args);
                }
                // returns the values of the named attribute
                else if (pname.equals("attribute"))
                {
                    result = attrVal(args);
                }
                // returns the count for any expression matching a potential
                // attribute value
                else if (pname.equals("count"))
                {
                    result = count(args);
                }
                // returns TRUE if vaild, or FALSE otherwise
                else if (pname.equals("validate"))
                {
                    result = stringOf(validate(args));
                }
                // returns TRUE if well-formed, or FALSE otherwise
                else if (pname.equals("wellformed"))
                {
                    result = stringOf(wellformed(args));
                }
                // returns TRUE if vaild, or FALSE otherwise
                else if (pname.equals("validate"))
                {
                    result = stringOf(validate(args));
                }
                // loads and applies the named plugin class
                else if (pname.equals("load"))
                {
                    load(args);
                }
                // creates a matching attribute for each URI
                else if (pname.equals("list"))
                {
                    // The argument must be a quoted regular expression. Unquoted text makes
                    // strVal() return null.
                    result = list(strVal(args));
                }
                // adds the attributes collected by an XPATH configuration
                else if (pname.equals("xpath"))
                {
                    result = xpath(nArgs[0], nArgs[1]);
                }
                // queues the package to a catcher group
                else if (pname.equals("stage"))
                {
                    result = stage(args);
                }
                
                // An unknown name, and load(), leave result as the whole predicate text, which is
                // returned as a String. Non-Comparable results such as attribute lists are turned
                // into strings.
                if (result instanceof Comparable)
                {
                    comp = (Comparable) result;
                }
                else
                {
                    comp = stringOf(result);
                }
            }
        }
        catch (PatternSyntaxException pse)
        {
            log.error(pse.getMessage());
        }
        return comp;
    }

    /**
     * @param s The String to be evaluated.
     * @return The results of applying the rule.
     */
    public String rule(String s) throws Exception
    {

        String result = null;
        for (Rule r : RuleMonitorThread.getRules())
        {
            // The first rule with exactly this name is applied, active or not. Null if none
            // matches.
            if (r.getName().equals(s))
            {
                result = evaluate(r);
                break;
            }
        }
        return result;
    }

    /**
     * <p>
     * An empty argument gives the current date; a single argument is parsed
     * as a date value; with a comma-separated list the first two parts are
     * passed on to StringTools.date().
     * </p>
     *
     * @param s String date argument
     * @return Date value, or null.
     */
    public static Date date(String s)
    {
        Date result = null;
        if (s != null)
        {
            if (s.trim().length() == 0)
            {
                result = new Date();
            }
            else
            {
                ArrayList<String> args = listVal(s);

                // One value is parsed as a date. With a comma, only the first two parts go to
                // StringTools.date() and the rest are ignored. "x," splits into one part, so the
                // whole text is parsed.
                if (args == null || args.size() == 1)
                {
                    result = StringTools.dateVal(s);
                }
                else if (args.size() > 1)
                {
                    result = StringTools.date(args.get(0), args.get(1));
                }
            }
        }

        return result;
    }

    /**
     * Validation should be limited to individual files; these must be present
     * and unzipped in their containers.
     *
     * @param xmlFileName The name of the <i>XML</i> file in the temporary
     *            directory to be validated.
     * @return TRUE if the document is valid, or FALSE otherwise.
     */
    public Boolean validate(String xmlFileName)
    {
        return xmltest(xmlFileName, true);
    }

    public Boolean wellformed(String xmlFileName)
    {
        return xmltest(xmlFileName, false);
    }

    public Boolean xmltest(String xmlFileName, boolean validate)
    {
        File xmlFile = new File(getTmpDir(), xmlFileName);
        // Names resolving outside the temp directory, for example through "..", are refused.
        if (!isWithin(getTmpDir(), xmlFile))
        {
            log.error("xmlFileName=" + xmlFileName + " - not within the temporary directory");
            return Boolean.FALSE;
        }
        // This sets a JVM-wide system property and leaves it set after the method returns, so
        // every thread and every later parse sees the directory of the most recently tested file.
        System.setProperty("user.dir", xmlFile.getParentFile().getPath());
        log.trace("if exists: " + xmlFile + "=" + xmlFile.exists());
        if (xmlFile.exists())
        {
            try
            {
                XMLTools.parse(xmlFile, validate);
                return Boolean.TRUE;
            }
            catch (Exception e)
            {
                log.error("xmlFileName=" + xmlFileName + " - " + StringTools.exception(e));
                log.error(StringTools.stackTrace(e));
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Applies an XPATH configuration file to an XML file.
     *
     * @param xmlFileName The name of the <i>XML</i> file to parse (should
     *            exist).
     * @param xpathConfigFileName The name of the <i>XPATH</i> configuration
     *            file found in the <code>config</code> directory.
     * @return A list of attributes collected from the <i>XPATH</i> processing.
     */
    public String xpath(String xmlFileName, String xpathConfigFileName) throws FileNotFoundException, XPathExpressionException, IOException, ParserConfigurationException, SAXException
    {
        String result = null;

        if (xmlFileName != null && xpathConfigFileName != null)
        {
            File xml = new File(getTmpDir(), xmlFileName);
            File xpath = new File(PConstants.CFGDIR, xpathConfigFileName);

            // Each name must stay inside its own directory and be readable. The results are
            // appended to the attributes, not replacing them.
            if (isWithin(getTmpDir(), xml) && isWithin(PConstants.CFGDIR, xpath)
                && xml.exists() && xml.canRead() && xpath.exists() && xpath.canRead())
            {
                AttributeList al = XMLTools.xpath(xml, xpath);
                attributes.addAll(al);

                result = al.toString();
            }
            else
            {
                log.error("Rule action failed xpath(" + xmlFileName + ", " + xpathConfigFileName + "): Could not open file");
            }
        }

        return result;
    }

    /**
     * @param date The date operand.
     * @param magnitude The time unit: DD, HH, MM (default) or SS.
     * @param offset The number of units to add (may be negative).
     * @return The offset date, or null.
     */
    public Date offset(String date, String magnitude, String offset) throws Exception
    {
        // The amount is parsed literally, not evaluated, and must be an integer. The date and unit
        // operands are evaluated.
        long diff = Long.parseLong(offset);
        Date result = date(StringTools.stringOf(valueOf(date)));

        // Units: DD is days, HH hours, MM minutes (not months), SS seconds, and anything else
        // means minutes. The constants fit in an int (a day is 86,400,000 ms) and multiply into
        // the long. For example, offset(date(), HH, -2) gives two hours ago.
        if (magnitude != null)
        { // default MM
            if ("DD".equals((String) valueOf(magnitude.trim().toUpperCase())))
            {
                diff *= 24 * 60 * 60 * 1000;
            }
            else if ("HH".equals((String) valueOf(magnitude.trim().toUpperCase())))
            {
                diff *= 60 * 60 * 1000;
            }
            else if ("MM".equals((String) valueOf(magnitude.trim().toUpperCase())))
            {
                diff *= 60 * 1000;
            }
            else if ("SS".equals((String) valueOf(magnitude.trim().toUpperCase())))
            {
                diff *= 1000;
            }
            else
            {
                diff *= 60 * 1000;
            }
        }
        else
        {
            diff *= 60 * 1000;
        }

        if (result != null)
        {
            result.setTime(result.getTime() + diff);
        }

        return result;
    }

    /**
     * Loads the named plugin class (cached per name) and applies it to the
     * file and attributes.
     *
     * @param className The class name of the plugin to be applied.
     */
    public void load(String className) throws Exception
    {
        // The cache is per Package instance, so each package gets fresh plugin objects. The plugin
        // receives the live attribute list.
        RuleManagerPlugin rmp = plugins.get(className);
        if (rmp == null)
        {
            Class c = ClassLoader.getSystemClassLoader().loadClass(className);
            rmp = (RuleManagerPlugin) c.newInstance();
            plugins.put(className, rmp);
        }

        log.debug("load(): file = " + file.getClass());
        log.debug("load(): file.getTmpDir()=" + file.getTmpDir());
        rmp.load(file, attributes);
    }

    /**
     * Obtains the count of all attributes that matches either or all the
     * attributes with attribute name exactly , or the count of the list values
     * separated by ','
     *
     * @param s An attribute name or a comma-separated list.
     * @return The matched attribute list count value or list count
     */
    public Double count(String s)
    {
        Double result = null;
        if (s != null)
        {
            try
            {
                // ATTRIBUTE also matches the empty string and any name of only letters and dots.
                // Such input counts matching attributes (possibly 0). Otherwise it needs a comma,
                // and count(a,b,c) gives 3.0.
                if (s.matches(ATTRIBUTE))
                {

                    AttributeList al = attributes.get(s);
                    result = new Double(al.size());
                }
                else if (s.matches(CSVLIST))
                {
                    List l = listVal(s);
                    result = new Double(l.size());
                }

            }
            catch (PatternSyntaxException pse)
            {
                log.error(pse.getMessage());
            }
        }
        return result;
    }

    /**
     * Changes key, value attribute.
     *
     * @param args The attribute key, followed by a comma and its new value.
     */
    public String set(String args) throws Exception
    {
        String result = null;

        if (args != null)
        {
            // The split is only at the first comma. "x, a,b" gives key x and value "a,b", which is
            // then evaluated as a list. With no comma the value is null. The result lists every
            // entry for the key.
            String[] avals = args.split("\\s*,\\s*", 2);
            String key = avals[0].trim();
            String val = (avals.length > 1 ? (avals[1].trim()) : null);
            Attribute a = new Attribute(stringOf(key), stringOf(valueOf(val)));
            attributes.set(a.toString());
            result = attributes.get(stringOf(key)).toString();
        }
        return result;
    }

    /**
     * Causes a 'RuleRejectionException' to be thrown.
     *
     * @param msg A comma-separated formatted message to be added to the
     *            exception that will be thrown.
     */
    public String reject(String msg) throws RuleRejectionException
    {
        // This always throws. evaluate(File) rethrows the exception without wrapping it, so the
        // rule's name and message reach the caller.
        throw new RuleRejectionException(currentRule.getName(), msg, attributes);
    }

    /**
     * Causes a warning message to be logged.
     *
     * @param msg The message to be logged.
     */
    public String warn(String msg)
    {
        String result = null;
        try
        {
            // value of attribute or actual message string
            result = stringOf(valueOf(msg));
        }
        catch (Exception e)
        {
            result = msg;
        }
        log.warn(result);
        return result;
    }

    /**
     * Adds key, value attribute.
     *
     * @param args The attribute key, followed by a comma and its value.
     */
    public String push(String args) throws Exception
    {
        String result = null;

        if (args != null)
        {
            // The same parsing as set(), but the entry is added, so duplicate keys accumulate.
            String[] avals = args.split("\\s*,\\s*", 2);
            String key = avals[0].trim();
            String val = (avals.length > 1 ? (avals[1].trim()) : null);
            Attribute a = new Attribute(stringOf(key), stringOf(valueOf(val)));
            attributes.add(a.toString());
            result = attributes.get(stringOf(key)).toString();
        }
        return result;
    }

    /**
     * Adds the RULEID,Catcher Group
     *
     */
    public String stage(String args) throws Exception
    {
        String result = null;

        if (args != null)
        {
            // The group text is stored as given, not evaluated. A second entry pairs the current
            // rule's id with the group as "id,group". currentRule must be set.
            String key = "catchergroup.queue";
            String val = args;
            Attribute a = new Attribute(stringOf(key), stringOf(val));
            attributes.add(a.toString());

            result = attributes.get(stringOf(key)).toString();

            String key2 = "catchergroup.queue.ruleids";
            String ruleId = currentRule.getId();
            String val2 = ruleId + "," + val;
            Attribute ar = new Attribute(stringOf(key2), stringOf(val2));

            attributes.add(ar.toString());
        }
        return result;
    }

    /**
     * Lists the contents of the file (tar, zip, jar, plain file or directory)
     * and adds the resulting attributes.
     *
     * @param extractRegExp The pattern of the entries to be extracted.
     * @return The "list.content" values, or null.
     */
    public ArrayList<String> list(String extractRegExp) throws IOException
    {
        String name = file.getName();
        ArrayList<String> contents = null;

        if (file == null || !file.exists() || !file.canRead())
        {
            // nothing to list
        }
        else if (file.isFile())
        {
            try
            {
                // Extensions are matched on the whole lowercased name, so "a.TAR" is a tar file
                // and "a.tar.gz" falls through to BaseFile.
                if (name.toLowerCase().matches(".*\\.tar"))
                {
                    TarFile tf = new TarFile(file.getAbsolutePath());
                    tf.setTmpDir(getTmpDir());
                    AttributeList al = tf.contents(extractRegExp);
                    // Earlier entries equal to the new ones are removed before adding, so listing
                    // again does not duplicate them.
                    attributes.removeAll(al);
                    attributes.addAll(al);
                    contents = al.get("list.content").values();
                }
                else if (name.toLowerCase().matches(".*\\.zip"))
                {
                    ZipFile zf = new ZipFile(file.getAbsolutePath());
                    zf.setTmpDir(getTmpDir());
                    AttributeList al = zf.contents(extractRegExp);
                    attributes.removeAll(al);
                    attributes.addAll(al);
                    contents = al.get("list.content").values();
                }
                else if (name.toLowerCase().matches(".*\\.jar"))
                {
                    JarFile jf = new JarFile(file.getAbsolutePath());
                    jf.setTmpDir(getTmpDir());
                    AttributeList al = jf.contents(extractRegExp);
                    attributes.removeAll(al);
                    attributes.addAll(al);
                    contents = al.get("list.content").values();
                }
                else
                {
                    BaseFile bf = new BaseFile(file.getAbsolutePath());
                    bf.setTmpDir(getTmpDir());
                    AttributeList al = bf.contents(extractRegExp);
                    attributes.removeAll(al);
                    attributes.addAll(al);
                    contents = al.get("list.content").values();
                }
            }
            catch (PatternSyntaxException pse)
            {
                log.error(pse.getMessage());
            }
        }
        else if (file.isDirectory())
        {
            DirFile df = new DirFile(file.getAbsolutePath());
            df.setTmpDir(getTmpDir());
            AttributeList al = df.contents(extractRegExp);
            attributes.removeAll(al);
            attributes.addAll(al);
            contents = al.get("list.content").values();
        }
        log.debug("contents=" + contents);

        return contents;
    }

    /**
     * Outputs the String form of a time value.
     *
     * @return The time as formatted by StringTools.
     */
    private String date(long time)
    {
        return StringTools.stringOf(new Date(time));
    }

    /**
     * Adds the given catcher group id as the "catchergroup.id" attribute.
     *
     * @param args The catcher group id.
     * @return The "catchergroup.id" attributes, or null.
     */
    public String stagetocatcherGrps(String args) throws Exception
    {
        log.debug("Inside stagetocatcherGrps");
        String result = null;
    
        if (args != null)
        {

            String key = "catchergroup.id";
            String val = args;
            Attribute a = new Attribute(stringOf(key), stringOf(val));
        
            // Earlier catchergroup.id entries are kept. The result lists all of them.
            attributes.add(a.toString());
            
        
            result = attributes.get(stringOf(key)).toString();
        }
    
        return result;
    }

    public String getFileid()
    {      
       return fileid;
    }
    public Integer getHashcode()
    {      
       return hashcode;
    }


    /**
     * @param base The base directory (the working directory when null).
     * @param f The file resolved against the base directory.
     * @return true if the file lies inside the base directory.
     */
    private static boolean isWithin(File base, File f)
    {
        try
        {
            String b = (base == null ? new File("") : base).getCanonicalPath();
            String p = f.getCanonicalPath();
            // Canonical paths resolve ".." and symbolic links. The separator is appended so that
            // /tmp/AM_1x is not counted as inside /tmp/AM_1. A null base means the working
            // directory, and an I/O error means outside.
            return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
        }
        catch (IOException e)
        {
            log.error(e.getMessage());
            return false;
        }
    }

	private Calendar getCalendarDate(String val) {
		 Calendar cal = Calendar.getInstance();
		 cal.setTime(StringTools.dateVal(val));
		 return cal;
}
}
