/*
 * Shared GroovyClassLoader for the classes generated from the promotion maps: promotions
 * (P<id>), condition bases (PBC<id>) and map parts (Map<key>_<i>Base, Map<key>). It keeps which
 * sources each map uses, so MapReader can save that table as index.dat and remove unused sources.
 * With compiled maps or generateSources, every source is also written to the compiled directory.
 */
package dynamic

import cache.Configuration

import groovy.lang.Singleton
import groovy.util.logging.Log

@Log
@Singleton
class DynamicClassLoader {

    GroovyClassLoader loader = new GroovyClassLoader(DynamicClassLoader.classLoader)

    boolean generateSources = false

    Set<String> promotionsLoaded = Collections.synchronizedSet(new HashSet<String>())

    Set<String> conditionBaseLoaded = Collections.synchronizedSet(new HashSet<String>())

    Map<String, Set<String>> classesForMap = Collections.synchronizedMap(new HashMap<String, Set<String>>())

    void addPromotionToClassLoader(String source, def promotionInterpreter, String keyMap) {
        String id = promotionInterpreter.identification()
        addSource(source, "P${id}", keyMap, promotionsLoaded.add(id))
    }

    void addConditionBaseToClassLoader(String source, def conditionBaseInterpreter, String keyMap) {
        String id = conditionBaseInterpreter.identification()
        addSource(source, "PBC${id}", keyMap, conditionBaseLoaded.add(id))
    }

    Class addMapToClassLoader(String source, String className, String keyMap) {
        addSource(source, "Map${className}", keyMap, true)
    }

    def createPromotion(String className) {
        loader.loadClass(className).newInstance().createPromotion()
    }

    def createConditionBase(String className) {
        loader.loadClass(className).newInstance()
    }

    /**
     * Parses the source unless an earlier map already loaded it, and records it for the map.
     */
    private synchronized Class addSource(String source, String className, String keyMap, boolean isNew) {
        Set<String> sources = classesForMap.get(keyMap)
        if (sources == null) {
            sources = new HashSet<String>()
            classesForMap.put(keyMap, sources)
        }
        sources.add(className)
        if (!isNew) return loader.loadClass(className)
        if (generateSources || Configuration.compiled) {
            File dir = new File(Configuration.compiledDirectory ?: 'compiled')
            dir.mkdirs()
            new File(dir, "${className}.groovy").setText(source)
        }
        return loader.parseClass(source, "${className}.groovy")
    }
}
