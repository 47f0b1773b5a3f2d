/*
 * Tracks the validity window and status of one map file, and writes that state to an index XML
 * document and reads it back. check() compares the file's modification time with the stored
 * lastModified. When the file is newer, it re-reads the dates and the retention extension from the
 * root attributes, then sets the status by validating against the bundled schema in
 * getStatusFromFile. Otherwise it only recomputes ACTIVE or INACTIVE from the dates. isForRemoval
 * and isDateOK read the dates that check() or loadFromNode fill in, so one of those must run
 * first.
 */
package maps

import cache.Configuration

import enums.MapStatus

import groovy.transform.CompileStatic
import groovy.util.XmlSlurper
import groovy.util.logging.Log
import groovy.util.slurpersupport.GPathResult
import groovy.util.slurpersupport.NodeChild

import helpers.XMLWriteHelper

import javax.xml.XMLConstants
import javax.xml.transform.stream.StreamSource
import javax.xml.validation.Schema
import javax.xml.validation.SchemaFactory
import javax.xml.validation.Validator

import org.apache.commons.lang.time.DateUtils
import org.w3c.dom.Document
import org.w3c.dom.Element

@Log
@CompileStatic
class MapState {
	Integer index
	Date from
	Date to
	String filePath
	
	/**
	 * Starting at 0 makes the first check() on an existing file reparse it, because any real
	 * modification time is greater.
	 */
	Long lastModified = 0

	MapStatus status
	
	String keyMap
	
	/**
	 * Días tras la fecha fin de validez durante los que se conserva el mapa.
	 * Si este dato es 0 se usa Configuration.daysUntilRemoval
	 */
	int validityAfterVoid = 0
	
	/**
	 * TRUE si debe recargarse en memoria
	 */
	boolean needReload = false
	
	/**
	 * Formato en el que se manejan las fechas de cada mapa
	 */
	static String DATE_FORMAT = "dd/MM/yyyy HH:mm"

	/**
	 * 
	 * @return TRUE si es para borrar el mapa.
	 */
	
	boolean isForRemoval() {
		//Si es un simulador y está indicado en la configuracion eliminar los mapas simulados... Eliminar el mapa.
		if(Configuration.isSimulationEngine && Configuration.removeSimulatedMaps) {
			return true
		}
		
		Date today = new Date()
		// Example: validityAfterVoid 0 and a configured default of 7 give removalDays 7; an explicit value
		// such as 3 takes precedence.
		int removalDays = validityAfterVoid != 0 ? validityAfterVoid : Configuration.daysUntilRemoval
		// Removal is due only when neither the end date nor the end date plus removalDays is after now.
		// Example: with to on the 1st, removalDays 7 and today the 5th, the 8th is still ahead, so the map
		// is kept.
		return !(to.after(today) || DateUtils.addDays(to, removalDays).after(today))
	}
	
	/**
	 * 
	 * @return TRUE si la fecha es válida
	 */
	boolean isDateOK() {
		if (Configuration.isSimulationEngine) {
			return true
		}
		Date today = new Date()
		// Both bounds are inclusive, so a map is active exactly at its start and end minutes.
		return (from <= today && today <= to)
	}
	
	/**
	 * Actualizar estado en función a datos en el fichero
	 *
	 */

	void check() {
		try {
			File f = new File(filePath)

			// needReload and lastModified are set before parsing. A file that then fails leaves
			// INVALID in place, and it is not reparsed until it changes again, because the else
			// branch keeps INVALID.
			if (lastModified < f.lastModified()) {
				needReload = true
				lastModified = f.lastModified()
				
				NodeChild map = new XmlSlurper().parseText(f.text) as NodeChild
				from = Date.parse(DATE_FORMAT, (map['@start-date']).toString())
				to = Date.parse(DATE_FORMAT, (map['@end-date']).toString())
				// A missing attribute yields an empty string, which the elvis turns into "0", so
				// isForRemoval falls back to the configured days.
				validityAfterVoid = ((map['@validity-after-void'].toString())?:"0").toInteger()
				//COMPROBACION del fichero!!
				status = getStatusFromFile(f)
			} else if (status != MapStatus.INVALID) {
				// An unchanged file only moves between ACTIVE and INACTIVE as time passes.
				status = isDateOK() ? MapStatus.ACTIVE : MapStatus.INACTIVE
			}
		} catch (Exception e) {
			log.severe e.message
			status = MapStatus.INVALID
		}
	}

	
	/**
	 * Valida el fichero contra el esquema promoengine.xsd
	 * @param file
	 * @return INVALID si la validacion falla, si no ACTIVE o INACTIVE según las fechas
	 */
	
	MapStatus getStatusFromFile(File file) {
		
		try {
			
		String xmlString = file.getText()
		// The schema is read from the classpath root on every validation.
		String xsdString = this.getClass().getResource("/promoengine.xsd").getText()
		
			SchemaFactory factory = 
				SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
			Schema schema = factory.newSchema(new StreamSource(new StringReader(xsdString)))
			Validator validator = schema.newValidator()
			validator.validate(new StreamSource(new StringReader(xmlString)))
		
			// validate throws on any schema violation, so reaching this line means the file
			// conforms.
			return isDateOK() ? MapStatus.ACTIVE : MapStatus.INACTIVE
			
		} catch (Exception e) {
			log.severe e.message
			return MapStatus.INVALID
		}
	}
	
	/**
	 * Reads an entry written by storeInDoc (its mapNumber and child elements by name) with no catch,
	 * so a bad date, a bad number or an unknown status name propagates to the caller.
	 */
	void loadFromNode(GPathResult node) {
		index = node["@mapNumber"].toString().toInteger()
		from = Date.parse(DATE_FORMAT, node["from"].toString())
		to = Date.parse(DATE_FORMAT, node["to"].toString())
		filePath = node["filePath"].toString()
		lastModified = node["lastModified"].toString().toLong()
		status = MapStatus.valueOf(node["status"].toString())
		validityAfterVoid = (node["validityAfterVoid"].toString() ?: "0").toInteger()
	}

	void storeInDoc(Document doc, Element list) {
		Element statusElement = XMLWriteHelper.createElement(doc, list, "indexEntry", [mapNumber:index.toString()])
		
		// If a date is null or cannot be formatted, today's date is written, so the entry and the
		// rest of the index can still be stored.
		try {
			
		XMLWriteHelper.createElementWithText(doc, statusElement, "from", from.format(DATE_FORMAT))
		XMLWriteHelper.createElementWithText(doc, statusElement, "to", to.format(DATE_FORMAT))
		
		} catch (Exception ex)  {
			// intentar continuar y evitar que se pierdan todos los mapas por un problema puntual en un mapa
			Date today = new Date()

			XMLWriteHelper.createElementWithText(doc, statusElement, "from", today.format(DATE_FORMAT))
			XMLWriteHelper.createElementWithText(doc, statusElement, "to", today.format(DATE_FORMAT))
			// Maps already marked INVALID are expected to lack dates, so only other maps log the
			// error.
			if (status != MapStatus.INVALID) {
				log.severe("<--Error al indexar mapa " + index.toString() + ": " + ex.getMessage())
			}
		}
		try {
			XMLWriteHelper.createElementWithText(doc, statusElement, "filePath", filePath)
			XMLWriteHelper.createElementWithText(doc, statusElement, "lastModified", lastModified.toString())
			XMLWriteHelper.createElementWithText(doc, statusElement, "status", status.toString())
			XMLWriteHelper.createElementWithText(doc, statusElement, "validityAfterVoid", validityAfterVoid.toString())
		} catch (Exception ex)  {
			// si entra en este catch, habrá problemas cargando los mapas ...
			Date today = new Date()

			XMLWriteHelper.createElementWithText(doc, statusElement, "filePath", "-")
			// In this fallback, lastModified is written as the date's text rather than a number.
			XMLWriteHelper.createElementWithText(doc, statusElement, "lastModified", today.toString())
			XMLWriteHelper.createElementWithText(doc, statusElement, "status", status.toString())
			if (status != MapStatus.INVALID) {
				log.severe("<--Error al indexar mapa " + index.toString() + ": " + ex.getMessage())
			}
		}
	}
}
