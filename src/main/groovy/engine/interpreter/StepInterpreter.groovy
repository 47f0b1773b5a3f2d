/*
 * Turns an XML step node of nested function elements into Groovy source text. The generated
 * methods build FunctionBase trees whose Simple leaves refer to promotion variables.
 * getAsStringList resets the per-step counters and names the top-level functions through
 * buildMethodCalls and getFunctionCalls. buildFunctionMethods and getFunctionMethods then recurse
 * into the children and emit one method for each non-simple function. Child lists that reach
 * MapInterpreter.getMaxParts are spread over extra split methods collected in extSplitMethods.
 */
package engine.interpreter

import groovy.transform.CompileStatic
import groovy.transform.Memoized
import groovy.transform.PackageScope
import groovy.util.logging.Log
import groovy.util.slurpersupport.NodeChild

import java.nio.charset.StandardCharsets

@Log
@CompileStatic
class StepInterpreter {
    NodeChild stepNode
    Map<String,String> promotionMap
    /**
     * Shared across the whole recursion for one step, so every generated function name within a
     * step is distinct.
     */
    int funcCounter = 1
    /**
     * Only filled while empty, so the first name or Simple text produced for the step wins.
     */
    String entryMethod
    int extCounter = 1
    List<String> extSplitMethods
    /**
     * Lookups are case-sensitive on the raw name attribute; unmapped names fall back to the
     * placeholder in getFunctionName.
     */
    static Map<String, String> functionNameMap = ['ALL':'All', 'CONSUME':'Consume', 'EXCLUDE':'Exclude',
                                                  'MAXDISCOUNT':'MaxDiscount','MINDISCOUNT':'MinDiscount',
                                                  'MAXPOINTS':'MaxPoints', 'MINPOINTS':'MinPoints',
                                                  'OPTION':'Option','IF':'EvaluateIf','IFNOT':'EvaluateIfNot',
                                                  'SIMPLE':'Simple', 'MAXDISCOUNTCOMBINED':'MaxDiscountCombined']

    StepInterpreter(NodeChild stepNode, Map<String, String> promoMap) {
        this.stepNode = stepNode
        this.promotionMap = promoMap
    }

    List<String> getAsStringList(long stepId) {
        // Resetting here lets one instance be reused for several steps, with numbering restarting
        // at 1 and a fresh entry method each time.
        funcCounter = 1
        extSplitMethods = new ArrayList<String>()
        extCounter = 1
        entryMethod = ''
        //create the function to call in step
        List<Pair> kvs = buildMethodCalls(stepNode,stepId)
        List<String> methodCalls = new ArrayList<String>()
        List<String> methods = new ArrayList<String>()
        buildFunctionMethods(kvs, methods, methodCalls, stepId)
        // Result order is the entry call, all function methods concatenated, then all split
        // methods concatenated.
        return [entryMethod,methods.join(""),extSplitMethods.join("")]
    }

    List<Pair> buildMethodCalls(NodeChild function, long stepId) {
        def kvs = new ArrayList<Pair>()
        // Each direct function child yields zero or one Pair, kept in document order.
        function['function'].collect { NodeChild fi ->
            // functions without a mapped promotion yield no calls
            kvs.addAll(getFunctionCalls(fi, stepId) ?: [])
        }
        return kvs
    }

    void buildFunctionMethods(List<Pair> kvs, List<String> fMethods, List<String> methodCalls, long stepId) {
        kvs.each{
            // Simple pairs already hold finished constructor text, so only named functions get a
            // call line and a generated method.
            if (it.k.contains('new Simple')) {
                methodCalls.add(it.k)
            } else {
                methodCalls.add("            " + it.k + "(),\n")
                getFunctionMethods(it.k, it.v, fMethods, stepId)
            }
        }
    }

    List getFunctionCalls(NodeChild function, long stepId = 0){
        def kvs = new ArrayList<Pair>()
        if (function['@name'].toString().toLowerCase() != 'simple') {
            // For example, stepId 7 with funcCounter at 3 gives func_7_3, and the counter moves on
            // to 4.
            String strfunc = sprintf("func_%d_%s", stepId, funcCounter++)
            if (entryMethod.size() == 0) entryMethod = strfunc + "()"
            def kv = new Pair(strfunc, function)
            kvs.add(kv)
            return kvs
        } else {
            // The promotion name goes through ensureUTF8 before lookup; a name with no mapping
            // renders as pnull and produces no Pair.
            String pStr = "p${promotionMap.get(this.ensureUTF8(function['promotion-usage']['@name'].toString()))}"
            if (!pStr.equalsIgnoreCase('pnull')) {
                def kv = new Pair("            new Simple(" + pStr + "),\n",function)
                kvs.add(kv)
                if (entryMethod.size()==0) entryMethod = kv.k
                return kvs
            }
        }
        return null
    }

    void getFunctionMethods( String strfunc, NodeChild function, List<String> fMethods, long stepId = 0) {
        String newFunction
        if (function['@name'].toString().toLowerCase() != 'simple') {
            newFunction = "new ${getFunctionName(function['@name'].toString())}()\n"

            // The newline-terminated form is set only when getFunctionCalls has not already set
            // the entry method.
            if (entryMethod.size() == 0) entryMethod = strfunc + "()\n"
            fMethods.add("    FunctionBase " + strfunc + "(){\n")
            fMethods.add("        FunctionBase " + strfunc + " = " + newFunction)
            //below is used to send when needs to be split among methods
            List<String> fMethodsInner = new ArrayList<String>()
            List<String> fMethodCallsInner= new ArrayList<String>()
            //list of functions that has to be called from current function
            List<Pair> kvs = buildMethodCalls(function, stepId)

            //find child functions that has to be called from this one
            if (kvs.size() < MapInterpreter.getMaxParts()) {
                buildFunctionMethods(kvs, fMethodsInner, fMethodCallsInner, stepId)
                if (fMethodCallsInner.size() > 0) {
                    fMethods.add("        " + strfunc + ".addToChildren(\n")
                    fMethods.addAll(fMethodCallsInner)
                    fMethods.add('        )\n')
                }
            } else {
                // With a limit of 10 and 23 children, collate gives sublists of 10, 10 and 3, each
                // placed in its own split method that receives the parent FunctionBase.
                List<List<Pair>> subLists = kvs.collate(MapInterpreter.getMaxParts())
                subLists.each{ List<Pair> subList ->
                    fMethodCallsInner = new ArrayList<String>()
                    buildFunctionMethods(subList, fMethodsInner, fMethodCallsInner, stepId)
                    if (fMethodCallsInner.size() > 0) {
                        // extCounter is shared for the whole step, so split names stay distinct
                        // even across different parent functions.
                        String splitMethod = strfunc + "_split_" + extCounter++
                        this.extSplitMethods.add("   void " + splitMethod + "(FunctionBase fbase){\n")
                        this.extSplitMethods.add('      fbase.addToChildren (\n')
                        this.extSplitMethods.addAll(fMethodCallsInner)
                        this.extSplitMethods.add('      )\n')
                        this.extSplitMethods.add('   }\n\n')

                        fMethods.add("        " + splitMethod + "(" + strfunc + ")\n")
                    }
                }
            }

            //Find out if there are simple functions in this function
            List simpleCalls = function['promotion-usage'].collect { NodeChild pu ->
                "          new Simple(p${promotionMap.get(this.ensureUTF8(pu['@name'].toString()))}),\n"
            }

            // Promotion usages placed directly under this function become Simple leaves, added
            // after the child functions.
            if (simpleCalls.size()>0) {
                fMethods.add("        " + strfunc + ".addToChildren(\n")
                fMethods.addAll([simpleCalls.join("")])
                fMethods.add('        )\n')
            }

            fMethods.add("        return " + strfunc + "\n")
            fMethods.add('    }\n\n')
            // Child methods are appended after this method's closing brace, so the generated
            // methods sit side by side rather than nested.
            fMethods.addAll(fMethodsInner)
        } else {
            String pStr = "p${promotionMap.get(this.ensureUTF8(function['promotion-usage']['@name'].toString()))}"
            if (!pStr.equalsIgnoreCase('pnull')) {
               fMethods.add("            new Simple(" + pStr + "),\n")
            }
        }
    }

    String getFunctionName(String mapFunctionName) {
        return functionNameMap.get(mapFunctionName,"FuncionNoDefinida")
    }

    @PackageScope
    @Memoized
    static String ensureUTF8(String data) {
        try {
            // Re-decodes the string's bytes from the platform default charset as UTF-8. Results
            // are memoized per input, and null or empty input is returned unchanged, as is input
            // whose conversion throws.
            return (data && data.size() > 0) ? new String(data.getBytes(), StandardCharsets.UTF_8) : data
        } catch (Exception ex) {
            return data
        }
    }

    /**
     * Pairs the generated function name, or the finished Simple constructor text, with the XML
     * node it came from.
     */
    class Pair{
        public String k
        public NodeChild v

        public Pair(String k, NodeChild v) {
            this.k = k
            this.v = v
        }
    }
}
