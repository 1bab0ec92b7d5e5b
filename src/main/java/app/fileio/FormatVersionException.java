package app.fileio;

/**
 * A file was written by a newer version of the format than the readers know. Unchecked, as its
 * throwers declare none.
 */
public class FormatVersionException extends RuntimeException {
	public FormatVersionException(String message) {
		super(message);
	}
}
