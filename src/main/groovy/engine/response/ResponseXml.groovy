/*
 * Builds a response as an XML DOM document, wrapping each DOM element in a ResponseElement that
 * callers pass back in as a parent. setHeader must run first: it creates the root "message"
 * element that addOptional, getRoot and createPricesResponse use. List-related methods return
 * empty lists or do nothing, and the add methods ignore their list arguments because each child is
 * appended straight onto its parent element. buildResponse serialises the shared document into the
 * final string.
 */
package engine.response

import catalog.Item

import helpers.XMLWriteHelper

import java.text.SimpleDateFormat

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * XML implementation of IResponse: builds the response as a DOM document.
 */
class ResponseXml implements IResponse {
    /**
     * Created once per instance, and every element the methods below create belongs to this
     * document.
     */
    Document doc = XMLWriteHelper.createDocument()
    /**
     * Stays null until setHeader runs.
     */
    Element root

    public void setAck(int ack) {
    }

    public void setHeader(Map header) {
        // Attached directly under the document node, so the header map is passed to createElement
        // with the "message" element.
        this.root = XMLWriteHelper.createElement(doc, doc, "message", header)
    }

    public ResponseElement addOptional() {
        def optional = XMLWriteHelper.createElement(doc, this.root, "optional")
        return ResponseElement.typeXml(optional)
    }

    public List addOptionalPromo(ResponseElement optional, List optionalList, String name) {
        return []
    }

    public ResponseElement addOptionPromo(ResponseElement optional, List promoList, Map args) {
        // promoList is ignored, and the promo element is appended under the element that
        // optional wraps.
        def promo = XMLWriteHelper.createElement(doc, optional.getXmlElement(), "promo", args)
        return ResponseElement.typeXml(promo)
    }

    public ResponseElement getRoot() {
        return ResponseElement.typeXml(root)
    }

    public ResponseElement createRspElement(ResponseElement parent, String name, Map args) {
        def e = XMLWriteHelper.createElement(doc, parent.getXmlElement(), name, args)
         return ResponseElement.typeXml(e)
    }

    public ResponseElement createRspElement(ResponseElement parent, String name) {
        // An empty map creates the element with no extra data from args.
        return this.createRspElement(parent, name ,[:])
    }

    public List createList(ResponseElement parent, String name) {
        //XML needs no separate list; elements are appended to the parent directly
        return []
    }

    public void addListToParent(ResponseElement parent, String name, List list){
        //Noop method
    }

    public ResponseElement addBenefitApply(ResponseElement parent, List applyList, String name, Map args) {
        // applyList is ignored, and name becomes the element's tag name.
        return createRspElement(parent, name, args)
    }

    public ResponseElement addBenefitApply(ResponseElement parent, List applyList, String name) {
        return this.addBenefitApply(parent, applyList, name, [:])
    }

    public ResponseElement addPromoBenefit(ResponseElement parent, List benefitList, String name, Map args){
        return createRspElement(parent, name, args)
    }

    public void addSuggestion(ResponseElement parent, List suggestions, String name, Map args){
        createRspElement(parent, name, args)
    }

    public void addLimitsBalances(ResponseElement parent, List balancesList, String name, List<Map> listArgs) {

        // Adds one sibling element of that name for each map, in list order, so an empty list
        // adds nothing.
        listArgs.each {Map balanceArgs ->
            createRspElement(parent, name, balanceArgs)
        }
    }

    public void addConditionParticipants(ResponseElement parent, String type, Map args, List list ) {

        createRspElement(parent, type, args)
    }

    public void addComboParticipants(ResponseElement parent, String name, Map args){
        createRspElement(parent, name, args)
    }

    public boolean checkRedeemOptionsAdded(ResponseElement benefit) {
        // Looks only at direct child nodes, not deeper descendants.
        return benefit.getXmlElement().getChildNodes().any{Node child -> child.nodeName == "redeemOptions"}
    }

    public void addRedeemOption(ResponseElement parent, List optionsList, ResponseElement benefit, String name, Map args) {

        createRspElement(parent, name, args)
    }

    public List createRedeemOptionsList(ResponseElement benefit, ResponseElement redeemOptions, String listName){

        // Delegates to createList, so this always returns an empty list.
        return createList(redeemOptions, listName)
    }

    public void setLoyalty(ResponseLoyalty loyalty) {

    }

    public void createPricesResponse(List<Item> items, String name, Date lastDate) {

        //Check if list is empty
        if(!items || items.size() == 0){
            return
        }

        // add custom fields
        Map attributes = [:]
        // A null lastDate gives "-" instead of a formatted timestamp.
        attributes.put("lastUpdate", lastDate != null ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(lastDate) : "-")

        // Uses root, so setHeader must have run before this call.
        Element prices =  XMLWriteHelper.createElement(doc, root, "prices", attributes)

        //Process item list
        for (Item item : items) {
            // Each Item builds its own map, which becomes one item element under prices, in list
            // order.
            Map itemMap = item.buildPriceResponseMap()
            XMLWriteHelper.createElement(doc, prices, "item", itemMap)
        }
    }

    /**
     * Method that converts a document object to a string.
     * @return String of xml
     */
    public Object buildResponse(){

        //Write the document to String
        return XMLWriteHelper.docToString(doc)
    }

}
