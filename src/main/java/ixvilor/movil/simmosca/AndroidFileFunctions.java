/*
 * Reads, writes, appends and deletes text files in the public Downloads directory of external
 * storage. getFileValue rebuilds the file's text line by line. The write methods all go through
 * writeToFile, which checks the storage state before writing and picks append or overwrite from
 * the mode flag. Read and write failures come back as null or false rather than as exceptions.
 */
package ixvilor.movil.simmosca;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class AndroidFileFunctions {
	public static String getFileValue(String filename, Context context ){				
		try (FileInputStream fIn = new FileInputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename))) {
			StringBuffer outStringBuf = new StringBuffer();
			InputStreamReader isr = new InputStreamReader(fIn);
			BufferedReader inBuff = new BufferedReader(isr);
			
			String inputLine = null;

			// Each line is re-joined with "\n", so the result always ends in a newline; an empty
			// file gives "".
			while ((inputLine = inBuff.readLine()) != null)
			{
			  outStringBuf.append(inputLine);
			  outStringBuf.append("\n");
			}
			inBuff.close();

			return outStringBuf.toString();
		}catch(java.io.IOException e){
			return null;
		}
	}
	
	public static boolean appendFileValue(String filename, String values, Context context ){
		return writeToFile( filename,  values, context, Context.MODE_APPEND) ;
	}
	public static boolean setFileValue(String filename, String values, Context context ){
		return writeToFile( filename,  values, context, Context.MODE_WORLD_READABLE) ;
	}
	
	public static boolean writeToFile(String filename, String values, Context context, int app ){		
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		File file = null;
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED allows writing. A read-only mount or any other state makes the method
		// return false without opening the file.
		if (Environment.MEDIA_MOUNTED.equals(state)){
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		}else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		}else{
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		
		if ( mExternalStorageAvailable && mExternalStorageWriteable ){
			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			file = new File(path, filename);
			// MODE_APPEND appends and the two world modes overwrite. Any other mode value returns
			// false.
			if( (app == Context.MODE_WORLD_READABLE)
				|| (app == Context.MODE_WORLD_WRITEABLE)
				|| (app == Context.MODE_APPEND)  ){
				try (FileOutputStream fos = new FileOutputStream(file, app == Context.MODE_APPEND)) {
					// getBytes encodes with the platform default charset.
					fos.write(values.getBytes());
					fos.close();								
				}catch(IOException e){
					return false;
				}
			}else{
				return false;
			}			
		}
		// Reached after a successful write (true) or when storage is not writable (false).
		return mExternalStorageAvailable && mExternalStorageWriteable;
	}
	public static void deleteFile(String filename, Context context ){
		new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename).delete();
	}

}
