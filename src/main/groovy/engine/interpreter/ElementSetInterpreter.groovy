/*
 * Turns an XML set definition into Groovy source text that filters one element type on a ticket.
 * The constructor fixes the element type and the escaped name from the node. Once `code` has been
 * assigned, getSetCode emits a per-element predicate, built by recursing through getSetBooleanCode
 * and getSetSimpleCode, plus ticket-level any, findAll and find wrappers that reuse it. Building
 * the predicate also records whether a union appeared, which getIsUnionBenefitAppliedElement reads
 * afterwards.
 */
package engine.interpreter

import enums.Operator

import groovy.transform.CompileStatic
import groovy.util.logging.Log
import groovy.util.slurpersupport.NodeChild

import helpers.ExceptionHelper
import helpers.StringCodeHelper

/***
La función de esta clase es generar el código para filtrar la existencia, la lista de existencias y separar
en filtros (find) cada grupo de elemento que cumplen con una condicion de un conjunto o una lógica entre conjuntos
(booleana).

Un Set puede ser de items (i), de monomedios (m), de combos (cb), compras ejemplo: (i, i), (i, (y i), (x i)), etc.

************
- setNode <CONJUNTO BOOLEANO>: definición del xml de un conjunto
- name: Nombre del conjunto
- code: código del filtro con su condición para el conjunto
- itemCondition: filtro del conjunto para elementos beneficiados (util para custom condition)
 *************
 */
@Log
@CompileStatic
public class ElementSetInterpreter {

    /**
     * Root set node, which getSetCode walks again each time it is called.
     */
    NodeChild setNode
    String elementType
    String name
    /**
     * Suffix joined into every generated method name (set, setAll, find, all). The constructor
     * does not fill it, so it must be assigned before getSetCode runs.
     */
    String code
    /**
     * Stays null unless getSetCode runs for an item set, in which case it holds the source for
     * getAllBenefitedItems.
     */
    String itemCondition = null
    /**
     * Becomes true once getSetBooleanCode meets a union node and is never reset, so it is only
     * meaningful after getSetCode.
     */
    boolean isUnion = false
    boolean isBenefitAppliedElement = false

    //operadores logicos para diferentes tipos de conjunto
    static final Map<String, String> joinSymbol = [ intersection: " && ", union: " || ", difference: " && !" ]

    ElementSetInterpreter(NodeChild setNode) {
        this.setNode = setNode
        elementType = getElementSetTypeName(setNode)
        name = StringCodeHelper.getSetEscapedValue( setNode[ "@name" ].toString() )
    }

    /**
     * Obtener el tipo de elemento para el Conjunto (item, mono, combo)
     * @param set
     */
    static String getElementSetTypeName( NodeChild set ) {
        // Follows only the first child at each level, so a union whose first child is a leaf of
        // type item yields "item" and the other branches are not inspected.
        NodeChild deepest = set
        while ( !deepest.children( ).isEmpty( ) ) {
            deepest = deepest.children( ).first( ) as NodeChild
        }
        return deepest["@type"].toString()
    }

    @Override
    String toString() {
        // Regenerates the whole source on each call, which can set isUnion as a side effect.
        this.getSetCode()
    }

    String getSetCode( ) {
        /* Estoy armando el condicional para filtrar los conjuntos */
        String elementClass = elementType.capitalize( )
        // Closure text taking a key and an element, so the ticket collection is walked as a map
        // keyed by Integer. Each element is tested by the generated per-element set method.
        String condition = "{Integer i, $elementClass $elementType->set$code($elementType)}"
        /* sufijo 's' para registros múltiples (items, monos, combos) */
        String elements = elementType + "s"

        // Only item sets get the extra benefited-items accessor; for other types itemCondition
        // keeps its null value.
        if ( elementType.equalsIgnoreCase("item") ) {
            itemCondition = """    /* retorna la lista de items beneficiados */ 
    Collection<$elementClass> getAllBenefitedItems(Ticket ticket){
        return ticket.$elements .findAll $condition .values()
    }\n\n"""
        }

        try{
            // The boolean expression is evaluated while this string is built, so a failure in it
            // is caught and logged here. find wraps only the first match in a new Ticket and all
            // wraps every match; both return null when nothing matches.
            return """    boolean set$code($elementClass $elementType){
        return ${ getSetBooleanCode( setNode ) }
    }

    boolean set$code(Ticket ticket){
        return ticket.$elements .any $condition
    }

    Collection<$elementClass> setAll$code(Ticket ticket){
        return ticket.$elements .findAll $condition .values()
    }

    Ticket find$code(Ticket ticket){
        Map.Entry<Integer, $elementClass> elem = ticket.$elements .find $condition
        return elem ? new Ticket($elements: [(elem.key): elem.value]) : null
    }

    Ticket all$code(Ticket ticket){
        Map<Integer, $elementClass> elems = ticket.$elements .findAll $condition
        return elems ? new Ticket($elements: elems) : null
    }\n\n"""    
        }catch( Exception ex ){
            log.severe( "getSetCode" )
            throw ex
        }
    }

    /**
     * Obtener la condición Lógica del Conjunto Booleano (Objeto referencia a uno o más items, monomedios, combos o subcombos)
     * Puede ser un conjunto simple o un conjunto Booleano (Unión, intersección o diferencia de conjuntos simples)
     * @param set
     */
    String getSetBooleanCode( NodeChild set ){
        try{
            String type = set[ "@type" ].toString() //tipo del conjunto

            if ( type in [ "intersection", "union", "difference" ] ) {
                if ( type == "union" ) {
                    isUnion = true
                }
                // Each child set is parenthesised and joined by the operator. With difference, "
                // && !" negates every child after the first, so children a, b, c give "( (a) &&
                // !(b) && !(c) )".
                return sprintf( "( %s )", set[ "set" ].collect{ NodeChild nc -> "(" + getSetBooleanCode( nc ) + ")" }.join( joinSymbol[ type ] ) )
            } 
            // Any other type, including an empty one, is treated as a leaf.
            return getSetSimpleCode( set ) //retornamos un set simple 
        } catch( Exception ex ) {
            log.severe( "getSetBooleanCode: " + ExceptionHelper.stacktrace( ex ) )
            throw ex
        }
    }

    /**
     * Obtener la condición del conjunto simple (Objeto referencia a primer nivel de nodo: item,mono,combo)
     * @param set
     */
    String getSetSimpleCode( NodeChild set ){
        try{
            // Uses this node's own type rather than the field, which shadows it here.
            String elementType = set[ "@type" ].toString()
            String value = set[ "@value" ].toString().toLowerCase()
            String attribute = set[ "@attribute" ].toString()
            String comparator = set[ "@comparator" ].toString()

            // A missing or empty value turns the set into a pure existence test, such as "item !=
            // null", ignoring attribute and comparator.
            if( value == "" ){
                return elementType + " != null"
            }

            // With no comparator given, the Into operator is used.
            if( comparator == "" ){
                comparator = "Into"
            } 

            // Operator.of maps the comparator name to an operator, which renders the final
            // expression from type, attribute and value.
            return Operator.of( comparator ).getSentence( elementType, attribute, value )

        }catch( Exception ex ){
            // Logs the node's raw attributes, so an empty comparator shows as empty even after it
            // was defaulted.
            log.severe( "getSetSimpleCode:" +
                    "Type:${ set[ '@type' ].toString()}->Value:${ set[ '@value' ].toString()}->" +
                    "${ set[ '@attribute' ].toString()}->Comparator:${ set[ '@comparator' ].toString()}" )
            throw ex
        }
    }

    /**
     * Determinar si el conjunto es sobre el elemento de Benefit Applied
     * y si se esta usando el Tipo (Unión) de operador booleano entre conjuntos
     */
    boolean getIsUnionBenefitAppliedElement(){
        // True only when the flag has been set and a union was met during generation.
        return isBenefitAppliedElement && isUnion
    }
}
