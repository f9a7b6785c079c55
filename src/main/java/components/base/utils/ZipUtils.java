/*
 * Packs files into zip archives and extracts zip archives back to disk. Each zipping method opens
 * a buffered file stream, gathers absolute file paths through one of the recursive getFilesFromDir
 * overloads, copies each file into its own entry in 1 KB chunks, and closes the streams in a
 * finally block. The Key overloads place the stream returned by AESFile between the zip stream and
 * the file, so the whole archive byte stream passes through it. Extraction reads entries in order
 * and rejects any name that resolves outside the output directory through checkEntryPath before
 * writing, then copies each entry in 4 KB chunks.
 */
package components.base.utils;

import components.base.cipher.AESFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Holds only static helpers and no fields, so calls share no state apart from the files they
 * touch.
 */
public class ZipUtils {


	/**
	 * Each entry is named with the path string exactly as given, so a listed absolute path becomes
	 * the entry name unchanged. The same path listed twice makes putNextEntry throw ZipException
	 * for a duplicate entry. An empty list still produces a valid, empty archive.
	 */
	public static void zipFileList(String destination, List<String> folderList) throws Exception {

		final int   BUFFER_SIZE = 16384;			
		// The destination is created or truncated here, before any source file has been opened.
		OutputStream outBuf = new BufferedOutputStream(new FileOutputStream(destination), BUFFER_SIZE);		
		ZipOutputStream zipOut = new ZipOutputStream(outBuf);		
		try{
			for(String child : folderList){
				System.out.println("Zipping " + child);
				File data = new File(child); 				
				ZipEntry entry = new ZipEntry(data.getPath());			
				entry.setTime(data.lastModified());				
				zipOut.putNextEntry(entry);			    
				FileInputStream inFIS = new FileInputStream(child);
				byte[] buffer = new byte[1024];
				int size;
				while (  (size = inFIS.read(buffer)) > 0 ){
					zipOut.write(buffer, 0, size);
				}			    
				zipOut.closeEntry();			  
				inFIS.close();						
			}			
		}		
		finally{			
			// Closing zipOut writes the archive's central directory and closes outBuf beneath it,
			// so this must run even when a copy fails.
			zipOut.close();		
			outBuf.close();		
		}				
	}

	/**
	 * Archives every regular file under srcDir at any depth. Empty directories leave no entry
	 * because only files are collected. Entry order follows File.listFiles, which guarantees no
	 * order.
	 */
	public static void zipDir(String zipDirName, String srcDir) throws Exception {

		// First step is to get a destination stream for the zip content
		final int   BUFFER_SIZE = 16384;		
		OutputStream outBuf = new BufferedOutputStream(new FileOutputStream(zipDirName), BUFFER_SIZE);				
		ZipOutputStream zipOut = new ZipOutputStream(outBuf);
		// Declared outside the loop so that the finally block can close a source file left open
		// when a copy throws.
		FileInputStream input = null;

		try{
			List<String> zipEntryList = new ArrayList<>();
			// Collect the files to archive
			getFilesFromDir(new File(srcDir), zipEntryList);

			for(String child : zipEntryList){		
				// Entry names come from PathUtils.getRelativePath against srcDir, so the archive
				// does not carry the absolute location of the source tree.
				ZipEntry entry = new ZipEntry(PathUtils.getRelativePath(srcDir, child));
				entry.setTime(new File(child).lastModified());		    
				zipOut.putNextEntry(entry);		    
				input = new FileInputStream(child);		  
				byte[] buffer = new byte[1024];
				int size;
				while (  (size = input.read(buffer)) > 0 ){
					zipOut.write(buffer, 0, size);
				}		    
				zipOut.closeEntry();		  
				input.close();
				// Clearing the reference tells the finally block that no source stream is pending.
				input = null;
			}			
		}		
		finally{			
			if (input != null)
				input.close();
			// The outermost stream is flushed first so that its pending bytes reach the file
			// buffer before anything is closed.
			zipOut.flush();
			outBuf.flush();			
			zipOut.close();
			outBuf.close();			
			zipOut = null;
			outBuf = null;			
		}		
	}

	/**
	 * The ignore list is checked only against the direct children of srcDir, because the helper
	 * recurses through the two-argument overload. For example, {"tmp"} skips srcDir/tmp but keeps
	 * srcDir/a/tmp. Matching is exact and case-sensitive, and it also applies to files with that
	 * name.
	 */
	public static void zipDir(String zipDirName, String srcDir, String[] ignoreDir) throws Exception {

		// First step is to get a destination stream for the zip content
		final int   BUFFER_SIZE = 16384;		
		OutputStream outBuf = new BufferedOutputStream(new FileOutputStream(zipDirName), BUFFER_SIZE);				
		ZipOutputStream zipOut = new ZipOutputStream(outBuf);
		FileInputStream input = null;

		try{
			List<String> zipEntryList = new ArrayList<>();
			// Collect the files to archive
			getFilesFromDir(new File(srcDir), zipEntryList, ignoreDir);

			for(String child : zipEntryList){		
				ZipEntry entry = new ZipEntry(PathUtils.getRelativePath(srcDir, child));
				entry.setTime(new File(child).lastModified());		    
				zipOut.putNextEntry(entry);		    
				input = new FileInputStream(child);		  
				byte[] buffer = new byte[1024];
				int size;
				while (  (size = input.read(buffer)) > 0 ){
					zipOut.write(buffer, 0, size);
				}		    
				zipOut.closeEntry();		  
				input.close();
				input = null;
			}			
		}		
		finally{			
			if (input != null)
				input.close();
			zipOut.flush();
			outBuf.flush();			
			zipOut.close();
			outBuf.close();			
			zipOut = null;
			outBuf = null;			
		}		
	}

	/**
	 * Walks only srcDir/subDir but names entries relative to srcDir, so every entry keeps subDir
	 * as its leading path. The ignore names are compared against the children of srcDir/subDir.
	 */
	public static void zipDir(String zipDirName, String srcDir, String subDir, String[] ignoreDir) throws Exception {

		// First step is to get a destination stream for the zip content
		final int   BUFFER_SIZE = 16384;		
		OutputStream outBuf = new BufferedOutputStream(new FileOutputStream(zipDirName), BUFFER_SIZE);				
		ZipOutputStream zipOut = new ZipOutputStream(outBuf);
		FileInputStream input = null;

		try{
			List<String> zipEntryList = new ArrayList<>();
			// Collect the files to archive
			getFilesFromDir(new File(Paths.get(srcDir, subDir).toString()), zipEntryList, ignoreDir);

			for(String child : zipEntryList){		
				ZipEntry entry = new ZipEntry(PathUtils.getRelativePath(srcDir, child));
				entry.setTime(new File(child).lastModified());		    
				zipOut.putNextEntry(entry);		    
				input = new FileInputStream(child);		  
				byte[] buffer = new byte[1024];
				int size;
				while (  (size = input.read(buffer)) > 0 ){
					zipOut.write(buffer, 0, size);
				}		    
				zipOut.closeEntry();		  
				input.close();
				input = null;
			}			
		}		
		finally{			
			if (input != null)
				input.close();
			zipOut.flush();
			outBuf.flush();			
			zipOut.close();
			outBuf.close();			
			zipOut = null;
			outBuf = null;			
		}		
	}

	/**
	 * Same as the subDir overload above, except that nothing is excluded.
	 */
	public static void zipDir(String zipDirName, String srcDir, String subDir) throws Exception {

		// First step is to get a destination stream for the zip content
		final int   BUFFER_SIZE = 16384;		
		OutputStream outBuf = new BufferedOutputStream(new FileOutputStream(zipDirName), BUFFER_SIZE);				
		ZipOutputStream zipOut = new ZipOutputStream(outBuf);
		FileInputStream input = null;

		try{
			List<String> zipEntryList = new ArrayList<>();
			// Collect the files to archive
			getFilesFromDir(new File(Paths.get(srcDir, subDir).toString()), zipEntryList);

			for(String child : zipEntryList){		
				ZipEntry entry = new ZipEntry(PathUtils.getRelativePath(srcDir, child));
				entry.setTime(new File(child).lastModified());		    
				zipOut.putNextEntry(entry);		    
				input = new FileInputStream(child);		  
				byte[] buffer = new byte[1024];
				int size;
				while (  (size = input.read(buffer)) > 0 ){
					zipOut.write(buffer, 0, size);
				}		    
				zipOut.closeEntry();		  
				input.close();
				input = null;
			}			
		}		
		finally{			
			if (input != null)
				input.close();
			zipOut.flush();
			outBuf.flush();			
			zipOut.close();
			outBuf.close();			
			zipOut = null;
			outBuf = null;			
		}		
	}

	/**
	 * When addDirSlash is true, the archive also gets an entry for each directory, including empty
	 * ones. When it is false, only files are collected and the directory branch below is never
	 * taken.
	 */
	public static void zipDir(String zipDirName, String srcDir, boolean addDirSlash) throws Exception {

		// First step is to get a destination stream for the zip content
		final int   BUFFER_SIZE = 16384;		
		OutputStream outBuf = new BufferedOutputStream(new FileOutputStream(zipDirName), BUFFER_SIZE);				
		ZipOutputStream zipOut = new ZipOutputStream(outBuf);
		FileInputStream input = null;

		try{
			List<String> zipEntryList = new ArrayList<>();
			// Collect the files (and directories, if requested) to archive
			getFilesFromDir(new File(srcDir), zipEntryList, addDirSlash);

			for(String child : zipEntryList){		
				File objFile = new File(child);
				// The collected path ends in "/", but java.io.File drops trailing separators, so
				// isDirectory still sees the directory.
				if(objFile.isDirectory()){
					// A trailing "/" is what makes ZipEntry.isDirectory report the entry as a
					// directory when the archive is read back.
					ZipEntry entry = new ZipEntry(PathUtils.getRelativePath(srcDir, child) + "/");
					entry.setTime(objFile.lastModified());	
					zipOut.putNextEntry(entry);
					// The directory entry carries no data and is not closed explicitly. The next
					// putNextEntry or close finishes it.
					input = null;
				} else {
					ZipEntry entry = new ZipEntry(PathUtils.getRelativePath(srcDir, child));
					entry.setTime(objFile.lastModified());	
					zipOut.putNextEntry(entry);		    
					input = new FileInputStream(child);		  
					byte[] buffer = new byte[1024];
					int size;
					while (  (size = input.read(buffer)) > 0 ){
						zipOut.write(buffer, 0, size);
					}		    
					zipOut.closeEntry();		  
					input.close();
					input = null;
				}
			}			
		}		
		finally{			
			if (input != null)
				input.close();
			zipOut.flush();
			outBuf.flush();			
			zipOut.close();
			outBuf.close();			
			zipOut = null;
			outBuf = null;			
		}		
	}


	/**
	 * Same walk as the two-argument zipDir, but the finished zip bytes are written through the
	 * stream AESFile.encryptOutputStream returns.
	 */
	public static void zipDir(String zipDirName, String srcDir, Key aesKey) throws Exception {

		// First step is to get a destination stream for the zip content
		final int   BUFFER_SIZE = 16384;		
		OutputStream outBuf = new BufferedOutputStream(new FileOutputStream(zipDirName), BUFFER_SIZE);	
		// now wrap the destination stream into a encryption stream		
		OutputStream enc = AESFile.encryptOutputStream(outBuf, aesKey);
		// Because the zip stream sits on top of enc, every byte of entries, headers and central
		// directory goes through it.
		ZipOutputStream zipOut = new ZipOutputStream(enc);
		FileInputStream input = null;

		try{
			List<String> zipEntryList = new ArrayList<>();
			// Collect the files to archive
			getFilesFromDir(new File(srcDir), zipEntryList);

			for(String child : zipEntryList){		
				ZipEntry entry = new ZipEntry(PathUtils.getRelativePath(srcDir, child));
				entry.setTime(new File(child).lastModified());		    
				zipOut.putNextEntry(entry);		    
				input = new FileInputStream(child);		  
				byte[] buffer = new byte[1024];
				int size;
				while (  (size = input.read(buffer)) > 0 ){
					zipOut.write(buffer, 0, size);
				}		    
				zipOut.closeEntry();		  
				input.close();
				input = null;
			}			
		}		
		finally{			
			if (input != null)
				input.close();
			// Flushing and closing run outermost to innermost, so the central directory that
			// zipOut writes on close reaches enc before enc is closed.
			zipOut.flush();
			enc.flush();			
			outBuf.flush();			
			zipOut.close();
			enc.close();			
			outBuf.close();			
			zipOut = null;
			enc = null;			
			outBuf = null;			
		}		
	}

	/**
	 * Like the two-argument zipDir, except that files whose extension PathUtils reports as "lck",
	 * in any letter case, are left out.
	 */
	public static void zipLogDir(String zipDirName, String srcDir) throws Exception {

		// First step is to get a destination stream for the zip content
		final int   BUFFER_SIZE = 16384;		
		OutputStream outBuf = new BufferedOutputStream(new FileOutputStream(zipDirName), BUFFER_SIZE);		
		ZipOutputStream zipOut = new ZipOutputStream(outBuf);
		FileInputStream input = null;

		try{
			List<String> zipEntryList = new ArrayList<>();
			// Collect the files to archive
			getFilesFromDir(new File(srcDir), zipEntryList);

			for(String child : zipEntryList){		
				String strExtension = PathUtils.getFileExtension(child);
				// Skip a locked file. It might be in use.
				if(strExtension.equalsIgnoreCase("lck"))
					continue;

				ZipEntry entry = new ZipEntry(PathUtils.getRelativePath(srcDir, child));
				entry.setTime(new File(child).lastModified());		    
				zipOut.putNextEntry(entry);		    
				input = new FileInputStream(child);		  
				byte[] buffer = new byte[1024];
				int size;
				while (  (size = input.read(buffer)) > 0 ){
					zipOut.write(buffer, 0, size);
				}		    
				zipOut.closeEntry();		  
				input.close();
				input = null;
			}			
		}		
		finally{			
			if (input != null)
				input.close();
			zipOut.flush();
			outBuf.flush();			
			zipOut.close();
			outBuf.close();			
			zipOut = null;
			outBuf = null;			
		}
	}

	/**
	 * Opens an unbuffered gzip stream on a new or truncated file. The caller owns it, and only
	 * closing it writes the gzip trailer.
	 */
	public static OutputStream getGZipStream(String zipFile) throws Exception {
		return new GZIPOutputStream((new FileOutputStream(zipFile)));
	}

	/**
	 * Extracts every entry from the named archive file under outDir, overwriting files that
	 * already exist. When setTime is true, each file's modification time is copied from its entry.
	 */
	public static void unzipArchive(String zipFileName, String outDir, boolean setTime) throws Exception {

		ZipEntry entryIn = null;
		FileInputStream inFile = new FileInputStream(zipFileName);
		BufferedInputStream bufIn = new BufferedInputStream(inFile);
		BufferedOutputStream bufOut = null;
		FileOutputStream outFile = null;

		ZipInputStream zipIn = new ZipInputStream(bufIn);

		// getNextEntry positions the stream at the start of the next entry's data and returns null
		// after the last one.
		while ((entryIn = zipIn.getNextEntry()) != null) {

			byte[] tempData = new byte[4096];
			String strEntryFileName = entryIn.getName();
			// Normalize backslash separators to forward slashes
			if (!StringUtils.isNullOrEmpty(strEntryFileName))
				strEntryFileName = strEntryFileName.replace("\\", "/");
			// An unsafe name throws IOException and ends the extraction. Files already written for
			// earlier entries stay on disk.
			checkEntryPath(outDir, strEntryFileName);

			// Runs for file and directory entries alike, before the branch, so a file entry's
			// target location is prepared before its FileOutputStream opens.
			PathUtils.createDirectory(PathUtils.getPath(outDir + "/" + strEntryFileName));

			if (entryIn.isDirectory()) {
				PathUtils.createDirectory(PathUtils.getPath(outDir + "/" + strEntryFileName));
				continue;
			}

			outFile = new FileOutputStream(outDir + "/" + strEntryFileName);
			bufOut = new BufferedOutputStream(outFile, 4096);

			int bytesRead = 0;
			// read returns -1 at the end of the current entry, not of the whole archive, so the
			// loop copies exactly one entry.
			while ((bytesRead = zipIn.read(tempData, 0, 4096)) != -1)
				bufOut.write(tempData,0,bytesRead);

			bufOut.flush();
			bufOut.close();
			outFile.flush();
			outFile.close();
			// The time is set only after both streams are closed, so the final writes do not
			// change it afterwards.
			if(setTime){
				File objTempFile = new File(outDir + "/" + strEntryFileName);
				objTempFile.setLastModified(entryIn.getTime());
				objTempFile = null;
			}
		}
		// Close everything.
		zipIn.close();
		inFile.close();
		inFile = null;
		bufIn.close();
		outFile = null;
	}

	/**
	 * Extracts from a caller-supplied stream and always restores modification times. Closing bufIn
	 * also closes the caller's stream. Returns the total uncompressed bytes written: entries of
	 * 100 and 250 bytes give 350, and directory entries add nothing.
	 */
	public static long unzipArchive(InputStream is, String outDir) throws Exception {

		ZipEntry entryIn = null;
		BufferedInputStream bufIn = new BufferedInputStream(is);
		BufferedOutputStream bufOut = null;
		FileOutputStream outFile = null;

		ZipInputStream zipIn = new ZipInputStream(bufIn);
		long lBytes = 0;

		while ((entryIn = zipIn.getNextEntry()) != null) {

			byte[] tempData = new byte[4096];
			String strEntryFileName = entryIn.getName();
			// Normalize backslash separators to forward slashes
			if (!StringUtils.isNullOrEmpty(strEntryFileName))
				strEntryFileName = strEntryFileName.replace("\\", "/");
			checkEntryPath(outDir, strEntryFileName);

			PathUtils.createDirectory(PathUtils.getPath(outDir + "/" + strEntryFileName));

			if (entryIn.isDirectory()) {
				PathUtils.createDirectory(PathUtils.getPath(outDir + "/" + strEntryFileName));
				continue;
			}

			outFile = new FileOutputStream(outDir + "/" + strEntryFileName);
			bufOut = new BufferedOutputStream(outFile, 4096);

			int bytesRead = 0;
			while ((bytesRead = zipIn.read(tempData, 0, 4096)) != -1){
				bufOut.write(tempData,0,bytesRead);
				// Counts bytes as they are written, so the total reflects extracted content rather
				// than the compressed size in the archive.
				lBytes += bytesRead;
			}

			bufOut.flush();
			bufOut.close();
			outFile.flush();
			outFile.close();
			File objTempFile = new File(outDir + "/" + strEntryFileName);
			objTempFile.setLastModified(entryIn.getTime());
			objTempFile = null;
		}
		// Close everything.
		zipIn.close();
		bufIn.close();
		bufOut = null;
		outFile = null;
		return lBytes;
	}


	/**
	 * Same as the stream overload above, but the input is first passed through
	 * AESFile.decryptInputStream, so it must hold a whole archive written through the matching
	 * encryption.
	 */
	public static long unzipArchive(InputStream is, String outDir, Key aesKey) throws Exception {

		ZipEntry entryIn = null;		
		BufferedInputStream inFile = new BufferedInputStream(is);
		InputStream decIn = AESFile.decryptInputStream(inFile, aesKey);

		BufferedOutputStream bufOut = null;
		FileOutputStream outFile = null;

		// The zip reader sees only the output of the decrypting stream, never the raw input.
		ZipInputStream zipIn = new ZipInputStream(decIn);
		long lBytes = 0;

		while ((entryIn = zipIn.getNextEntry()) != null) {

			byte[] tempData = new byte[4096];
			String strEntryFileName = entryIn.getName();
			// Normalize backslash separators to forward slashes
			if (!StringUtils.isNullOrEmpty(strEntryFileName))
				strEntryFileName = strEntryFileName.replace("\\", "/");
			checkEntryPath(outDir, strEntryFileName);

			PathUtils.createDirectory(PathUtils.getPath(outDir + "/" + strEntryFileName));

			if (entryIn.isDirectory()) {
				PathUtils.createDirectory(PathUtils.getPath(outDir + "/" + strEntryFileName));
				continue;
			}

			outFile = new FileOutputStream(outDir + "/" + strEntryFileName);
			bufOut = new BufferedOutputStream(outFile, 4096);

			int bytesRead = 0;
			while ((bytesRead = zipIn.read(tempData, 0, 4096)) != -1){
				bufOut.write(tempData,0,bytesRead);
				lBytes += bytesRead;
			}

			bufOut.flush();
			bufOut.close();
			outFile.flush();
			outFile.close();
			File objTempFile = new File(outDir + "/" + strEntryFileName);
			objTempFile.setLastModified(entryIn.getTime());
			objTempFile = null;
		}
		// Close everything.
		zipIn.close();
		decIn.close();
		inFile.close();
		bufOut = null;
		outFile = null;

		return lBytes;		
	}


	/**
	 * Canonical paths resolve "." and ".." segments and symbolic links. With outDir /out, the
	 * entry "../etc/x" resolves to /etc/x, which lacks the prefix "/out/", so it throws.
	 */
	private static void checkEntryPath(String outDir, String entryName) throws IOException {
		String base = new File(outDir + "/").getCanonicalPath();
		String target = new File(outDir + "/" + entryName).getCanonicalPath();
		// The prefix ends in a separator so that a sibling such as /outside does not pass as being
		// inside /out. base keeps its separator only when it is a root such as "/".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		// target may equal base, for an entry such as "." or an empty name, and is then accepted.
		if (!target.equals(base) && !target.startsWith(prefix))
			throw new IOException("Zip entry is outside of the target directory: " + entryName);
	}

	/**
	 * Appends absolute paths of regular files under dir, depth first, into the caller's list and
	 * returns that same list. dir must be a listable directory, because listFiles returns null
	 * otherwise and the loop would throw NullPointerException.
	 */
	private static List<String> getFilesFromDir(File dir, List<String> fileList) throws IOException {

		File[] files = dir.listFiles();

		for (File file : files){
			// Anything that is not a regular file is treated as a directory and recursed into.
			if (file.isFile())
				fileList.add(file.getAbsolutePath());
			else {
				getFilesFromDir(file, fileList);
			}
		}
		return fileList;
	}

	/**
	 * ignoreDir must not be null. A child whose name equals any element is skipped entirely,
	 * whether it is a file or a directory.
	 */
	private static List<String> getFilesFromDir(File dir, List<String> fileList, String[] ignoreDir) throws IOException {

		File[] files = dir.listFiles();
		boolean bIgnoreDir;

		for (File file : files){
			bIgnoreDir = false;

			for(String strDir : ignoreDir){
				if(strDir.equals(file.getName())){
					bIgnoreDir = true;
					break;
				}
			}
			if(!bIgnoreDir){
				if (file.isFile())
					fileList.add(file.getAbsolutePath());
				else {
					// Recursion uses the two-argument overload, so ignore names are not checked
					// below this level.
					getFilesFromDir(file, fileList);
				}	
			}	
		}
		return fileList;
	}
	/**
	 * Adds each directory, with a "/" appended, ahead of its contents when addDirSlash is true.
	 * Its entry therefore comes before the entries of its files in the archive.
	 */
	private static List<String> getFilesFromDir(File dir, List<String> fileList, boolean addDirSlash) throws IOException {

		File[] files = dir.listFiles();

		for (File file : files){
			if (file.isFile())
				fileList.add(file.getAbsolutePath());
			else {
				if(addDirSlash)
					fileList.add(file.getAbsolutePath()+"/");
				// The flag is passed down so that nested directories get entries too.
				getFilesFromDir(file, fileList, addDirSlash);
			}
		}
		return fileList;
	}

}
