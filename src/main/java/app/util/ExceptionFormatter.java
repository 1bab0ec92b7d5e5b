/*
 * Renders a throwable as text. It writes the class name, then the message or "No Message", then
 * the stack frames indented by four spaces. Each cause in the chain follows with the same layout,
 * prefixed "Cause: " and closed by an ellipsis line.
 */
package app.util;

/**
 * Tool zum Ausgeben von Stack-Traces.
 */
final public class ExceptionFormatter {
	
	
	public static String stackTraceToString(Throwable t) {

		StringBuffer out;
		String message;
		StackTraceElement[] elements;
		Throwable e;
		Throwable cause;
		
		// A null argument yields fixed placeholder text instead of an exception.
		if (t == null)
			return("No Exception passed!");
		out = new StringBuffer();
		elements = t.getStackTrace();
		out.append(t.getClass().getName());
		out.append("\n");
		message = t.getMessage();
		out.append(message == null ? "No Message" : message);
		out.append("\n\n");
		cause = t.getCause();
		for (int ix = 0; ix < elements.length; ix++) {
			out.append("    ");
			out.append(elements[ix].toString());
			out.append("\n");
		}
		out.append("\n");
		e = cause;
		while (e != null) {
			// The next link is stored first, and the loop ends at a cause that has no cause of its
			// own.
			cause = e.getCause();
			out.append("Cause: ");
			out.append(e.getClass().getName());
			out.append("\n");
			message = e.getMessage();
			out.append(message == null ? "No Message" : message);
			out.append("\n\n");
			elements = e.getStackTrace();
			for (int ix = 0; ix < elements.length; ix++) {
				out.append("    ");
				out.append(elements[ix].toString());
				out.append("\n");
			}
			out.append("    ");
			out.append("...");
			out.append("\n\n");
			e = cause;
		}
		
		return(out.toString());
	}
}
