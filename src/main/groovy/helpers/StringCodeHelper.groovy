/*
 * Static helpers that strip punctuation, keep only letters and digits, or wrap text as an escaped
 * triple-quoted Groovy literal.
 */
package helpers

public class StringCodeHelper {

	public static String getSetEscapedValue(String str){
		str.replaceAll(/[&\/\\#,;+=()_$~%.'":*?<>{} ]/, '')
	}
	
	public static String stringForm(String str) {
		if (str) {
			return "'''" + str.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'") + "'''"
		} else return "''"
	}
	
	public static String toOnlyLetters(String str) {
		return str.replaceAll(~/[\W_]+/, '')
	}
}
