package com.dormebex.assetmanager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * All methods within this class are static. Where a check cannot be
 * satisfied the methods err on the side of false rather than true.
 */
public class FileTools {
	private static final int BUFFERSIZE=8192;
	private static final Logger log = StandardLogger.getLogger(FileTools.class);

	private static boolean recursive = true;
	
	public static void setRecursive(boolean recursive) { 
		FileTools.recursive = recursive;
	}
	
	/**
	 * Computes a hash from the names, sizes and modification times of node
	 * and the files found under it
	 * 
	 * @param node
	 * @return 0 if node is null, unreadable or does not exist
	 */
	
	public static int hash(File node) {
		// XOR makes the result independent of the order in which files are listed.
		long result = 1234321;
		ArrayList<File> fileList = new ArrayList<File>();

		if (node != null && node.canRead()) {
		    // The static switch applies to every caller: find walks the whole tree, including node
		    // and its directories, while findList takes only node's direct files.
		    if(recursive) {
		       fileList = find(node);
		    }
		    else {
		       fileList = findList(node);
		    }
		    
			if(fileList != null) {
				for(File f : fileList) {
					if (f.isDirectory()) {
						result = result ^ f.hashCode() ^ f.lastModified();
					} else {
						result = result ^ f.hashCode() ^ (f.length()<<16) ^ f.lastModified();
					}
				}
				// A negative sum stays negative after %, so the result lies between -MAX_VALUE and
				// MAX_VALUE.
				return (int)(result % Integer.MAX_VALUE);
			}
		}
			
		return 0;
	}

	/**
	 * Pre-order: node comes first, then each child's subtree in listing order; null when node is
	 * missing.
	 */
	public static ArrayList<File> find(File node) {
		ArrayList<File> result = null;

		if (node != null && node.exists()) {
			result = new ArrayList<File>();
			result.add(node);
			// A folder that cannot be read adds nothing below it.
			if (node.isDirectory() && node.canRead()) {
				for(File f : node.listFiles()) {
					ArrayList<File> sub = find(f);
					if (sub != null) {
						result.addAll(sub);
					}
				}
			}
		} 
		return result;
	}
	
	/**
	 * Direct files only, never subdirectories; node itself only when it is a file.
	 */
	public static ArrayList<File> findList(File node) {
		ArrayList<File> result = null;

		if (node != null && node.exists()) {
			result = new ArrayList<File>();
			if (node.isFile()) {
				result.add(node);
			}  else if (node.isDirectory() && node.canRead()) {
                            for(File f : node.listFiles()) {
                                if(f.isFile()) {
                                    result.add(f);
                                }
                            }
                        }
		} 
		return result;
	}

	
 
	public static boolean cat(File infile, File outfile) {
		boolean result = true;
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(infile);
			result=cat(fis, new FileOutputStream(outfile), infile.length());
		} catch (FileNotFoundException e) {
			log.error(e.getMessage());
			result = false;
			// cat closes both streams; when outfile cannot be opened only the input is open
			if (fis != null) try { fis.close(); } catch (IOException ignore) {}
		}
		
		return result;
	}

	/**
	 * Reads at most BUFFERSIZE bytes per pass and stops once size bytes are written; both streams
	 * are closed in every case.
	 */
	public static boolean cat(FileInputStream fis, FileOutputStream fos, long size) {
		byte[] buffer = new byte[BUFFERSIZE];
		boolean result = true;
		
		try {
			int bytesRead;
			int toRead;
			long bytesTotal=0;

			while (((toRead = fis.available()) > -1) && (bytesTotal < size)) {
				
				toRead = (toRead > BUFFERSIZE)?BUFFERSIZE:toRead;
				bytesRead = fis.read(buffer, 0, toRead);
				
				fos.write(buffer, 0, bytesRead);

				bytesTotal += bytesRead;
			}
		} catch (Exception e) { 
			log.error("Exception: "+e.getMessage());
			log.error(StringTools.stackTrace(e));
			result = false;
		} finally {
			try {
				fos.flush();
				fos.close();
				fis.close();
			} catch (IOException e) {
				log.error("cat(): Exception"+e);
			}
		}
			
		return result;
	}
	
	/**
	 * True when src is dest or one of its ancestors. File.equals compares paths as given, so a
	 * relative and an absolute form of one path do not match.
	 */
	public static boolean contains(File src, File dest) {
		boolean result = false;
		File node = dest;
		
		while(node!=null) {
			if (node.equals(src)) {
				result = true;
				break;
			}
			node = node.getParentFile();
		}
		
		return result;
	}

	/**
	 * Dry run of copy's rules. Copying a directory into itself or below it is refused, since the
	 * copy would keep descending into what it writes.
	 */
	private static boolean canCopy(File src, File dest) {
		if (dest!=null && src!=null && src.exists()) {
			if (contains(src, dest)) 
				return false;
			if (dest.exists()) {
				if (!src.canRead())
					return false;
				if (!dest.canWrite()) {
					return false;
				}
				if (dest.isFile()) {
					if (src.isFile()) {
						return true;
					} else {
						return false;
					}
				} else {
					if (src.isFile()) {
						return canCopy(src, new File(dest, src.getName()));
					} else {
						for (File f:src.listFiles()) {
							if (!canCopy(f, new File(dest, src.getName())))
								return false;
						}
					}
				}
			} else {
				// A missing parent counts as writable because copy creates it with mkdirs. A bare
				// name has the working directory as its parent.
				if (!dest.getAbsoluteFile().getParentFile().exists()) {
					return true;
				} else if (dest.getAbsoluteFile().getParentFile().canWrite()) {
					return true;
				} else 
					return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * An existing directory dest receives src under its own name; a missing dest becomes the copy
	 * itself. With /b existing, copy(/a/x, /b) gives /b/x; with /b absent it gives /b holding x's
	 * contents.
	 */
	public static boolean copy(File src, File dest) {
		if (!canCopy(src, dest)) return false;

		try {
			
			if (!dest.exists()) {
				// createNewFile and mkdir do not create parents, so they are made first.
				dest.getAbsoluteFile().getParentFile().mkdirs();
	
				if (src.isFile()) {
					if (!dest.createNewFile()){
						return false;
					} else {
						return cat(src, dest);
					}
				} else {
					if (!dest.mkdir())
						return false;

					for (File f:src.listFiles()) {
						File nf = new File(dest, f.getName());
						if (!copy(f,nf))
							return false;
					}
					return true;
				}
			} else { // dest exists
				if (dest.isFile()) {
					if (src.isFile()) {
						return cat(src, dest);
					} else {
						return false;
					}
				} else if (dest.isDirectory()) {
					if (src.isFile()) {
						File f = new File(dest, src.getName());
						// An existing file of that name is overwritten.
						if (f.isFile()) return cat(src, f);
						if (!f.createNewFile()){
							return false;
						} else {
							return cat(src, f);
						}
					} else {
						File nf = new File(dest, src.getName());
						// An existing directory of that name is merged into.
						if (nf.isFile() || (!nf.exists()&&!nf.mkdir())){
							return false;
						} else {
							for (File f:src.listFiles()){
								if(!copy(f, nf))
									return false;
							}
							return true;
						}
					}
				} else {
					return false;
				}
			}
		} catch (IOException ioe) {
			log.error(ioe.getMessage());
			return false;
		}
	}
	
	/**
	 * Children go before the directory because File.delete fails on a non-empty directory; stops
	 * at the first failure.
	 */
	public static boolean remove(File f) {
		boolean result=true;

		try {
			if (f.isDirectory()) {
				for(File c : f.listFiles()) {
					if (!remove(c)) {
						result = false;
						break;
					}
				}
			}
			if (!f.delete()) result = false;
		} catch (Exception e) {
			log.error("remove("+f+"): "+e);
			result = false;
		}
		log.debug("remove("+f+")="+result);
		
		return result;
	}

	public static long size(File node) {
		long size = 0;

		for(File f : find(node))
			size += f.length();
		
		return size;
	}

	public static ArrayList<String> paths(File node) {
		ArrayList<String> result = null;

		if (node == null) return null;

		ArrayList<File> files = find(node);
		if (files!=null) {
			result = new ArrayList<String>();

			// find lists node first, so base is node's parent and each path starts with the
			// separator and node's name, e.g. /data/pkg gives "/pkg" and "/pkg/a.txt".
			String base = files.get(0).getParentFile().getPath();

			for(File f : files)
				result.add(f.getPath().substring(base.length()));
		}

		return result;
	}

	/**
	 * Latest modification time across node and everything below it.
	 */
	public static long datetime(File node) {
		long time = 0;

		for (File f : find(node))
			if (f.lastModified()>time)
				time=f.lastModified();

		return time;
	}
	
	/**
	 * Drops f if its name ends with any of the strings in ignoreTypes
	 * 
	 * @param f node to check
	 * @param ignoreTypes list of strings which is a suffix to node name that should be ignored
	 * @return null if f has a name that ends with any string contained in ignoreTypes, otherwise f
	 */
	private static File filter(File f, ArrayList<String> ignoreTypes) {

        File result = f;

        if (f != null && ignoreTypes != null) {
            for (String ignoreType : ignoreTypes) {
                // The name is trimmed and the suffix match is case-sensitive.
                if (f.getName().trim().endsWith(ignoreType)) {
                    result = null;
                    break;
                }
            }
        }

        return result;
    }

	
	/**
	 * Hierarchical type list of files (option 0, 1, 2)
	 * 
	 * @param node Top node
	 * @param ignoreTypes Ignore list of string if Top node or Parent node has name that ends with the list item
	 * @param hierarchyType define hierarchical type: 0 lists the node's children,
	 *        1 lists the directories holding files, 2 lists all files below the node
	 * @return null if hierarchical type is none of 0, 1 or 2, or the node is ignored or missing for type 0 or 2
	 */
	public static ArrayList<File> createPackageList(File node, ArrayList<String> ignoreTypes, int hierarchyType)
    {
		ArrayList<File> packageList = null;
		
		 if (hierarchyType == FileHierarchyEnums.TOP_LEVEL)
	        {
	            // Include all files in the children of the node (each child a separate package)
	            log.trace("hierarchyType == 0");
	            // Canonized before filtering, so links and "." or ".." resolve to the real name
	            // that the suffix is tested on.
	            File fcnode = filter(canonize(node), ignoreTypes);
	            
	            if (fcnode != null && fcnode.exists()) {
					packageList = new ArrayList<File>();
					
					if (fcnode.isFile()) {
						packageList.add(fcnode);
					} else if (fcnode.isDirectory() && fcnode.canRead()) {
						for(File f : fcnode.listFiles()) {
							File cf = filter(canonize(f), ignoreTypes);
							if (cf != null) {
								packageList.add(cf);
							} 
						}
					}
				} 
	        }
	        else if (hierarchyType == FileHierarchyEnums.DIRECTORY_LEVEL)
	        {
	            log.trace("hierarchyType == 1");
	            
	            // Starts as an empty list, so an ignored or missing node gives an empty list for
	            // type 1 rather than null.
	            packageList = new ArrayList<File>();
	            File fcnode = filter(canonize(node), ignoreTypes);
	            
	            if (fcnode != null && fcnode.exists()) {
					packageList = findDirectories(fcnode, ignoreTypes, true, true);
				} else {
					log.debug("File " + node.getName() + " is ignored");
				}
	        }
	        else if (hierarchyType == FileHierarchyEnums.FILE_LEVEL)
	        {
	            log.trace("hierarchyType == 2");	            
	            packageList = findfiles(node, ignoreTypes);
	        }
	        
		return packageList;
    }
		
		
	/**
	 * Collects packages under node: files of the root node each as a package,
	 * and every subdirectory that directly holds files as one package
	 * 
	 * @param node directory to search
	 * @param ignoreTypes list of strings which is a suffix to node name that should be ignored
	 * @param recurse true to descend into subdirectories
	 * @param is_node_root flag which is true iff node is the top node
	 * @return list of packages, empty if node is not a readable directory
	 */
	public static ArrayList<File> findDirectories(File node, ArrayList<String> ignoreTypes, boolean recurse, boolean is_node_root)
    {
        ArrayList<File> packageList = new ArrayList<File>();
        
        File pkg = null;

        // Order of the result: root files in reverse listing order, each inserted at index 0, then
        // subdirectory packages, each subdirectory ahead of its descendants. A directory holding
        // only subdirectories is not itself a package.
        if (node.isDirectory() && node.canRead())
        {
            for (File f : node.listFiles())
            {
            	File cf = filter(canonize(f), ignoreTypes);
            	
            	if (cf != null)
                {
                    if (cf.isFile())
                    {
                        // For the root: Files should be included as separate packages
                        // at the beginning of the list
                        if (is_node_root)
                        {
                            packageList.add(0, cf);
                            
                            log.debug("Adding " + cf.getName() + " to package list");
                        }
                        else
                        {
                          // For the subdirs: all files go into one package, the directory itself
                          if (pkg == null)
                          {
                            // A subdirectory with several files counts as one package.
                            pkg = node;
                          }
                        }
                    }
                    else
                    {
                      if (recurse)
                      {
                        if (cf.isDirectory())
                        {
                            packageList.addAll(findDirectories(cf, ignoreTypes, true, false));
                        }
                      }
                    }                    
                }
                else {
                    log.debug("File " + f.getName() + " is ignored");
                }
            }
            
            if (pkg != null)
            {
                // Add package in the beginning of the list
                packageList.add(0, pkg);
                
                log.debug("Adding " + pkg.getName() + " to package list");
            }
        }
        else
        {
            // Top node should only be a directory
            log.error("Node location is a file not a directory....");
        }

        return packageList;
    }

	
	/**
	 * Find list of files under node directory
	 * 
	 * @param node directory of files or nested directories
	 * @return list of files under node, null if node does not exist or is ignored
	 */
	public static ArrayList<File> findfiles(File node) {
		return findfiles(node, null);
	}
	/**
	 * Only files are returned. An ignored directory hides its whole subtree.
	 */
	public static ArrayList<File> findfiles(File node, ArrayList<String> ignoreTypes) {
		ArrayList<File> result = null;
		File fcnode = filter(canonize(node), ignoreTypes);


		if (fcnode!= null && fcnode.exists()) {
			result = new ArrayList<File>();
			if (fcnode.isFile()) {
				result.add(fcnode);
			}  else if (fcnode.isDirectory() && fcnode.canRead()) {
                 for(File f : fcnode.listFiles()) {
                	 File fc = filter(canonize(f), ignoreTypes);
                	 if (fc != null) {
	                	 ArrayList<File> subFind = findfiles(fc, ignoreTypes);
	                	 if(subFind != null) {
	                		 result.addAll(subFind);
	                	 }
                     }
                 }
             }
		} 
		return result;
	}
	
	/**
	 * List the direct children of a node directory
	 * 
	 * @param node directory
	 * @return list of children, or node itself if it is a file; null if node does not exist or is ignored
	 */
	public static ArrayList<File> list(File node) {
		return list(node, null);
	}
	public static ArrayList<File> list(File node, ArrayList<String> ignoreTypes) {
		ArrayList<File> result = null;
		File fcnode = filter(canonize(node), ignoreTypes);

		if (fcnode != null && fcnode.exists()) {
			result = new ArrayList<File>();
			if (fcnode.isFile()) {
				result.add(fcnode);
			}  else if (fcnode.isDirectory() && fcnode.canRead()) {
                 for(File f : fcnode.listFiles()) {
                	 File cf = filter(canonize(f), ignoreTypes);
                     if (cf != null) {
                         result.add(cf);
                     }
                 }
             }
		} 
		return result;		
	}
	
	
	/**
	 * Resolves the canonical form of a file path
	 * 
	 * @param f file to resolve
	 * @return canonical file of f, or f itself if it cannot be resolved
	 */
	public static File canonize(File f) {
		// A null f makes getCanonicalFile throw, which is caught, so null comes back.
		File result = f; // kept if resolving fails
		
		try {
			result = f.getCanonicalFile();
		} catch (Exception e) {
			log.debug(e.getMessage());
		}
		
		return result;
	}
	
	
	/**
	 * Records the state of each existing file to check cache status
	 *  
	 * @param files node of directories or/and files
	 * @return null if files is null, otherwise the states of the existing files
	 */
	public static Hashtable<File, FileState> filestate(ArrayList<File> files) {
		// These states are later compared with FileState.equals(File) to see whether a cached file
		// changed.
		Hashtable<File, FileState> result = null;
		
		if (files != null) {
			result = new Hashtable<File, FileState>();
			for (File f:files) {
				if (f.exists())
					result.put(f, new FileState(f));
			}
		}
		return result;
	}

	public static String read(File f) throws IOException {
		String result = "";
		
		if(f != null && f.exists()) {			
			// The bytes are gathered whole and decoded once, so no character is cut at a chunk
			// edge.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			FileInputStream fis = new FileInputStream(f);
			byte[] b = new byte[4096];
			int l;
			while(fis.available() >= b.length) {
				l = fis.read(b);
				bytes.write(b, 0, l);
			}
			l = fis.available();
			l = fis.read(b, 0, l);
			fis.close();
			bytes.write(b, 0, l);
			result = bytes.toString();
		}
		
		return result;
	}
	
	public static void write(File f, String s) throws IOException {
		if (f != null && s != null) {
			FileWriter fw = new FileWriter(f);
			fw.write(s);
			fw.close();			
		}
	}
	
	/**
	 * The object is fully serialised to "<f>.tmp" before f is touched, so a failed write leaves an
	 * existing f as it was. Synchronized on the class, so persist and load never overlap within
	 * this JVM.
	 */
	public synchronized static <O> void persist(O o, File f) throws IOException {
		File tfile = new File(f.getPath()+".tmp");
		
		try (FileOutputStream fos = new FileOutputStream(tfile); ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(o);
		}

		if (f.exists())
		 	f.delete();
		tfile.renameTo(f);
	}
	
	public synchronized static <O> O load(File f, O o) throws IOException, ClassNotFoundException {
		O result = null;

		// Missing, unreadable or empty files give null; o serves only to fix the return type, and
		// a mismatched type surfaces at the caller's assignment.
		if (f.exists() && f.canRead() && f.length()>0) {
			try (FileInputStream fis = new FileInputStream(f); ObjectInputStream ois = new ObjectInputStream(fis)) {
				result = (O) ois.readObject();
			}
		}
		
		return result;
	}
	
	public static Properties properties(File f) throws FileNotFoundException, IOException {
		Properties result = new Properties();
		
		try (FileInputStream fis = new FileInputStream(f)) {
			result.load(fis);
		}
		
		return result;
	}
	
	/** 
	 * Checks whether a file or directory is mounted by checking the permissions of its
	 * parent directory.
	 */ 
	public static boolean isMounted(File f) throws IOException {
		boolean result = true;
		
		if (f==null)
			result = false;
		else if (!f.getParentFile().canRead()) {
			result = false;
		}

		return result;
	}

	public static void main(String args[]) {
		if (args.length<1) {
			System.out.println("Usage: com.dormebex.assetmanager.FileTools copy path1 path2");
			System.out.println("Usage: com.dormebex.assetmanager.FileTools find path1...");
			System.out.println("Usage: com.dormebex.assetmanager.FileTools contains path1 path2");
			System.exit(1);
		}

		ArrayList<String> list = new ArrayList<String>(Arrays.asList(args));

		// Arguments are consumed left to right, so commands chain, e.g. "find a copy b c".
		while (list.size()>0) {
			String arg=list.get(0);
			list.remove(0);

			if ("find".equals(arg)) {
				String fmFile = list.get(0);
				list.remove(0);

				ArrayList<File> files = find(new File(fmFile));
				if (files != null)
					for (File f : FileTools.find(new File(fmFile)))
						System.out.println("find(fmFile): " +  f);

		    }
			
			if ("contains".equals(arg)) {
				String fmFile = list.get(0);
				list.remove(0);
				String toFile = list.get(0);
				list.remove(0);

				boolean result = contains(new File(fmFile), new File(toFile));
				System.out.println("contains("+fmFile+", "+toFile+")="+result);
			}

			if ("copy".equals(arg)) {
				String fmFile = list.get(0);
				list.remove(0);
				String toFile = list.get(0);
				list.remove(0);

				boolean result = copy(new File(fmFile), new File(toFile));
				System.out.println("copy("+fmFile+", "+toFile+")="+result);
			}
		}
	}
}
