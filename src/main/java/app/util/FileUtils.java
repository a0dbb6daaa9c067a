/*
 * Static helpers for a database backup flow: copying a file into the app's private database
 * folder, exporting that database to external storage, checking and requesting external storage
 * write permission, listing recently changed files and pruning old ones. Export runs from
 * exportDatabase into copyStreamToExternal, which accepts only streams that start with the
 * sqliteHeader bytes and never overwrites an existing file. The helpers share no state.
 * copyToDatabase reports failure by throwing IOException, while the export and prune helpers
 * return false.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/*
 * File and io related utils
 */

public class FileUtils {

	/**
	 * Replaces the file at <data dir>/data/<packageName>/databases/<databaseName> with a byte copy
	 * of sourceFile, deleting any old file and creating missing folders first. Both channels are
	 * closed even when the transfer throws, and the IOException passes to the caller.
	 */
	public static void copyToDatabase(String packageName, String databaseName, File sourceFile) throws IOException {
		String dbPath = String.format("data/%s/databases/%s", packageName, databaseName);
		File dstFile = new File(Environment.getDataDirectory(), dbPath);
		if (dstFile.exists())
			dstFile.delete();
		File parentDirectory = dstFile.getParentFile();
		if (!parentDirectory.exists())
			parentDirectory.mkdirs();
	
		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(dstFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}
	
	/**
	 * Returns true at once if write access is already granted. Otherwise it starts the
	 * asynchronous system request and returns false, so the caller must wait for the permission
	 * result carrying requestCode before writing.
	 */
	public static boolean requestStoragePermission(Activity context, int requestCode) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			return true;
		ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		return false;
	}
	
	public static boolean hasStoragePermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns false when folder is missing, is not a directory or cannot be listed. Otherwise it
	 * returns true even if some deletions fail, because delete results and exceptions are ignored.
	 */
	public static boolean pruneFiles(File folder, int numberToKeep) {
		if (!folder.exists())
			return false;
	
		if (!folder.isDirectory())
			return false;
	
		File[] fileList = folder.listFiles();
		if (fileList == null)
			return false;
		
		List<File> files = new ArrayList<>();
		for (final File fileEntry : fileList)
			files.add(fileEntry);
		// Sorts oldest first by modification time, so the deletion loop removes entries from the
		// front; null entries would sort last.
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File fileA, File fileB) {
				if (fileA == null && fileB == null)
					return 0;
				if (fileB == null)
					return -1;
				if (fileA == null)
					return 1;
				return Long.valueOf(fileA.lastModified()).compareTo(fileB.lastModified());
			}
		});
	
		// Deletes all but the numberToKeep - 1 newest entries, leaving room for the file the caller
		// writes next, e.g. 10 files with numberToKeep 3 delete the 8 oldest. 0 deletes them all.
		for (int i = 0; i < files.size() - Math.max(numberToKeep - 1, 0); i++) {
			File file = files.get(i);
			try {
				file.delete();
			}
			catch(Exception e) {
			}
		}
		return true;
	}

	/**
	 * Leading bytes that every accepted export stream must match, compared byte by byte in
	 * copyStreamToExternal.
	 */
	public static final byte[] sqliteHeader = 
	{(byte)'S', (byte)'Q', (byte)'L', (byte)'i', (byte)'t', (byte)'e', (byte)' ', (byte)'f', (byte)'o', (byte)'r', (byte)'m', (byte)'a', (byte)'t', (byte)' ', (byte)'3', (byte)0};

	/**
	 * Copies inputStream to relativeExternalPath under external storage in 4096-byte chunks.
	 * Returns false without writing when storage is not mounted, the target exists, its folder
	 * cannot be made, or the first read is no longer than sqliteHeader or does not start with it.
	 * The output file is opened only after that check, so rejected input creates no file.
	 * Exceptions are printed and give false.
	 */
	public static boolean copyStreamToExternal(InputStream inputStream, String relativeExternalPath) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return false;
		File externalFile = new File(Environment.getExternalStorageDirectory(), relativeExternalPath);
		if (externalFile.exists())
			return false;
		File parentFolder = externalFile.getParentFile();
		if (!parentFolder.exists() && !parentFolder.mkdirs())
			return false;
		FileOutputStream outputStream = null;
		boolean firstBuffer = true;
		try {
			byte[] byteBuffer = new byte[4096];
			while (true) {
				int readCount = inputStream.read(byteBuffer);
				if (readCount <= 0)
					break;
				if (firstBuffer) {
					firstBuffer = false;
					if (readCount <= sqliteHeader.length)
						return false;
					for (int i = 0; i < sqliteHeader.length; i++)
						if (byteBuffer[i] != sqliteHeader[i])
							return false;
				}
				if (outputStream == null)
					outputStream = new FileOutputStream(externalFile);
				outputStream.write(byteBuffer, 0, readCount);
			}
			return true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (Exception e) {
				// error handling
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * Streams the database at the same private path that copyToDatabase writes into
	 * copyStreamToExternal. Returns false when that file is missing or cannot be opened.
	 */
	public static boolean exportDatabase(String packageName, String databaseName, String relativeExternalPath) {
	    String backupDBPath = String.format("data/%s/databases/%s", packageName, databaseName);
	    File backupDB = new File(Environment.getDataDirectory(), backupDBPath);
	    if (!backupDB.exists())
	    	return false;
	    FileInputStream databaseStream = null;
	    try {
	    	databaseStream = new FileInputStream(backupDB);
	    	return copyStreamToExternal(databaseStream, relativeExternalPath);
	    } catch (FileNotFoundException e) {
	    	e.printStackTrace();
	    } finally {
	    	try {databaseStream.close();} catch (Throwable ex) {}
	    }
		return false;
	}

	// return all files that have been modified since the parameter date provided
	public static File[] listFilesModifiedSince(File folder, Date date) {
		// Returns null for a missing folder. The filter keeps entries modified at or after date,
		// so a file stamped exactly at date is included.
		if (!folder.exists())
			return null;
		final long timeStamp = date.getTime();
		return folder.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				if (pathname.lastModified() >= timeStamp)
					return true;
				return false;
			}
		});
	}
}
