/*
 * Describes one promotion file linked to a map and promotion key. validate reads the file and
 * accepts it only if its root element yields a name attribute. @AutoClone in serialization style
 * makes clone() produce a deep copy through Java serialization, which is why the class is
 * Serializable.
 */
package maps

import groovy.transform.AutoClone
import groovy.transform.AutoCloneStyle
import groovy.transform.CompileStatic
import groovy.util.XmlSlurper
import groovy.util.logging.Log
import groovy.util.slurpersupport.NodeChild

@Log
@CompileStatic
@AutoClone(style = AutoCloneStyle.SERIALIZATION)
class PromotionState implements Serializable {
	String filePath
	
	String keyMap
	
	String keyPromo
	
	String promotionName
	
	int mapVersion
	
	boolean updated
	
	/**
	 * 
	 * @return TRUE si la validacion del promo es correcta...
	 */
	
	boolean validate() {
		try {
			File file = new File(filePath)
			promotionName = getPromotionName(file.getText())
			// Read or parse errors are caught and logged, so the method returns false instead of
			// throwing.
			return (promotionName != null ? true : false)
		} catch (Exception e) {
			log.severe e.message
			return false
		}
	}
	
	/**
	 *
	 * @return el fichero promoFile sin ninguna validacion!
	 */
	
	String getPromotionTagData() {
		return new File(filePath).getText()
	}
	
	
	String getPromotionName(String promoText) {
		NodeChild node = new XmlSlurper().parseText(promoText) as NodeChild
		// A root with no attributes returns null directly; a root with attributes but no name also
		// ends in null.
		return (node.attributes() ? node.attributes()["name"] : null)
	}
}
