package app.fileio;

/**
 * A folder or the external storage can't be reached. Unchecked, as its throwers declare none.
 */
public class StorageException extends RuntimeException {

	public StorageException(String message) {
		super(message);
	}

}
