package app.util;

/**
 * Text spacing and character substitution utilities for typographic rendering.
 *
 */
public final class TextSpacing {

	/**
	 * Null gives null. Hair and thin spaces also become plain spaces, so this is not an exact
	 * inverse of toSpecialSpaces.
	 */
	public static String toPlainSpaces(String text) {

		return text == null ? null
				: text.replace("\u200A", " ") // HAIR SPACE → regular space
						.replace("\u2009", " ") // THIN SPACE → regular space
						.replace("\u00A0", " ") // NON-BREAKING SPACE → regular space
						.replace("\u2011", "-"); // NON-BREAKING HYPHEN → regular hyphen
	}

	public static String toSpecialSpaces(String text) {

		// replaceAll takes regexes, but " " and "-" have no special meaning there, so both match
		// literally. The result does not wrap at spaces or hyphens.
		return text == null ? null
				: text.replaceAll(" ", "\u00A0") // SPACE → NON-BREAKING SPACE
						.replaceAll("-", "\u2011"); // HYPHEN → NON-BREAKING HYPHEN
	}

	public static String abbreviate(String text, int maxlength, String middle) {

		return abbreviateMiddle(text, maxlength, middle, -1);
	}

	public static String abbreviateMiddle(String text, int maxlength, String middle, int leftlen) {

		String leftPart;
		String rightPart;
		int rightlen;

		if (text != null && text.length() > maxlength) {
			// The room left after middle is split so the left part gets at most half. Example:
			// length 20, maxlength 10, middle "..." gives rightlen 3, leftlen 3, then rightlen 4,
			// so 3 + 3 + 4 = 10 characters.
			rightlen = (maxlength - middle.length()) / 2;
			// -1 means an even split; otherwise leftlen must be non-negative, and middle must be
			// non-null whenever text is shortened.
			if (leftlen == -1 || leftlen >= rightlen) {
				leftlen = rightlen;
			}
			rightlen = (maxlength - middle.length()) - leftlen;
			leftPart = text.substring(0, leftlen);
			rightPart = text.substring(text.length() - rightlen);

			return toSpecialSpaces(leftPart)
					+ middle
					+ toSpecialSpaces(rightPart);
		} else {
			return toSpecialSpaces(text);
		}
	}

}
