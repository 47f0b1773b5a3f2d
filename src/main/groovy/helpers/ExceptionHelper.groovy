/*
 * Renders an exception's full stack trace into a string.
 */
package helpers

class ExceptionHelper {

	static String stacktrace(Exception ex){
		StringWriter sw = new StringWriter()
		PrintWriter pw = new PrintWriter(sw)
		ex.printStackTrace(pw)
		return sw.toString()
	}

}
