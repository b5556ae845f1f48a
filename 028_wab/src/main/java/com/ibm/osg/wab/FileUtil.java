package com.ibm.osg.wab;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtil {
	
	/**
	 * unzip a zip file
	 * @param zipFile - the zip file to be unzipped
	 * @param destDir - root directory to extract zip file contents
	 */
	public static void unzip(File zipFile, File destDir) throws IOException {
	
		BufferedInputStream bifs = new BufferedInputStream(new FileInputStream(zipFile));
		ZipInputStream zifs = new ZipInputStream(bifs);
		ZipEntry zentry;
		BufferedOutputStream bofs;
	
		try {
		while((zentry=zifs.getNextEntry())!=null) {
			File nextFile = new File(destDir, zentry.getName());

			// reject entries that would be extracted outside destDir
			if (!nextFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
				zifs.close();
				throw new IOException("Zip entry outside of target directory: " + zentry.getName());
			}
	
			// create the directory if necessary
			File parentFile = nextFile.getParentFile();
			// Parent directories are created even when the archive has no directory entries.
			if (!parentFile.isDirectory()) {
				parentFile.mkdirs(); 
			}
			
			// save directory entries in zip
			if (zentry.isDirectory()){
				nextFile.mkdirs(); // create empty directory
			}
			else {
				// copy the zip file entry to the nextFile	
				bofs = new BufferedOutputStream( new FileOutputStream(nextFile));
				// Copies only the current entry, since ZipInputStream reports end of stream at the
				// entry boundary.
				try {
					streamCopy(zifs, bofs);
				} finally {
					bofs.close();
				}
				
			}
			zifs.closeEntry();
		}
		} finally {
			zifs.close();
		}
	}
	
	/**
	 * zip a directory into a zip file
	 * @param zipFile - the zip file
	 * @param sourceDir - the directory to be zipped
	 */
	public static void zip(File zipFile, File sourceDir) throws IOException {

		BufferedOutputStream bofs = 
				new BufferedOutputStream(new FileOutputStream(zipFile)); 
		ZipOutputStream zofs = new ZipOutputStream(bofs);
		try {
		FileIterator fi = new FileIterator(sourceDir);
		
		while (fi.hasNext()) {
			File next = (File)fi.next();
			// Entry names are relative to sourceDir and do not include sourceDir itself.
			String zipentryName = fi.relativeFileName(next);
	
			// change File separators in relative name to ZipEntry separators
			if (File.separator != "/")
				zipentryName = zipentryName.replace(File.separatorChar, '/');
			 
			// append a ZipEntry slash to directory entries
			if (next.isDirectory())
				zipentryName = zipentryName + "/";
			
			ZipEntry zipentry = new ZipEntry(zipentryName);
			zofs.putNextEntry(zipentry);
			if (next.isDirectory()) {
				// nothing to write in directory entry
			}
			else {
				//copy the next file into the zip entry
				BufferedInputStream bifs = new BufferedInputStream(new FileInputStream(next));
				try {
					streamCopy(bifs, zofs);
				} finally {
					bifs.close();
				}
			}
			zofs.closeEntry();
		}
		} finally {
			zofs.close();
		}
	}
	
		
	/**
	 * copy an input stream to an output stream
	 * @param in - input stream source
	 * @param out - output stream destination
	 */
	public static void streamCopy(InputStream in, OutputStream out) throws IOException
	{
		final int BUFFSIZE =  (8 * 1024);
	
		byte[] buffArray = new byte[BUFFSIZE];
		int n;
		while ((n = in.read(buffArray)) != -1)
			out.write(buffArray, 0, n);
	}
	
	/**
	 * remove directory recursively
	 * @param dirToRemove -- directory to be removed
	 * @param removeRoot -- if true then the directory to remove is also removed
	 * 	otherwise it is not removed
	 */
	public static void removeDir(File dirToRemove, boolean removeRoot) {
		// remove all files and sub directories
		Iterator fiter = new FileIterator(dirToRemove, FileIterator.POST_ORDER);
		while (fiter.hasNext()) {
			((File)fiter.next()).delete();
		}
		// remove the dirToRemove
		if (removeRoot)
			dirToRemove.delete();
	}		

}
