/*
 * Builds an EvaluationResponse from an XML reply string. The root element's attributes set the ack
 * code and transaction id. Each child of a root-level loyalty element is routed by its name to a
 * parser that copies the item's XML attributes into a new loyalty object and appends it to the
 * matching list under response.loyalty. Customers go one level deeper, collecting their coupon,
 * loyaltycard and limit sub-elements into the customer's own lists. All methods are static, and
 * each parse call fills a fresh response.
 */
package transactions

import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseLoyalty.LoyaltyCard
import engine.response.ResponseLoyalty.LoyaltyCoupon
import engine.response.ResponseLoyalty.LoyaltyCustomer
import engine.response.ResponseLoyalty.LoyaltyError
import engine.response.ResponseLoyalty.LoyaltyLimit
import engine.response.ResponseLoyalty.LoyaltyStore

import groovy.transform.CompileStatic
import groovy.util.slurpersupport.GPathResult
import groovy.util.slurpersupport.NodeChild

/**
 * Class used to parse response from remote loyalty server.
 * Actually support XML.
 */
@CompileStatic
public class RemoteResponseParser {
	protected int ack = ResponseCodes.OPERATION_OK

	public static EvaluationResponse parse(String remoteResponse) {
		// XmlSlurper throws on malformed XML, so a bad reply fails here before any response
		// exists.
		GPathResult root = new XmlSlurper().parseText(remoteResponse)
		EvaluationResponse response = new EvaluationResponse()
		parseHeader(response, root as NodeChild)

		root.children().each {
			GPathResult tag = it as GPathResult
			// Only direct root children named loyalty are read; if there are several, all of them
			// add to the same response lists.
			if (tag.name() == "loyalty") {
				tag.children().each {  //iterates on loyaltycards / coupons / errors / customers / stores
					GPathResult group = it as GPathResult
					switch (group.name()) {
					case ("loyaltycards") : 
						group.children().each { parseLoyaltyCard(response, it as NodeChild) }
						break
					case ("coupons") :
						group.children().each { parseCoupon(response, it as NodeChild) }
						break
					case ("errors") :
						group.children().each { parseError(response, it as NodeChild) }
						break
					case ("customers") :
						group.children().each { parseCustomer(response, it as NodeChild) }
						break
					case ("stores") :
						group.children().each { parseStores(response, it as NodeChild) }
						break
					// Groups with other names are skipped without error.
					default :
						break
					}
				}
			}			
		}
		return response
	}

	private static def parseHeader(EvaluationResponse er, NodeChild tag) {
		if (!tag) return null
		// A missing ack attribute reads as 0, but a non-numeric value such as "ok" makes toInteger
		// throw; a missing transaction attribute becomes an empty string.
		er.setAck(tag.attributes().get('ack', "0").toString().toInteger())
		er.setTransactionId(tag.attributes().get('transaction','').toString())
	}

	static void parseError(EvaluationResponse er, NodeChild tag) {
		LoyaltyError r = new LoyaltyError()
		r.attributes.putAll(tag.attributes())
		er.loyalty.errors.add(r)
	}

	static void parseCoupon(EvaluationResponse er, NodeChild tag) {
		LoyaltyCoupon r = new LoyaltyCoupon()
		r.attributes.putAll(tag.attributes())
		if (tag.text()) {
			// strip CDATA markers left in the text
			String cdata = tag.text().trim()
			// Example: text "  ![CDATA[ABC]]  " trims to "![CDATA[ABC]]", loses the prefix to give
			// "ABC]]", then drops the last two characters to give "ABC".
			if (cdata.startsWith("![CDATA[")) {
				cdata = cdata - "![CDATA["
			}
			if (cdata.endsWith("]]")) {
				cdata = cdata.substring(0, cdata.length() - 2)
			}
			// Put after putAll, so this value replaces any XML attribute also named cdata.
			r.attributes.put("cdata", cdata)
		}

		er.loyalty.coupons.add(r)
	}

	static void parseLoyaltyCard(EvaluationResponse er, NodeChild tag) {
		LoyaltyCard r = new LoyaltyCard()
		r.attributes.putAll(tag.attributes())
		er.loyalty.loyaltycards.add(r)
	}

	static void parseStores(EvaluationResponse er, NodeChild tag) {
		LoyaltyStore r = new LoyaltyStore()
		r.attributes.putAll(tag.attributes())
		er.loyalty.stores.add(r)
	}

	static void parseCustomer(EvaluationResponse er, NodeChild tag) {
		LoyaltyCustomer customer = new LoyaltyCustomer()
		customer.attributes.putAll(tag.attributes())
		GPathResult result
		if ((result = tag.children()) != null) {
			result.each {
				GPathResult currentSubTag = it as GPathResult
				// Sub-elements with other names fall through with no effect.
				switch (currentSubTag.name()) {
				case ("coupon") :
					customer.coupons.add(parseCustomerCoupon(it as NodeChild))
					break
				case ("loyaltycard") :
					customer.cards.add(parseCustomerLoyaltyCard(it as NodeChild))
					break
				case ("limit") :
					customer.limits.add(parseCustomerLimit(it as NodeChild))
					break
				}
			}
		}
		er.loyalty.customers.add(customer)
	}

	/**
	 * These nested parsers return the object instead of appending it, so parseCustomer decides
	 * which customer list receives it.
	 */
	static LoyaltyCoupon parseCustomerCoupon(NodeChild tag) {
		LoyaltyCoupon r = new LoyaltyCoupon()
		r.attributes.putAll(tag.attributes())
		return r
	}

	static LoyaltyCard parseCustomerLoyaltyCard(NodeChild tag) {
		LoyaltyCard r = new LoyaltyCard()
		r.attributes.putAll(tag.attributes())
		return r
	}

	static LoyaltyLimit parseCustomerLimit(NodeChild tag) {
		LoyaltyLimit r = new LoyaltyLimit()
		r.attributes.putAll(tag.attributes())
		return r
	}
}
