package app.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Datei und Verzeichnis Funktionen.
 * 
 */
public final class FileUtils {
	
	/**
	 * Kopieren einer Datei.
	 * 
	 * @param quellPfad Dateipfad von der Quelldatei
	 * @param zielPfad Dateipfad von der Zieldatei
	 * 
	 * @exception RuntimeException Wenn der quellPfad auf ein Verzeichnis zeigt oder das Kopieren fehlschlägt.
	 */
	public static void copyFile(String quellPfad, String zielPfad) {
		
		InputStream in;
		OutputStream out;
		
		in = null;
		out = null;
		// Checked before any stream is opened, so a directory source fails with this message
		// instead of a stream error.
		if (new File(quellPfad).isDirectory()) {
			throw new RuntimeException(
					"ERROR: '"
					+ quellPfad
					+ "' is a directory! Use copyResource instead!");
		}
		in = openInputStream(quellPfad);
		try {
			// append is false: an existing target file is truncated and overwritten.
			out = openOutputStream(zielPfad, false);
			int length;
			byte[] buffer;
			
			buffer = new byte[16384];		
			// Copies in 16 KB chunks; read returns -1 at end of stream, which ends the loop.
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
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			}
			catch(IOException e) {
				// ignored, the stream is being released
			}
		}
	}
	
	/**
	 * Kopieren einer Datei/eines Verzeichnisses.
	 * 
	 * <p>
	 * Im Fall einer Datei wird diese angelegt, falls sie nicht existiert und falls schon eine Datei mit dem Namen im
	 * Zielverzeichnis existiert, dann wird diese überschrieben (<b>es findet dann kein Merge statt</b>). Im Fall eines
	 * Verzeichnisses wird der Inhalt des Quellverzeichnisses rekursiv kopiert.
	 * </p>
	 * 
	 * @param quellPfad Dateipfad von der Quelldatei
	 * @param zielPfad Dateipfad von der Zieldatei
	 */
	public static void copyResource(String quellPfad, String zielPfad) {

		File quelle;
		
		quelle = new File(quellPfad);
		// Directories are copied recursively; an existing target directory is reused, so its other
		// contents stay and files with the same name are overwritten.
		if (quelle.isDirectory()) {
			File ziel;
			String[] liste;

			// Zielverzeichnis anlegen, falls noch nicht existent.
			ziel = new File(zielPfad);
			if (!ziel.exists()) {
				// mkdir creates only the last path element; the parent of zielPfad must already
				// exist.
				if (!ziel.mkdir()) {
					throw new RuntimeException(
							"ERROR: Could not copy Resource '"
							+ quellPfad
							+ "' to '"
							+ zielPfad
							+ "'!");
				}
			}

			// Alle Einträge einschließlich Unterverzeichnisse rekursiv kopieren.
			liste = quelle.list();			
			for (int ix = 0; ix < liste.length; ix++) {
				// Child paths are joined with '/', which File accepts as a separator.
				copyResource(
						quellPfad + '/' + liste[ix],
						zielPfad + '/' + liste[ix]);
			}
		}
		else {
			copyFile(quellPfad, zielPfad);
		}
	}

	
	/**
	 * Löscht eine Datei oder ein Verzeichnis.
	 * 
	 * @param quellPfad Dateipfad von der Quelle.
	 * @param deleteAll Bei <code>true</code> werden Verzeichnisse rekursiv gelöscht.
	 * 
	 * @exception RuntimeException Wenn die Quelle nicht gelöscht werden konnte bzw. wenn ein Verzeichnis nicht leer ist
	 *                und <code>deleteAll</code> <code>false</code> ist.
	 */
	public static void deleteResource(String quellPfad, boolean deleteAll) {

		File quelle;
		
		quelle = new File(quellPfad);
		// File.delete fails on a non-empty directory, so children are removed first.
		if (quelle.isDirectory()) {
			String[] liste;
			
			liste = quelle.list();
			for (int ix = 0; ix < liste.length; ix++) {
				// Without deleteAll, the first entry found stops the call before anything is
				// deleted.
				if (deleteAll)
					deleteResource(quelle + "/" + liste[ix], deleteAll);
				else
					throw new RuntimeException(
							"ERROR: The directory is not empty! Use the recursive flag to delete recursively!");
			}
		}
		// A path that does not exist also ends here, since delete then returns false.
		if (!quelle.delete()) {
			throw new RuntimeException(
					"ERROR: Could not delete resource '"
					+ quellPfad
					+ "'!");
		}
	}
	

	/**
	 * Private constructor. Diese Klasse soll nicht instantiiert werden.
	 */
	private FileUtils() {
	}
	
	
	private static boolean isClasspath(String name) {
		
		// The prefix match is case-sensitive; a null name throws NullPointerException.
		return name.startsWith("classpath:");
	}


	/**
	 * Verschieben eines Files.
	 * 
	 * @param source Quell-Dateiname.
	 * @param destination Ziel-Dateiname.
	 * @throws RuntimeException Wenn das Kopieren oder Löschen fehlschlägt.
	 */
	public static void moveResource(String source, String destination) {
		
		// Erst kopieren.
		copyResource(source, destination);
		
		// Dann Löschen.
		deleteResource(source, true);
	}
	
	
	/**
     * Open the given name as InputStream, from the classpath if it starts with "classpath:",
     * otherwise from the file system.
     * Throws a RuntimeException if it is not possible to open the InputStream.
     * 
     * @param name file path
     * @return a BufferedInputStream
     */
    public static InputStream openInputStream(String name) {
    	
    	InputStream in;

		// "classpath:" names are loaded through the class loader, all others from the file system;
		// both kinds of failure surface as RuntimeException.
		if (isClasspath(name))
			in = openClasspathStream(name);
		else
			in = openFileStream(name);
		return(new BufferedInputStream(in));
    }


	private static InputStream openFileStream(String name) {
		
		File f;
		
		f = new File(name);
		try {
			// FileNotFoundException is also raised for directories and unreadable files.
			return(new FileInputStream(f));
		}
		catch(FileNotFoundException e) {
			throw new RuntimeException("Unable to load file '"
                    + name + "' from absolute path. File does not exist.");
		}
	}


	private static InputStream openClasspathStream(String name) {
		
		String canonicalName;
		ClassLoader classloader;
		InputStream in;
		
		// Resource names take '/' and no prefix, so the path is converted first.
		canonicalName = normalizePath(name);
		classloader = FileUtils.class.getClassLoader();
        in = classloader.getResourceAsStream(canonicalName);
        // getResourceAsStream returns null rather than throwing when the resource is missing.
        if (in != null) {
			return(in);
        }
        else {
        	throw new RuntimeException("Unable to load file '"
                    + canonicalName + "' from classpath. InputStream is null.");
		}        
	}


	/**
     * Open the given name as OutputStream.
     * Throws a RuntimeException if it is not possible to open the OutputStream.
     * 
     * @param name file path
     * @param append append to an existing file
     * @return a BufferedOutputStream
     */
    public static OutputStream openOutputStream(String name, boolean append) {
    	
    	File f; 
		FileOutputStream out;
		
		f = new File(name);
		try {
			// Missing parent directories make this fail; they are not created.
			out = new FileOutputStream(f, append);
		}
		catch(FileNotFoundException e) {
            throw new RuntimeException(
            			"Unable to create/access file for writing: '"
            			+ name
            			+ "'.");
		}
		return(new BufferedOutputStream(out));
    }

	private static String normalizePath(String name) {
		
		String normalizedName;
		
		if (name == null)
			return(null);
		else {
			// 10 is the length of "classpath:".
			if (isClasspath(name))
				normalizedName = name.substring(10);
			else
				normalizedName = name;
			// The regex "\\\\" matches a single backslash; each one is replaced by '/'.
			normalizedName = normalizedName.replaceAll("\\\\", "/");
			return(normalizedName);
		}
	}

	/**
	 * Umbenennen einer Datei oder eines Verzeichnisses.
	 * 
	 * @param quellPfad Quelle.
	 * @param zielPfad Ziel (muss auf der selben Partition liegen).
	 * 
	 * @exception RuntimeException Wenn die Datei nicht umbenannt werden konnte.
	 */
	public static void renameResource(String quellPfad, String zielPfad) {
		
		File quelle;
		File ziel;
		
		quelle = new File(quellPfad);
		ziel = new File(zielPfad);
		// renameTo signals failure only through its return value, and whether it works across file
		// systems depends on the platform.
		if (!quelle.renameTo(ziel)) {
			throw new RuntimeException(
					"ERROR: Could not rename resource '"
					+ quellPfad
					+ "' to '"
					+ zielPfad
					+ "'!");
		}
	}
}
