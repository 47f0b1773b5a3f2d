/*
 * Runs the map loading loop: it restores compiled classes from disk, then on each cycle it scans
 * the map directory, compiles new or changed map XML files into classes, and puts them in the maps
 * cache, activating those whose dates are valid. The `fileList` field is the shared record of map
 * states. The directory scan rebuilds it, `addMapToCache` and `removeExpiredMap` change it, and
 * `writeFileIndex` and `cleanMapMemory` read it. On each cycle, promotion update files (`.upd`)
 * are applied before the map scan, so that rewritten map XML files are picked up in the same
 * cycle. Compiled sources and their `index.dat` let a restart skip recompiling, except in
 * debugging mode.
 */
package maps.loader

import cache.CacheDataManager
import cache.Configuration

import dynamic.DynamicClassLoader

import engine.interpreter.InterpreterManager
import engine.interpreter.MapInterpreter
import engine.interpreter.PromotionConditionBaseInterpreter
import engine.interpreter.PromotionInterpreter
import engine.promotion.PromotionBase

import enums.MapStatus

import groovy.io.FileType
import groovy.time.TimeCategory
import groovy.transform.PackageScope
import groovy.lang.Singleton
import groovy.util.logging.Log
import groovy.xml.XmlUtil

import helpers.ExceptionHelper
import helpers.FileHelper
import helpers.LogHelper
import helpers.XMLWriteHelper
import helpers.ZipHelper

import java.time.Duration
import java.time.Instant
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.regex.Pattern

import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory

import maps.MapBase
import maps.MapState
import maps.PromotionState

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

import stock.StockReader

@Singleton(strict=false)
@Log
class MapReader {

    /**
     * State of each map file, keyed by keyMap. `loadMapsFromDirectory` rebuilds it on each scan
     * but reuses the existing `MapState` objects, so status and reload flags carry over from one
     * cycle to the next.
     */
    Map<String,MapState> fileList = [:]
    /**
     * Generated source of the last main map class. It is logged when a cycle fails in debugging
     * mode and at FINEST after a load.
     */
    String lastMapString
    ArrayList<String>  lastMapStringExt
    /**
     * `==~` must match the whole name: "120.xml" or "7.XML" match, while "map1.xml" and
     * "1.xml.bak" do not.
     */
    static final Pattern regexXML = ~"(?i)\\d+\\.xml"
    /**
     * Whole-name match of hex digits plus ".upd", ignoring case. For example "1a2F.upd" matches
     * and "x1.upd" does not.
     */
    static final Pattern regexUPD = ~"(?i)[0-9a-fA-F]+\\.upd"

    /**
     * One builder is shared by map interpretation, promotion tag replacement and update node
     * parsing, so all map XML goes through the same settings.
     */
    DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().with {
        // sin resolucion de entidades externas en los XML de mapas
        setFeature("http://xml.org/sax/features/external-general-entities", false)
        setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        newDocumentBuilder()
    }

    /**
     * Start of the current garbage collection interval; it is reset each time `executeGC` runs.
     */
    Instant gcTimer = Instant.now()
    /**
     * Starts at construction time, so a logging properties file modified before startup does not
     * trigger a reload.
     */
    long lastLogConfigChange = System.currentTimeMillis()

    /**
     * Carga todos los archivos con extension .xml en el directorio de mapas ${Configuration.mapDirectory}
     */
    def loadMaps(){
        // Debugging mode always recompiles from XML. Otherwise the class index is restored before
        // the compiled sources are loaded.
        if(!Configuration.debugging){
            loadCompiledMapsIndex()
            loadCompiledMaps()
        }
        // One-off delay before the first scan; `loaderDelay` skips it in simulation or promotion
        // cache mode.
        loaderDelay(Configuration.getLoaderStartDelay())
        while(Configuration.isContinueReading()){
            checkLoggingProperties()
            // While POS control has loading paused, the loop only sleeps 10 seconds and checks
            // again, without scanning or sleeping for `mapCheck`.
            if(Configuration.enablePosControl && Configuration.mapsLoadPaused){
                try{
                    Thread.sleep(10 * 1000) //sleep 10 seconds
                } catch (Exception ex){
                    //nada que hacer
                }
                continue
            }
            log.warning("Verificando mapas nuevos..")
            try{
                // Update files run first. They write new "<version>.xml" files next to the `.upd`
                // file, and the scan that follows registers those files.
                loadPromoUpdatesFromDirectory()
                loadMapsFromDirectory()
                // Sorting `values()` with a closure builds a new list, so `removeExpiredMap` can
                // delete from `fileList` during the loop. Higher indexes go first: indexes 3, 10
                // and 7 are processed as 10, 7, 3.
                fileList.values().sort{ -it.getIndex() }.each{ MapState ms ->
                    if( this.addMapToCache(ms.getKeyMap()) ){
                        Configuration.setMapActiveReady(true)
                    }
                    //mantenimiento de mapas inactivos expirados
                    if(ms.getStatus() == MapStatus.INACTIVE && this.fileList.get(ms.getKeyMap()).isForRemoval()) {
                        removeExpiredMap(ms)
                    }
                    // An inactive map stays in the maps cache but is taken out of the active set,
                    // using its version so that only that copy is removed.
                    if(ms.getStatus() == MapStatus.INACTIVE){
                        //Desactivo el mapa en cache de mapas activos, cuando se inactiva
                        MapBase cachedMap = CacheDataManager.getMaps().get(ms.getKeyMap())
                        if(cachedMap){
                            if( CacheDataManager.removeIfActive(ms.getKeyMap(), cachedMap.getMapVersion() ) ){
                                log.info("Desactivando mapa activo: ${ms.getKeyMap()}")
                            }
                        }
                    }
                } //each
                // Runs after every state has been processed, so maps whose files vanished from
                // this scan are evicted.
                this.cleanMapMemory()

                Configuration.loadedOk = true
                // Both indexes are rewritten on every successful cycle, after the cache reflects
                // the new scan.
                this.writeFileIndex()
                this.writeCompiledMapsIndex()

                StockReader.getInstance().checkStock()

                // Garbage collection is forced at most once per hour (3600 seconds), checked at
                // the end of each cycle.
                if(Configuration.isIsGCEnabled()){
                    Duration interval = Duration.between(gcTimer,Instant.now())
                    if(interval.getSeconds() > 60*60){
                        LogHelper.executeGC()
                        gcTimer = Instant.now()
                    }
                }

            }catch(Exception ex ){
                log.severe "MapReader.loadMaps->$ex.message"
                if(Configuration.getDebugging()) {
                    log.severe lastMapString
                }
                log.severe ExceptionHelper.stacktrace(ex)
                // In simulation the error propagates and ends the loop, so a failed load does not
                // look like a good start.
                if(Configuration.isIsSimulationEngine()) { //si estamos probando o simulando no seguimos aparentando que arranco bien
                    throw ex
                }
            }

            // A simulation engine runs exactly one cycle.
            if( Configuration.isIsSimulationEngine() ) {
                break
            }

            // `mapCheck` is in milliseconds; it is divided by 1000 only for the log message.
            log.warning("Sleeping ${Configuration.getMapCheck()/1000} seconds")
            try{
                Thread.sleep(Configuration.getMapCheck())
            } catch (Exception ex){
                //nada que hacer
            }
        }
    }

    /**
     * Evicts every cached map whose key is no longer in `fileList`. Each one is first removed from
     * the active set, matched by version. Then `retainAll` drops them from the maps cache after
     * the iteration, so the map is not changed while it is being walked.
     */
    void cleanMapMemory(){
        try{
          CacheDataManager.getMaps().each{ k, mb ->
              if( !fileList.containsKey(k)  ){
                  log.info("el mapa $k ha sido removido, eliminando de memoria")
                  MapBase cachedMap = CacheDataManager.getMaps().get(k)
                  if(cachedMap){
                      if( CacheDataManager.removeIfActive(k, cachedMap.getMapVersion()) ){
                          log.info("Desactivando mapa activo: ${k}")
                      }
                  }
              }
          }
          CacheDataManager.getMaps().keySet().retainAll(fileList.keySet())
        } catch (Exception ex){
            log.severe "MapReader.cleanMapMemory ${ex.message}"
        }
    }

    /**
     * Registra el estado de cada mapa del directorio de mapas
     */
    void loadMapsFromDirectory(){
        Map<String,MapState> newFileList = [:]
        File parent = new File( Configuration.getMapDirectory() )
        parent.eachFileRecurse(FileType.FILES){ File file ->
            boolean hasToLoad = Configuration.getMapsToLoad().isEmpty() || (file.getName().take(file.getName().lastIndexOf('.')).toString() in Configuration.getMapsToLoad())
            if (hasToLoad) {
                // Zip files are replaced by their extracted file before the key is derived, so the
                // key comes from the unzipped name and path.
                file = unzipIfNecessary(file)
                String keyMap = Configuration.getMapKeyFromFilePath(FileHelper.getRelativePath(parent,file))
                if(file.getName() ==~ regexXML) {
                    // `regexXML` guarantees the part before the first dot is all digits; this
                    // number is the map's index used for ordering and removal.
                    Integer mapNumber = file.getName().split("\\.")[0].toInteger()
                    // An existing state is kept, so its status and reload flag survive. A new key
                    // gets a `MapState` coerced from the map literal.
                    MapState ms = fileList.get(keyMap) ?: [keyMap: keyMap,
                                                           index: mapNumber,
                                                           filePath: file.getAbsolutePath(),
                    ]
                    newFileList.put(keyMap,ms)
                }
            }
        }
        // Replacing the field drops the state of files that disappeared; `cleanMapMemory` later
        // evicts their cached maps.
        this.fileList = newFileList
        // Pruning of surplus maps runs when non-simulated maps are to be removed, or in simulation
        // when simulated maps are to be removed.
        if( Configuration.isRemoveNonSimMaps() || ( Configuration.isIsSimulationEngine() && Configuration.isRemoveSimulatedMaps() ) ){
            this.markSimulatedMapsForRemoval()
        }
    }

    /**
     * Returns the extracted file in place of a zip archive and deletes the archive, so the next
     * scan sees only the extracted file.
     */
    protected File unzipIfNecessary(File file){
        if(ZipHelper.isZipFile(file)){
            File newFile = ZipHelper.unZipIt(file)
            file.delete()
            return newFile
        } else {
            return file
        }
    }

    /**
     * Agrega un Mapa al cache de maps (as known as Mapas Pendientes)
     * si la fecha esta vigente, el mapa sera activado para su uso
     * @param keyMap Mapa a agregar
     * @return false si el mapa es invalido o no pudo agregarse al cache
     */
    boolean addMapToCache(String keyMap){
        // The file is rebuilt from the key rather than taken from `MapState.filePath`; both point
        // into the map directory.
        File mapFile = new File(Configuration.getMapDirectory(), Configuration.getRelativePathFromKeyMap(keyMap))
        // `check()` refreshes the state before its status and flags are read below.
        this.fileList.get(keyMap).check()
        MapState mapState = this.fileList.get(keyMap)
        if( CacheDataManager.getMaps().containsKey(keyMap) ){
            File f = new File(mapState.getFilePath())
            Date loadedDate = CacheDataManager.getMaps().get(keyMap).getLoadedDate()
            // A cached instance loaded after the file's last change means the file is unchanged,
            // so `needReload` is cleared and no recompile happens.
            if(loadedDate.getTime() > f.lastModified()){
                mapState.setNeedReload(false)
            }
        }

        // Only ACTIVE or INACTIVE maps are compiled, and only when they are not cached yet or need
        // a reload. Other cases fall through to the activation check at the end.
        if( (mapState.getStatus() == MapStatus.ACTIVE
          || mapState.getStatus() == MapStatus.INACTIVE ) && !(CacheDataManager.getMaps().containsKey(keyMap) && !mapState.isNeedReload())){
            try{
                log.info("processing map file: ${mapFile} ... ")
                Date timeStart = new Date()
                // The flag is cleared before compiling; a failure marks the map INVALID through
                // `informInvalidMap` instead of retrying.
                mapState.setNeedReload(false)
                MapInterpreter mapInterpreter = InterpreterManager.newMapInterpreter(mapFile,keyMap)
                this.lastMapString = mapInterpreter.buildClassCode(this.dBuilder)
                this.lastMapStringExt = mapInterpreter.buildClassCodeExt()
                // Promotion classes are compiled before the map classes, with a configured delay
                // after each one; hardcoded promotions produce no class.
                for (PromotionInterpreter promotionInterpreter : mapInterpreter.getPromotionInterpreters()) {
                    if (!promotionInterpreter.isHardcoded()) { //si es hardcoded no hay promocion
                        String promotionClass = promotionInterpreter.getGroovyCode()
                        DynamicClassLoader.getInstance().addPromotionToClassLoader(promotionClass, promotionInterpreter, keyMap)
                        if (log.isLoggable(Level.FINEST)) {
                            log.finest "pomotion: $promotionInterpreter.name"
                            log.finest promotionClass
                        }
                        this.loaderDelay(  Configuration.getLoaderDelay() )
                    }
                }
                // Condition base classes are also compiled before the map class, one delay after
                // each.
                for (PromotionConditionBaseInterpreter conditionBaseInterpreter : mapInterpreter.getPromotionConditionBaseInterpreters()) {
                    String promotionConditionBaseClass = conditionBaseInterpreter.getGroovyCode()
                    DynamicClassLoader.getInstance().addConditionBaseToClassLoader(promotionConditionBaseClass,conditionBaseInterpreter,keyMap)
                    if (log.isLoggable(Level.FINEST)) {
                        log.finest "Loading Condicion Base: $conditionBaseInterpreter.name"
                        log.finest promotionConditionBaseClass
                    }
                    this.loaderDelay(  Configuration.getLoaderDelay() )
                }
                // An empty generated source skips compiling and reaches the activation check at
                // the end, as for a cached map.
                if(this.lastMapString != ""){
                    if(this.lastMapStringExt!=null && this.lastMapStringExt.size()>0){
                        // Each extra source is compiled as class "<keyMap>_<i>Base" (for example
                        // "12_0Base") before the main class.
                        for(int i=0;i<this.lastMapStringExt.size();i++){
                            Class mapClass2 = DynamicClassLoader.getInstance().addMapToClassLoader(this.lastMapStringExt.get(i),keyMap+"_"+i+"Base", keyMap)
                            MapBase mapInstance2 = mapClass2.newInstance() as MapBase
                        }
                        this.loaderDelay(  Configuration.getLoaderDelay() )
                    }
                    Class mapClass = DynamicClassLoader.getInstance().addMapToClassLoader(this.lastMapString,keyMap, keyMap)
                    MapBase mapInstance = mapClass.newInstance() as MapBase
                    mapInstance.setLoadedDate(new Date())
                    // A full cache rejects a new key; the map is not activated and false is
                    // returned without marking it INVALID.
                    if( !assignMapInstanceToCache(keyMap, mapInstance) ){
                        return false
                    }
                    log.info("$mapFile OK [Compiling time: ${TimeCategory.minus(new Date(),timeStart)}]")
                    // The new instance becomes active only when `isDateOK()` holds; otherwise it
                    // waits in the maps cache.
                    if(fileList.get(keyMap).isDateOK()){
                        CacheDataManager.setActive(keyMap, mapInstance)
                    }
                    if (log.isLoggable(Level.FINEST)) {
                        log.finest( "map=${mapInterpreter.key}" )
                        log.finest lastMapString
                    }
                    return true
                }
            } catch(Exception ex){
                log.severe "keymap = ${keyMap}\n${ex.message}"
                this.informInvalidMap( mapFile, keyMap )
                return false
            }
        } else if (mapState.getStatus() == MapStatus.INVALID){
            this.informInvalidMap(mapFile, keyMap)
            return false
        }
        // Reached for maps already cached and unchanged, or with empty generated code. They are
        // activated when their dates are valid and their version is not older than the parent's
        // "maxActive" entry. For example, with maxActive version 5, version 7 is activated and
        // version 3 is not.
        MapBase mapInstance = CacheDataManager.getMaps().get(keyMap)
        if(mapInstance && fileList.get(keyMap).isDateOK()){
            MapBase maxActive = CacheDataManager.getActiveMap().get(Configuration.parentKey(keyMap) + "maxActive")
            if( !maxActive || maxActive.getMapVersion() <= mapInstance.getMapVersion() ){
                CacheDataManager.setActive(keyMap, mapInstance)
            }
        }

        return true

    }

    /**
     * Marking INVALID makes later cycles take the INVALID branch of `addMapToCache` instead of
     * compiling again.
     */
    protected void informInvalidMap(File wrongMap, String keyMap) {
        log.severe( "El mapa no es válido:$wrongMap" )
        fileList.get(keyMap).setStatus(MapStatus.INVALID)
        this.moveWrongMap(wrongMap)
    }

    private void moveWrongMap(File wrongMap){
        try{
            // The destination mirrors the file's relative path under an "error" directory next to
            // the map directory: "<mapDir>/a/12.xml" goes to "<mapDir>/../error/a/12.xml".
            File destFile = new File(Configuration.getMapDirectory(), "../error/" + FileHelper.getRelativePath( new File(Configuration.getMapDirectory()), wrongMap ) )
            destFile.getParentFile().mkdirs()
            wrongMap.renameTo(destFile)
        }catch(Exception ex){
            log.severe "Error al copiar archivo: $ex.message"
        }
    }

    /**
     * Deletes the map file. Only if the delete succeeds does it drop the key from the maps cache
     * and `fileList`, and delete compiled sources no other map uses. A failed delete leaves
     * everything in place.
     */
    @PackageScope
    final void removeExpiredMap(MapState mapState){
        try{
            log.info "--> ${mapState.getFilePath()}"
            File mapFile = new File(Configuration.getMapDirectory(), Configuration.getRelativePathFromKeyMap(mapState.getKeyMap()))
            if(mapFile.delete()){
                if( CacheDataManager.getMaps().containsKey(mapState.getKeyMap()) ){
                    CacheDataManager.getMaps().remove(mapState.getKeyMap())
                }
                if(this.fileList.containsKey(mapState.getKeyMap())){
                    this.fileList.remove(mapState.getKeyMap())
                }
                log.info "<--Removido ${mapState.getFilePath()}"
                this.removeExpiredCompiledMaps(mapState.getKeyMap())
            } else {
                log.info "<--Error al borrar el archivo ${mapState.getFilePath()}"
            }
        }catch(Exception ex){
            log.severe "<--Error al remover mapa: $ex.message"
        }
    }

    /**
     * Unknown keys report NOT_EXISTS instead of null.
     */
    MapStatus checkStatusById(String map){
        return this.fileList.containsKey(map) ? this.fileList.get(map).getStatus() : MapStatus.NOT_EXISTS
    }

    /**
     * Overwrites "index.xml" each cycle in the configured index directory (made when missing), or in the working
     * directory when that setting is empty. Each `MapState` writes its own entry under a "list"
     * root.
     */
    void writeFileIndex(){
        File fileIndex = null
        if(Configuration.getIndexDirectory() != ""){
            fileIndex = new File(Configuration.getIndexDirectory(),"index.xml")
            fileIndex.getParentFile().mkdirs()
        } else {
            fileIndex = new File("index.xml")
        }
        Document doc = XMLWriteHelper.createDocument()
        Element list = XMLWriteHelper.createElement(doc,doc,"list")
        this.fileList.each{ String key, MapState state ->
            state.storeInDoc(doc,list)
        }
        fileIndex.write( XMLWriteHelper.docToString(doc) )
    }

    /**
     * marca para eliminar los mapas simulados sobrantes:
     * agrupa los mapas por clave padre y elimina los de menor indice que exceden el maximo
     */
    void markSimulatedMapsForRemoval(){
        // Example: with threshold 10 and max 5, a parent with 12 maps exceeds the threshold, so 12
        // - 5 = 7 maps with the lowest indexes are removed. With 10 maps nothing happens, because
        // the count must be greater than the threshold.
        try{
            Map groupedByParent = this.fileList.groupBy{ Configuration.parentKey(it.value.getKeyMap()) }
            if(groupedByParent != null){
                // `parentMaps` is the group for one parent key; removals go through
                // `removeExpiredMap` on the `fileList` field.
                groupedByParent.each{ path, parentMaps ->
                    int count = parentMaps.size()
                    if(count > Configuration.getSimulatedMapsThreshold()){
                        Long toRemove = count - Configuration.getSimulatedMapsMax()
                        // Groovy truth: a zero count to remove skips the group, and the inner
                        // check stops removing once the counter reaches zero.
                        if(toRemove){
                            log.fine "removiendo ${toRemove} mapas anteriores..."
                            parentMaps.values().sort{ it -> it.getIndex() }?.each{ ms ->
                                if(toRemove){
                                    log.info "Marccando para remover: ${ms.getFilePath()}"
                                    this.removeExpiredMap(ms)
                                    toRemove--
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception ex ){
            log.severe "<-- Error: $ex.message"
        }
    }

    /**
     * Collects valid `.upd` files from the map directory. Only the first file found for a key is
     * kept. It applies them only when there is at least one, and logs any failure instead of
     * stopping the loop.
     */
    void loadPromoUpdatesFromDirectory(){
        try{
            Map<String, PromotionState> promoUpdateFileList = [:]
            File parent = new File(Configuration.getMapDirectory())
            parent.eachFileRecurse(FileType.FILES){ File file ->
                file = unzipIfNecessary(file)
                String keyPromo = Configuration.getMapKeyFromFilePath(FileHelper.getRelativePath(parent,file))
                if(file.getName() ==~ regexUPD){
                    PromotionState ps = new PromotionState()
                    ps.setKeyPromo(keyPromo)
                    ps.setFilePath(file.getAbsolutePath())
                    if(ps.validate()){
                        promoUpdateFileList.put( keyPromo, promoUpdateFileList.get(keyPromo) ?: ps )
                    }
                }
            }
            if(promoUpdateFileList.size() != 0){
                this.updatePromotionsInMaps( promoUpdateFileList )
            }
        }catch(Exception ex){
            log.severe( "Se produjo un error actualizando promociones en mapas\n" + ExceptionHelper.stacktrace(ex) )
        }
    }

    /**
     * Works in three steps: pair updates with cached maps, rewrite those map files, then delete
     * the update files. First, an update is paired with each cached map that has the same parent
     * key and a promotion of the same name. Each pairing is a clone tagged with that map's key and
     * version. Keyed by map, the last matching update for a map wins.
     */
    void updatePromotionsInMaps(Map<String, PromotionState> promoUpdateFileList){
        Map<String, PromotionState> updateList = [:]
        promoUpdateFileList.each{ Map.Entry<String, PromotionState> promoUpdate ->
            CacheDataManager.getMaps().each{ Map.Entry<String, MapBase> mapEntry ->
                mapEntry.getValue().getPromotions().each{ PromotionBase promo ->
                    if( Configuration.parentKey(promoUpdate.getKey()) == Configuration.parentKey(mapEntry.getKey()) && promoUpdate.getValue().getPromotionName() == promo.getName() ){
                        PromotionState pstate = promoUpdate.getValue().clone()
                        pstate.setMapVersion(mapEntry.getValue().getMapVersion())
                        pstate.setKeyMap(mapEntry.getKey())
                        updateList.put(pstate.getKeyMap(), pstate)
                    }
                }
            }
        }

        // Second, each map XML file in the tree whose key has a pending update gets that promotion
        // element replaced, and the result is written as a new file.
        File parent = new File(Configuration.getMapDirectory())
        parent.eachFileRecurse(FileType.FILES) { File mapFile ->
            if(mapFile.getName() ==~ MapReader.regexXML) {
                String keyMap = Configuration.getMapKeyFromFilePath(FileHelper.getRelativePath(parent, mapFile))
                if( updateList.containsKey(keyMap) ){
                    String promoName = ""
                    try{
                        PromotionState promo = updateList.get(keyMap)
                        promoName = promo.getPromotionName()
                        Document doc = this.doPromtionTagReplacement(mapFile.text, promoName, promo.getPromotionTagData(), promo.getKeyMap() )
                        if(doc){ //aplicando cambios
                            String mapStr = XmlUtil.serialize( doc.getDocumentElement() )

                            //sobre la misma ruta del archivo de actualizacion se guarda con version
                            File f = new File(promo.getFilePath())
                            // The result is saved as "<mapVersion>.xml" in the `.upd` file's
                            // directory, so the next map scan treats it as a map file with that
                            // version as its index.
                            File xmlFile = new File(f.getParent(), "${promo.getMapVersion()}.xml")
                            xmlFile.write(mapStr,"UTF-8")
                            promo.setUpdated(true)
                            if (log.isLoggable(Level.INFO)) {
                                log.info("updated map file ${xmlFile.getName()} with promotion '${promoName}'")
                            }
                        }
                    }catch (Exception ex){
                        log.severe( "Se produjo un error actualizando promocion '$promoName' en mapa ${keyMap}\n" + ExceptionHelper.stacktrace(ex))
                    }
                }
            }
        }

        // Third, every update file given is deleted, whether or not any map was rewritten with it.
        promoUpdateFileList.each{ Map.Entry<String, PromotionState> entry ->
            File f = new File(entry.getValue().getFilePath())
            if(f.exists()){
                f.delete()
            }
        }

    }

    /**
     * Parses the map text and replaces only the first "promotion" element whose "name" attribute
     * equals `nodeName` with the parsed `newNodeStr`. Returns null when none matches. Also returns
     * null when an element fails, for example one without a "name" attribute, which stops the
     * search at that element.
     */
    Document doPromtionTagReplacement(String mapStr, String nodeName, String newNodeStr, String keyMap){

        Document doc = this.dBuilder.parse(new InputSource(new StringReader(mapStr)))

        NodeList nodes = doc.getElementsByTagName("promotion")

        for (int i = 0; i < nodes.getLength(); i++){
            try{
                String pname = nodes.item(i).getAttributes().getNamedItem("name").getNodeValue()
                if(pname == nodeName){
                    // The new node belongs to another document, so it must be imported (deeply)
                    // before it can replace a child of this one.
                    Node importedNode = doc.importNode( this.getNewNode(dBuilder, newNodeStr), true)
                    nodes.item(i).getParentNode().replaceChild(importedNode, nodes.item(i) )
                    return doc
                }
            } catch(Exception e){
                log.severe( "Error procesando nodo para acutalizacion de promocion: ${nodeName}\n" + ExceptionHelper.stacktrace(e))
                return null
            }
        }
        return null
    }

    /**
     * Parses the fragment as a standalone XML document and returns its root; `getBytes()` encodes
     * with the platform's default charset.
     */
    Element getNewNode(DocumentBuilder dBuilder, String newNodeStr){
        return dBuilder.parse(new ByteArrayInputStream(newNodeStr.getBytes())).getDocumentElement()
    }

    /**
     * The size limit only applies to new keys; replacing an existing key always succeeds. For
     * example, with a "maps-cache" memory size of 100 and 100 cached maps, a new key is rejected
     * but a reload of a cached key is stored.
     */
    boolean assignMapInstanceToCache(String keyMap, MapBase mapInstance){
        if( !CacheDataManager.getMaps().containsKey(keyMap) ){
            long maxMapsCache = CacheDataManager.eCacheManager?.getCacheConfiguration("maps-cache")?.memory()?.size()
            if(CacheDataManager.getMaps().size() >= maxMapsCache ){
                log.severe("ERROR: existen más de ${maxMapsCache} mapas en el directorio ${Configuration.getMapDirectory()}, sólo se cargarán" +
                        " ${maxMapsCache} mapas, el mapa ${keyMap} se descarta")
                return false
            }
        }
        CacheDataManager.getMaps().put(keyMap, mapInstance)
        return true
    }

    /**
     * Loads compiled sources in three passes over the compiled directory so dependencies exist
     * first. The passes are: names starting with "P" (promotions and condition bases), then
     * "Map…Base" extension classes, then main "Map…" classes. Only the main classes are
     * instantiated, cached and, when today falls within their dates, activated.
     */
    void loadCompiledMaps(){
        long initMillis = System.currentTimeMillis()
        Integer count = 0
        Integer mapcount = 0
        String errFile = ""
        log.info( "-->loadCompiledMaps: inicio carga mapas interpretados " )
        try{
            File parent = new File(Configuration.getCompiledDirectory())
            // With no compiled directory there is nothing to restore, so maps are compiled from
            // XML by the loop.
            if(!parent.exists()){
                return
            }
            parent.eachFileRecurse(FileType.FILES){ File file ->
                String name = file.getName().take(file.getName().lastIndexOf('.'))
                if(file.getName().endsWith(".groovy") && name.startsWith("P")){
                    if(this.loadCompiledSrc(file)){
                        count++
                    }
                }
            }

            parent.eachFileRecurse(FileType.FILES){ File file ->
                String name = file.getName().take(file.getName().lastIndexOf('.'))
                if(file.getName().endsWith(".groovy") && !name.startsWith("P") && name.startsWith("Map") && name.endsWith("Base") ){
                    if(this.loadCompiledSrc(file)){
                        count++
                    }
                }
            }

            parent.eachFileRecurse(FileType.FILES){ File file ->
                String name = file.getName().take(file.getName().lastIndexOf('.'))
                if(file.getName().endsWith(".groovy") && !name.startsWith("P") && name.startsWith("Map") && !name.endsWith("Base") ){
                    // The cache key is the file name after "Map": "Map12.groovy" gives key "12".
                    String keyMap = name.substring(3)
                    Class loadedClass = this.loadCompiledSrc(file)
                    if(loadedClass){
                        MapBase mapInstance = loadedClass.newInstance() as MapBase
                        mapInstance.setLoadedDate(new Date())
                        count++
                        mapcount++
                        CacheDataManager.getMaps().put(keyMap, mapInstance)
                        Date today = new Date()
                        // Activation here checks the map's own start and end dates inclusively,
                        // not `MapState.isDateOK()`.
                        if( mapInstance.getStartDate() <= today && today <= mapInstance.getEndDate() ){
                            log.warning "activating map: ${keyMap}"
                            CacheDataManager.setActive(keyMap, mapInstance)
                        }
                    }
                }
            }

        } catch(Exception ex){
            log.severe("Se produjo un error en archivo ${errFile} , cargando mapas interpretados\n" + ExceptionHelper.stacktrace(ex) )
        }
        log.info( "<--loadCompiledMaps: se cargaron ${count} archivos para ${mapcount} mapas compilados en ${System.currentTimeMillis()-initMillis} ms" )
    }

    /**
     * Parses the source with the shared dynamic loader. It records promotion and condition base
     * names in the loader's "loaded" sets and returns null on failure.
     */
    Class loadCompiledSrc(File file){
        String errFile = file.getName()
        Class loadedClass = null
        try{
            loadedClass = DynamicClassLoader.getInstance().getLoader().parseClass(file.text)
            String name = file.getName().take(file.getName().lastIndexOf('.'))
            // `substring(1)` drops exactly one character: "P123" gives "123" and "PBC45" gives
            // "BC45".
            String identification = name.substring(1) //me quito la primera letra (P, M o PBC)
            // "PBC" is checked first because those names also start with "P".
            if(name.startsWith("PBC")){
                DynamicClassLoader.getInstance().getConditionBaseLoaded().add(identification)
            }else if(name.startsWith("P")){
                DynamicClassLoader.getInstance().getPromotionsLoaded().add(identification)
            }
        } catch(Exception ex){
            log.severe( "Se produjo un error con archivo ${errFile} ,  compilando mapas interpretados\n" + ExceptionHelper.stacktrace(ex) )
        }
        return loadedClass
    }

    /**
     * Java-serializes the loader's map-to-classes table to "index.dat", so `loadCompiledMapsIndex`
     * can restore it on the next start. Nothing is written when no compiled directory is
     * configured.
     */
    void writeCompiledMapsIndex(){
        try{
            String compiledDirectory = Configuration.getCompiledDirectory()
            if( compiledDirectory ){
                File f = new File(compiledDirectory)
                if(!f.exists()){
                    f.mkdirs()
                }
                File fileIndex = new File(compiledDirectory, "index.dat")

                fileIndex.withObjectOutputStream { ObjectOutputStream out ->
                    out.writeObject( DynamicClassLoader.getInstance().getClassesForMap() )
                }
                if (log.isLoggable(Level.FINE)) {
                    log.fine "classesForMap.size ${DynamicClassLoader.getInstance().getClassesForMap().size()}"
                }
            }
        } catch (Exception ex){
            log.severe "error tratando de guardar index.dat de mapas interpretados en directorio ${Configuration.getCompiledDirectory()}"
        }
    }

    /**
     * Restores the table written by `writeCompiledMapsIndex`. An absent file, a missing setting,
     * or a null or empty object leaves the loader's table unchanged.
     */
    void loadCompiledMapsIndex() {
        try{
            String compiledDirectory =  Configuration.getCompiledDirectory()
            if( compiledDirectory ){

                File fileIndex = new File(compiledDirectory, "index.dat")
                if(fileIndex.exists()) {
                    def classesForMap = fileIndex.withObjectInputStream { ObjectInputStream inp -> inp.readObject() }
                    if(classesForMap){
                        DynamicClassLoader.getInstance().setClassesForMap((Map) classesForMap)
                    }
                }
            }
        } catch (Exception ex){
            log.severe "error tratando de guardar index.dat de mapas interpretados en directorio ${Configuration.getCompiledDirectory()}"
        }

    }

    /**
     * Drops the key's entry from the class table first, so the check below only sees other maps. A
     * class source is deleted only when no other map lists the same name, compared ignoring case.
     */
    void removeExpiredCompiledMaps(String keyMap){
        Set srcs = DynamicClassLoader.getInstance().getClassesForMap().get(keyMap)?.collect() as Set
        DynamicClassLoader.getInstance().getClassesForMap().remove(keyMap)
        List toRemove = []
        if(srcs != null){
            srcs.each{ String className ->
                Boolean removeThis = true
                // `any` stops at the first set that holds the name; the inner `any` returns true
                // on a match to end early.
                DynamicClassLoader.getInstance().getClassesForMap().values().any{ Set<String> set ->
                    //verificando que no se use el compilado en otro mapa
                    set.any{
                        if(it.equalsIgnoreCase(className)){
                            removeThis = false
                            return true
                        }
                    }
                    if(!removeThis) return true
                }
                if(removeThis){
                    toRemove.add(className)
                }
            }
        }
        toRemove.each{ String name ->
            log.info("--> remover interpretado ${name} " )
            File srcFile = new File(Configuration.getCompiledDirectory(), name+".groovy")
            if(srcFile.delete()){
                log.info("<-- removido ${srcFile.getPath()}")
            } else {
                log.info("<-- Error al remover archivo ${srcFile.getPath()}")
            }
        }
    }

    /**
     * Pauses between compilations to spread the loading work. There is no pause in promotion cache
     * mode, in simulation, or for a zero or negative time, and an interrupted sleep is ignored.
     */
    void loaderDelay(int loaderTime){
        try{
            if(!Configuration.isIsPromotionCacheMode() && !Configuration.isIsSimulationEngine() && loaderTime > 0){
                log.info "loader delay ${loaderTime} millis..."
                Thread.sleep(loaderTime)
                log.info "loader delay completed!"
            }
        } catch (Exception ignored){

        }
    }

    /**
     * Called at the start of each cycle: reloads the logging configuration when its file changed
     * after the last reload. A missing file reports `lastModified` 0 and never triggers a reload.
     */
    void checkLoggingProperties() {
        try{
            String logProps = System.getProperty("java.util.logging.config.file")
            if (!logProps) {
                log.warning "no logging properties file specified"
                return
            }
            log.fine "logging config file: $logProps"
            File fileLogProps = new File(logProps)
            if (lastLogConfigChange < fileLogProps.lastModified()) {
                log.warning "reloading logging properties"
                LogManager.logManager.readConfiguration()
                lastLogConfigChange = fileLogProps.lastModified()
            }
        } catch (Exception ex){
            log.warning "issue reloading logging properties ${ex.message}"
        }

    }

}
