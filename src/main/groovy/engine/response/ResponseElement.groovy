/*
 * Holds one response node in one of three forms: an embedded Groovy object, a DOM Element or a
 * JSON-style Map. Each factory fills only its own field and leaves the other two null.
 */
package engine.response

import org.w3c.dom.Element

class ResponseElement {
    //groovy object
    def embElement
    Element xmlElement
    Map jsonElement

    ResponseElement() {
    }

    ResponseElement(Element xmlElement) {
        this.xmlElement = xmlElement
    }

    ResponseElement(Map jsonElement) {
        this.jsonElement = jsonElement
    }

    /**
     * Goes through the no-argument constructor, since no constructor takes an untyped value.
     */
    static ResponseElement typeEmbedded(embElement){
        def relem = new ResponseElement()
        relem.embElement = embElement
        return relem
    }

    static ResponseElement typeXml(Element xmlElement){
        return new ResponseElement(xmlElement)
    }

    static ResponseElement typeJson(Map jsonElement){
        return new ResponseElement(jsonElement)
    }
}
