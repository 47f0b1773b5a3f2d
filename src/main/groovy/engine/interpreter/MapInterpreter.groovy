/*
 * Turns an XML promotion map file into Groovy source text by filling string templates taken from
 * Configuration. buildClassCode parses the file and asks InterpreterManager for an interpreter per
 * promotion, condition base and evaluation step. It gathers their declaration and initialization
 * snippets in shared builders, cutting them into parts every maxParts promotions. buildClassCodeExt
 * reads the parts that buildClassCode stored, so it must run afterwards on the same instance. On
 * an exception, both methods log the raw file text and return an empty or partial result.
 */
package engine.interpreter

import cache.Configuration

import groovy.transform.Memoized
import groovy.transform.PackageScope
import groovy.util.slurpersupport.NodeChild
import groovy.xml.XmlUtil

import helpers.ExceptionHelper

import java.nio.charset.Charset
import java.util.logging.Level
import java.util.logging.Logger

import javax.xml.parsers.DocumentBuilder

import org.w3c.dom.Document

class MapInterpreter {
	File mapFile
	StringBuilder constructorBuilder
	StringBuilder promotionFactoryBuilder
	StringBuilder methodsBuilder
	StringBuilder methodsStepBuilder
	StringBuilder promotionDeclarations
	ArrayList<String> promotionDeclarationsArray
	ArrayList<String> methodsBuilderArray
	Date startDate, endDate
	String key

	List<PromotionInterpreter> promotionInterpreters = []
	List<PromotionConditionBaseInterpreter> promotionConditionBaseInterpreters = []

	/**
	 * Number of promotions per generated part: since promoId starts at 1, the first part holds
	 * promotions 1 to 1199, and promotion 1200 opens promotionCreation_1200.
	 */
	static int maxParts = 1200
	static String stepMethodsTemplate = """ 
%1\$s

%2\$s
    """
	static String stepAddTemplate = """steps.add(new Step(%1\$s )) 
        """

	private static final Logger log = Logger.getLogger('engine.interpreter.MapInterpreter')

	MapInterpreter(File mapFile, String key) {
		this.mapFile = mapFile
		this.key = key

		// The key is concatenated into generated identifiers such as key_0, so it is limited to
		// word characters.
		assert key.matches(/\w+/)
	}

	String buildClassCode(DocumentBuilder dBuilder) {
		try {
			// Every builder and parts list is recreated here, so each call rebuilds the parts from
			// scratch.
			constructorBuilder = new StringBuilder()
			methodsBuilderArray = new ArrayList<String>()
			methodsBuilder = new StringBuilder()
			methodsStepBuilder = new StringBuilder()
			promotionFactoryBuilder = new StringBuilder()
			promotionDeclarations = new StringBuilder()
			promotionDeclarationsArray = new ArrayList<String>()
			Integer promoId = 1
			Map<String, String> promoMap = [:]

			// The file is parsed with the supplied DocumentBuilder, serialized back to text and
			// read again with XmlSlurper for path-style navigation.
			Document doc = dBuilder.parse(mapFile)
			String mapStr = XmlUtil.serialize(doc.getDocumentElement())
			NodeChild map = new XmlSlurper().parseText(mapStr)

			methodsBuilder << "void promotionCreation_${promoId}() {\n"
			constructorBuilder << "promotionCreation_${promoId}()\n"

			Boolean mapUseLimits = false
			map.promotions.promotion.each { NodeChild promo ->
				// every maxParts promotions the generated code is split into a new part
				if ((promoId > 0) && (promoId % maxParts == 0)) {
					methodsBuilder << "\n\t}\n"
					constructorBuilder << "\t\tpromotionCreation_${promoId}()\n"
					promotionDeclarationsArray.add(promotionDeclarations.toString())
					promotionDeclarations = new StringBuilder()
					methodsBuilderArray.add(methodsBuilder.toString())
					methodsBuilder = new StringBuilder()

					methodsBuilder << "\tvoid promotionCreation_${promoId}() {\n"
				}
				PromotionInterpreter pi = InterpreterManager.newPromotionInterpreter(promo)
				promotionDeclarations << pi.declarationString()
				methodsBuilder << pi.initializationString()

				promoMap.put(pi.getName(), pi.identification())
				promotionInterpreters << pi

				// Once one promotion has limits, later promotions are not inspected.
				if (!mapUseLimits) {
					mapUseLimits = promotionHasLimits(promo)
				}
				promoId++
			}

			// Stores the last, partly filled part; with no promotions it is the only, empty part.
			if (methodsBuilder.length() > 0) {
				promotionDeclarationsArray.add(promotionDeclarations.toString())
				methodsBuilder << "\n\t}\n"
				methodsBuilderArray.add(methodsBuilder.toString())
			}

			methodsBuilder << "\n\t}\n"

			def conditionBases = map.conditionBases.conditionBase
			if (conditionBases != null) {
				conditionBases.each { NodeChild conditionBase ->
					PromotionConditionBaseInterpreter cbi = InterpreterManager.newConditionBaseInterpreter(conditionBase)
					constructorBuilder << cbi.initializationString()
					promotionConditionBaseInterpreters << cbi
				}
			}

			// This must run before methodsStepBuilder is read on the next line, because getSteps
			// fills it.
			def strSteps = getSteps(map, promoMap)

			def stepMethodsStr = methodsStepBuilder.toString()

			// The last argument names the last part, for example key_1 when there are two parts.
			sprintf(Configuration.mapTemplate, key,
			                                    map["@start-date"].toString(),
			                                    map["@end-date"].toString(),
			                                    map["@suggest"].toString() ?: 'not',
			                                    constructorBuilder.toString(),
			                                    stepMethodsStr,
			                                    strSteps,
			                                    map["@map-version"].toString(),
			                                    promotionFactoryBuilder.toString(),
			                                    key + '_' + (promotionDeclarationsArray.size() - 1),
			                                    mapUseLimits
			)

		} catch (Exception e) {
			if (log.isLoggable(Level.SEVERE)) {
				log.severe("Error generando mapa: ${mapFile.getText("ISO-8859-1")} \n" + ExceptionHelper.stacktrace(e))
			}
			return ""
		}
	}


	ArrayList<String> buildClassCodeExt() {
		ArrayList<String> parts = new ArrayList<String>()
		try {
			for (int i = 0; i < promotionDeclarationsArray.size(); i++) {

				// Each part names the part before it, as key_(i-1); part 0 gets an empty string.
				parts.add(sprintf(Configuration.mapTemplateExt, key + '_' + i,
				                                             promotionDeclarationsArray[i].toString(),
				                                             i == 0 ? "" : key + '_' + (i - 1),
				                                             methodsBuilderArray[i] + "\n"
				))
			}
			return parts
		} catch (Exception e) {
			if (log.isLoggable(Level.SEVERE)) {
				log.severe("Error generando mapa: ${mapFile.getText("ISO-8859-1")} \n" + ExceptionHelper.stacktrace(e))
			}
			return parts
		}
	}

	String getSteps(NodeChild map, Map<String, String> promoMap) {

		StringBuilder result = new StringBuilder()
		Long id = 0
		// Step ids count from 0 in document order. collect is used only for its side effects: each
		// step's method text goes into methodsStepBuilder and its steps.add line into the returned
		// string.
		map['evaluation-algorithm'].step.collect { NodeChild s ->

			def stepGenerated = addStepMethod(id, s, promoMap)
			methodsStepBuilder << stepGenerated.first << "\n        "
			result << stepGenerated.second

			id++
		}

		return result.toString()
	}

	Tuple2<String, String> addStepMethod(long id, NodeChild stepNode, Map<String, String> promoMap) {

		// Element 0 of the list is the Step constructor argument, and elements 1 and 2 fill
		// stepMethodsTemplate.
		List resultStep = InterpreterManager.newStepInterpreter(stepNode, promoMap).getAsStringList(id)

		return new Tuple2(sprintf(stepMethodsTemplate, resultStep[1], resultStep[2]), sprintf(stepAddTemplate, resultStep[0]))
	}

	boolean promotionHasLimits(NodeChild promoNode) {
		Boolean result = false
		// Returns true if any hasLimit parameter parses as true. A value of "false" leaves result
		// false, so a later hasLimit can still set it. The return inside the closures only ends
		// that closure's iteration.
		promoNode.benefits.benefit.each { b ->
			if (result) return
			b.parameter.each { p ->
				String attrKey = p["@key"].toString()
				if (attrKey == "hasLimit" && !result) {
					String value = ensureUTF8(p["@value"].toString())
					// Boolean.valueOf yields true only for "true", ignoring case; any other text
					// gives false.
					result = Boolean.valueOf(value)
					return result
				}
			}
		}
		return result
	}

	@Memoized
	@PackageScope
	static String ensureUTF8(String data) {
		try {
			// Reinterprets text decoded as ISO-8859-1 as UTF-8 bytes, e.g. "Ã©" becomes "é". Null
			// and empty input are returned unchanged, and @Memoized caches the result per input
			// string.
			return (data && data.size() > 0) ? new String(data.getBytes("ISO-8859-1"), Charset.forName("UTF-8")) : data
		} catch(Exception ex) {
			return data
		}
	}
}
