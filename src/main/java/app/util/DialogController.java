package app.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility functions for accessing the filesystem.
 */
public abstract class DialogController {
	
	/**
	 * File.list returns null when dirPath is not a directory or cannot be read.
	 */
	protected static String[] listFiles(String dirPath) {
		return(new File(dirPath).list());		
	}


	private static byte[] readAllBytes(InputStream inStream) {
		
		int byteArrayLength;
		
		try {
			// available() is taken as the total length, so only as many bytes as it reports are
			// read; a stream that ends before that raises an error.
			byteArrayLength = inStream.available();		
			byte[] bytes = new byte[byteArrayLength];
			
			int offset = 0;
			int bytesRead;
			
			// read may return fewer bytes than asked; the loop runs until the array is full or the
			// stream ends with -1.
			while (offset < byteArrayLength
					&& (bytesRead = inStream.read(bytes, offset, byteArrayLength - offset)) >= 0) {
				offset += bytesRead;
			}
            
            if (offset < byteArrayLength) {
                    throw new IOException("Could not completely read inputStream.");
            }
            inStream.close();		
			return(bytes);
		}
		catch(IOException e) {
			throw new RuntimeException("ERROR: Could not load bytes from inStream.", e);
		}
		finally {
			FileUtils.closeQuietly(inStream);
		}
	}
	
	
	protected static InputStream openFile(String path) throws FileNotFoundException {
		File in = new File(path);
		return(new FileInputStream(in));
	}


    /**
     * Open the given name as DataOutputStream.
     * 
     * @param name file path
     * @return a DataOutput
     * @throws RuntimeException (Unable to create/access file for writing: 'name'.)
     */
    public static DataOutputStream openDataOutput(String name, boolean append) {
    	
    	File f;
		FileOutputStream out;
		
		f = new File(name);
		try {
			out = new FileOutputStream(f, append);
		}
		catch(FileNotFoundException e) {
            throw new RuntimeException(
            			"Unable to create/access file for writing: '"
            			+ name
            			+ "'.");
		}
		// Buffered: data reaches the file only when the stream is flushed or closed.
		return(new DataOutputStream(new BufferedOutputStream(out)));
    }

    
	public static void writeBytes(byte[] bytes, String path) {
		
		OutputStream outputStream = openDataOutput(path, false);
		try {
			outputStream.write(bytes, 0, bytes.length);
			// close flushes the buffer; without it the file can stay incomplete.
			outputStream.close();
		}
		catch(IOException e) {
			throw new RuntimeException("ERROR: Could not write bytes to outStream.", e);
		}
		finally {
			FileUtils.closeQuietly(outputStream);
		}
	}


	/**
	 * Closes inStream after copying, so the caller hands over that stream.
	 */
	public static void writeStream(InputStream inStream, String outPath) {
		
		OutputStream outStream = null;
		
		try {			
			outStream = openDataOutput(outPath, false);

			int length;
			byte[] buffer;
			
			buffer = new byte[16384];		
			while ((length = inStream.read(buffer)) > 0) {
				outStream.write(buffer, 0, length);
			}
			inStream.close();
			outStream.close();
		}
		catch(IOException e) {
			throw new RuntimeException("ERROR: Could not write inStream to outStream.", e);
		}
		finally {
			FileUtils.closeQuietly(inStream);
			FileUtils.closeQuietly(outStream);
		}
	}

	
	/**
	 * Kopieren einer Datei.
	 * 
	 * @param quellPfad Dateipfad von der Quelldatei
	 * @param zielPfad Dateipfad von der Zieldatei
	 * 
	 * @exception RuntimeException Wenn der quellPfad auf ein Verzeichnis (bzw. ein nicht lesbares Asset) zeigt
	 * oder das Kopieren fehlschlägt.
	 */
	public void copyAsset(String quellPfad, String zielPfad) {
		
		DataInputStream in;
		OutputStream out;
		
		in = null;
		out = null;
		// "assets:" paths cannot be checked with File, so an asset that cannot be opened is
		// treated as a directory.
		if (quellPfad.startsWith("assets:")) {
			if (isUnreadable(quellPfad)) {
				throw new RuntimeException(
						"ERROR: '"
						+ quellPfad
						+ "' is a directory! Use copyResource instead!");
			}
		}
		else {
			if (new File(quellPfad).isDirectory()) {
				throw new RuntimeException(
						"ERROR: '"
						+ quellPfad
						+ "' is a directory! Use copyResource instead!");
			}
		}
		try {
			in = openStream(quellPfad);
			// Opened without append, so an existing target file is overwritten.
			out = openDataOutput(zielPfad, false);
			int length;
			byte[] buffer;
			
			buffer = new byte[16384];		
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			in.close();
			out.close();
		}
		catch(IOException e) {
			throw new RuntimeException(
					"ERROR: Could not copy FileResource '"
					+ quellPfad
					+ "' to '"
					+ zielPfad
					+ "'!",
					e);
		}
		finally {
			FileUtils.closeQuietly(in);
			FileUtils.closeQuietly(out);
		}
	}

	
	/**
	 * The size comes from available(); any failure returns 0, so a missing path and an empty file
	 * look the same.
	 */
	public long sizeOf(String path) {
		
		InputStream in = null;
		try {
			in = openStream(path);
			return(in.available());
		}
		catch(Exception e) {
			return(0);
		}
		finally {
			if(in != null) {
				try {
					in.close();
				}
				catch(IOException e) {
					// Fehler beim Schließen werden ignoriert.
				}
			}
		}
	}


	/**
	 * Liefert <code>true</code>, wenn der Pfad nicht als Stream geöffnet werden kann
	 * (app.moduleinstall.B. bei einem Asset-Verzeichnis).
	 */
	public boolean isUnreadable(String path) {
		
		// Opens and closes the stream only as a test; any exception counts as unreadable.
		DataInputStream in = null;
		try {
			in = openStream(path);
			return(in == null);
		}
		catch(Exception e) {
			return(true);
		}
		finally {
			if(in != null) {
				try {
					in.close();
				}
				catch(Exception e) {
					// Fehler beim Schließen werden ignoriert.
				}
			}
		}
	}


	public String[] listPath(String path) {
		
		try {
			// resolvePath runs before the prefix check, so it can map a plain path onto an asset.
			String assetsPath = resolvePath(path);
			if (assetsPath.startsWith("assets:"))
				return listAssets(assetsPath.substring(7));
			else
				return listFiles(assetsPath);
		}
		catch(IOException e) {
			throw new RuntimeException(e);
		}
	}


	public byte[] readBytes(String path) {
		
		return(readAllBytes(openStream(path)));
	}


	/**
	 * No decoder is written here: the input is handed back unchanged.
	 */
	public String decode(String text) {
		
		return(text);
	}


	protected abstract String[] listAssets(String assetsPath) throws IOException;


	public DataInputStream openStream(String path) {
		
		try {
			String assetsPath = resolvePath(path);
			InputStream in;

			// 7 is the length of "assets:"; openAsset receives the path without it.
			if (assetsPath.startsWith("assets:")){
				in = openAsset(assetsPath.substring(7));
			}
			else{
				in = openFile(assetsPath);
			}
			return(new DataInputStream(new BufferedInputStream(in)));
		}
		catch(IOException e) {
			// FileNotFoundException from openFile is wrapped here as an unchecked exception too.
			throw new RuntimeException(e);
		}
	}


	/**
	 * Open an asset as InputStream.
	 * 
	 * @param assetsPath Path of the asset without the "assets:" prefix
	 * @return InputStream of the asset
	 * @throws IOException if the asset cannot be opened
	 */
	protected abstract InputStream openAsset(String assetsPath) throws IOException;


	public String stripAssetsPrefix(String path) {
		
		String assetsPath = resolvePath(path);
		return assetsPath.startsWith("assets:") ? assetsPath.substring(7) : assetsPath;
	}


	/**
	 * Applied by openStream, listPath and stripAssetsPrefix before the "assets:" prefix is
	 * checked.
	 */
	public abstract String resolvePath(String path);

}
