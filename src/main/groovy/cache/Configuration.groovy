/*
 * Holds the engine's settings as static fields and exposes helpers that format, round and build
 * keys from them. initialize picks a source, either a config file named by the 'config' parameter
 * or the parameter map itself when embedded, and builds a ConfigReader. It applies any override,
 * then runs loadRuntimeValues, whose loaders fill the fields in a fixed order because later
 * loaders read or overwrite fields set by earlier ones. After that it starts the map loader thread
 * and the offline thread unless the engine runs in simulation mode. The round and format helpers,
 * key builders and the map-load pause timer all read these shared fields, so they are only
 * meaningful after initialize has run.
 */
package cache

import catalog.extension.EntityBaseExtensionFactory
import catalog.extension.TicketExtensionFactory

import communication.config.ConfigReader

import dynamic.DynamicClassLoader

import exceptions.ConfigurationException

import groovy.util.logging.Log
import groovy.util.slurpersupport.GPathResult

import helpers.DateHelper
import helpers.LogHelper
import helpers.StringCodeHelper

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

import maps.loader.MapReader

import transactions.CentralBackgroundProcess

/**
 * Lee el archivo de configuración y carga los valores
 * @see CacheDataManager
 */
@Log
class Configuration {

    /**
     * Built from the text "1E-9", so it is 0.000000001. It is added before half-up rounding so
     * that values stored slightly below a half, such as 2.675 held as 2.67499999..., still round
     * up (2.675 + 1e-9 gives 2.68 at two decimals).
     */
    static double epsilon = (new BigDecimal("1E-9")).doubleValue()

    /**
     * Indica si el motor se ejecuta en modo embebido, con la configuración recibida por parametros
     */
    static boolean isEmbedded = false

    /**
     * Ruta del archivo de configuración
     */
    static String configurationFile = null

    /***
     * Directorio de índices
     */
    static String indexDirectory = ""

    /**
     * Directorio donde se encuentran los mapas
     */
    static String mapDirectory

    /**
     * Cada cuantos milisegundos se revisan los nuevos mapas en el directorio
     */
    static int mapCheck

    /**
     * Plantilla para crear los mapas
     */
    static String mapTemplate

    /**
     * Plantilla para crear los mapas extendidos
     */
    static String mapTemplateExt

    /**
     * Versión del motor
     */
    static String engineVersion = "2.6"

    /**
     * Cantidad de decimales a usar en los montos monetarios para las respuestas al POS
     */
    static int roundDecimals = 2

    /**
     * Cantidad de decimales a usar en los contables para las respuestas al POS
     */
    static int roundCountables = 3

    /**
     * Cantidad de decimales a usar en los puntos
     */
    static int roundPoints = 2

    /**
     * Método de redondeo de puntos
     */
    static String roundMethod

    /**
     * Bandera que determina si se redondean solo los puntos totales totales
     */
    static boolean roundPointsTotalOnly = false

    /**
     * Cantidad de decimales redondeados a usar en los totales de puntos
     */
    static int roundPointsTotalCalcDecimals = 2

    /**
     * Puerto al que responde el servidor web para el API REST
     */
    static int serverRest = 8080

    /**
     * Indica si se usa https para la conexión del rest API
     */
    static boolean useHttps = false

    /**
     * Both keystore settings fall back to an empty string when the server section leaves them
     * unset.
     */
    static String keyStore = ""

    static String keyStorePassword = ""

    /**
     * Puerto al que responde el servidor de sockets
     */
    static int serverSocket = 3000

    /**
     * The four formatters are rebuilt by loadFormatConfiguration through getNewFormat and stay
     * null until it runs, so format calls before initialize fail.
     */
    static DecimalFormat decimalFormat
    static DecimalFormat countablesFormat
    static DecimalFormat pointsFormat
    static DecimalFormat pointsTotalCalcFormat

    /**
     * Indica si el archivo de configuración se pudo cargar exitosamente
     */
    static boolean loadedOk = false

    /**
     * Indica si se deben continuar leyendo mapas
     */
    static boolean continueReading = false

    /**
     * Indica si el segundo thread de procesamiento de FTP sigue activo
     */
    static boolean continueFtpThread = false

    /**
     * Tiempo de tickets a conservar en cache.
     */
    static long ticketCacheTime

    /**
     * Directorio de archivos offline
     */
    static String offlineFolder

    /**
     * Cada cuanto se revisan los archivos offline (en milisegundos)
     */
    static int offlineCheck

    /**
     * Tiempo de espera entre envio a promoCentral de tickets offline consecutivos (en miliseg)
     */
    static int offlineDelay = 500

    /**
     * Directorio de archivos de precios offline
     */
    static String pricesOfflineFolder

    /**
     * Cada cuanto se revisan los archivos de precios offline (milisegundos)
     */
    static int pricesOfflineCheck

    /**
     * Días para borrar el mapa que no está en uso.
     */
    static int daysUntilRemoval = 100

    /**
     * Si se deben eliminar los mapas simulados no utilizados
     */
    static boolean removeSimulatedMaps

    /**
     * Cantidad de minutos sin usar un mapa simulado para borrarlo de los mapas definidos
     */
    static int simulatedMapsThreshold

    /**
     * Maxima cantidad de mapas simulado a compilar en un ciclo
     */
    static int simulatedMapsMax

    /**
     * Directorio de archivo de extensionsDirectory
     */
    static String extensionsDirectory

    /**
     * Filled from entities.xml by loadExtensionConfiguration; they keep their previous value (null
     * on first load) when the extensions directory or file is missing.
     */
    static Class itemExtensionClass
    static Class couponExtensionClass
    static Class customerExtensionClass
    static Class eventExtensionClass
    static Class loyaltycardExtensionClass
    static Class paymentExtensionClass
    static Class ticketExtensionClass

    static String cacheDataDirectory

    static boolean mapActiveReady = false

    /**
     * bandera para indicar que se deben remover los mapas no simulados viejos que no encajaron durante la compilacion
     * de mapas en modo simulado
     */
    static boolean removeNonSimMaps = false

    static String compiledDirectory

    /**
     * Read from map/compiled, but loadSimulationConfiguration later forces it false in plain
     * simulation mode.
     */
    static boolean compiled = false

    static String promoURL
    static String promoUSR
    static String promoPWD
    static Integer promoConnectionTimeout
    static Integer promoCommunicationTimeout

    /**
     * mapIdentifiers are the ticket fields that make a map key; ticketIdentifiers start with the
     * same fields and add the ticket-only ones, so a ticket key begins with the map key's
     * identifier values.
     */
    static List<String> mapIdentifiers
    static List<String> ticketIdentifiers

    static String engineId
    static String engineName

    // reader de archivo de configuraciones
    static ConfigReader reader = null

    static List<String> mapsToLoad = []

    /**
     * Handles of the background threads started by initialize; none are started in simulation
     * mode.
     */
    static Thread mapThread
    static Thread offlineThread
    static Thread ftpThread

    static boolean useRoleAccessRestrictions = false
    static String usersDefinition
    static String configurationDirectory

    static boolean oauth2Enabled = false
    /**
     * The default here is 600, but when the setting is absent loadServerConfiguration falls back
     * to the text '60', giving 60.
     */
    static Integer oauth2Expiration = 600
    static String oauth2ClientId = 'engineClient'
    /**
     * indica si el motor esta funcionando en modo de simulación
     */
    static boolean isSimulationEngine = false
    /**
     * indica si el motor esta funcionando con loyalty desactivado
     */
    static boolean isLoyaltyDisabled = false

    /**
     * Indica si la lista de precios está desactivada
     */
    static boolean isPricesDisabled = false
    /**
     * Indica si se usa la cotizacion de los cupones y su valor como crece para alcanzar su limite de uso
     */
    static boolean useExactLimitValue = true
    /**
     * indica si el motor esta funcionando con promociones sin limites de uso
     */
    static boolean isPromotionCacheMode = false

    static int loaderDelay = 0

    static int loaderStartDelay = 0

    static int mapThreadPriority = 0

    static boolean enablePosControl = true

    /**
     * Variable que indica si esta pausada la carga de mapas
     */
    static boolean mapsLoadPaused = false

    /**
     * Tiempo definido para reanudar la carga de mapas si estaba desactivado
     */
    static Calendar resumeMapLoadTime

    /**
     * Timer encargado de reanudar la carga de mapas en la hora seteada
     */
    static Timer timerMapsLoadResume

    /**
     * Both coupon prefixes default to an empty string when auto/ignoreCouponPrefix or
     * auto/insertCouponPrefix is unset.
     */
    static String ignoreCouponPrefix = ''

    static String insertCouponPrefix = ''

    static String ftpUrl

    static int ftpPort = 21

    static String ftpUsr

    static String ftpPassword

    static boolean sftp = false

    static String defaultCompanyId = "-"

    static boolean compatibilityMode = false

    static boolean negativeDiscount = true

    static boolean adjustCalculatedCoupon = false

    static boolean fetchLimitsSync = true

    /**
     * Untyped flag; when truthy, loadDirectoriesConfiguration replaces the configured map,
     * offline, prices and extensions directories with src/test paths and drops the cache data
     * directory.
     */
    static debugging = false

    static String stockDirectory

    static boolean isGCEnabled = true

    /**
     * Bandero para indicar si se debe imprimir mensaje de bienvenida en la respuesta de los maps
     */
    static boolean startupMessage = true

    /**
     * Bandero para indicar si el json de respuesta al pos va formateado con tabulados y saltos de linea
     */
    static boolean jsonFormatted = false

    /**
     * Inicializa la configuración
     * @param params Parametros opcionales proveniente de las propiedades del sistema que sejecutó el motor
     * @return Indica si ejecutó exitosamente los parametros de configuración
     */
    @SuppressWarnings('CatchException')
    static boolean initialize(Map<String, String> params) {
        // inicio los valores de los diferentes campos de configuraciones
        try {
            // Source generation is switched on only when the flag is present and parses as true.
            if (params.containsKey('generateSources') && params.get('generateSources').toBoolean())
                DynamicClassLoader.getInstance().setGenerateSources(true)

            // The file branch runs unless 'embedded' is true and no 'config' is given; with
            // embedded=true and a config path, the file still wins and isEmbedded stays false.
            if (!params.get('embedded', 'false').toBoolean() || params.containsKey('config')) {
                isEmbedded = false

                if (!params.containsKey('config')) throw notConfigParameter()

                configurationFile = params['config']

                File configFile = new File(configurationFile)

                // A missing config file aborts initialization; the thrown exception is caught
                // below and turned into a false result.
                if (!configFile.exists()) {
                    log.severe "NoConfigurationFile:${configFile.absolutePath}"
                    throw new ConfigurationException('ConfigurationFileNotExists')
                }

                if (!loadApplicationProperties()) {
                    log.severe "NoApplicationPropertiesFile:application.properties"
                    throw new ConfigurationException('VersionFileNotExists')
                }

                log.info "Configuracion OK.."
                // The reader parses the whole file text; every loader called from
                // loadRuntimeValues depends on this reader existing.
                reader = new ConfigReader(configFile.getText())

            } else {
                isEmbedded = true

                log.info "Configuracion Embedded.."

                // In embedded mode the parameter map itself is the configuration source.
                reader = new ConfigReader(params)
            }

            // Overrides are applied before any value is read, so loadRuntimeValues already sees
            // the overridden settings.
            reader.ovrLoad(params.containsKey('override') ? params.get('override') : null)

            // Must run before the buffers and threads below, since it sets isSimulationEngine,
            // isLoyaltyDisabled and isPricesDisabled, which decide which threads start.
            loadRuntimeValues()

            CacheDataManager.getInstance().initBuffers(params)

            // Raised before the map and offline threads start, so it is already true when they
            // run.
            continueReading = true

            // Counts existing threads named map_reader, ignoring case, for example ones left from
            // an earlier initialize; it only logs them, and a new map_reader is still started
            // below.
            def threadSet = Thread.getAllStackTraces().keySet()
            int thCounter = 0

            for (Thread t : threadSet) {
                if ('map_reader'.equalsIgnoreCase(t.getName())) {
                    thCounter++
                }
            }

            if (thCounter > 0) {
                log.warning "se encontraron ${thCounter} mapReader threads en ejecucion"
            }

            // threads de cargas de mapas y offline
            if (!isSimulationEngine) {
                // Out-of-range priorities, including the default 0 (below Thread.MIN_PRIORITY,
                // which is 1), start the loader with the default priority; values from 1 to 10 go
                // through createThread.
                if (mapThreadPriority < Thread.MIN_PRIORITY || mapThreadPriority > Thread.MAX_PRIORITY) {
                    mapThread = Thread.start('map_reader') {
                        MapReader.getInstance().loadMaps()
                    }
                } else {
                    mapThread = createThread('map_reader', mapThreadPriority) {
                        MapReader.getInstance().loadMaps()
                    }
                }

                // The offline thread is skipped only when loyalty and prices are both disabled.
                if (!isLoyaltyDisabled || !isPricesDisabled) {
                    offlineThread = Thread.start {
                        CentralBackgroundProcess.getInstance().check()
                    }
                }

            } else {
                // In simulation mode no loader thread runs, so the loaded flag is set here
                // directly.
                loadedOk = true
            }

            LogHelper.generateVMInfo()

            return true
        } catch (Exception ex) {
            log.severe "Configuration.init; ${ex.getMessage()}"
            return false
        }
    }

    /**
     * Ejecuta la lectura del archivo de configuración y
     * correlaciona la información con la correcta estructura de datos
     * @throws Exception generico
     */
    static void loadRuntimeValues() {
        // Directories load first because loadExtensionConfiguration reads extensionsDirectory.
        // loadSimulationConfiguration runs after loadRefreshConfiguration so it can force compiled
        // to false. loadOtherConfigurations runs last and re-reads isPricesDisabled.
        loadDirectoriesConfiguration()
        loadExtensionConfiguration()
        loadRefreshConfiguration()
        loadSimulationConfiguration()
        loadServerConfiguration()
        loadFtpServerConfiguration()
        loadPromoCentralConfiguration()
        loadFormatConfiguration()
        loadIdentifiers()
        loadTemplates()
        loadOtherConfigurations()

        // Lists the properties the reader filled with defaults, one per line, so a missing setting
        // is visible in the log.
        if (reader.getNotDefinedProperties()) {
            log.warning "Propiedades con valor por defecto:\n${reader.getNotDefinedProperties().join('\n')}"
        }

        if (isLoyaltyDisabled) {
            log.warning "loyalty desactivado"
        }

        if (isSimulationEngine) {
            log.warning "Motor en modo simulado activado"
        }

        if (isPricesDisabled) {
            log.warning "lista de precios desactivado"
        }

        if (useHttps) {
            log.warning "Https activado"
        }

        if (useRoleAccessRestrictions) {
            log.warning "Acceso restringido a roles activado"
        }

        if (oauth2Enabled) {
            log.warning "Oauth2 activado"
        }
    }

    static void loadOtherConfigurations() {
        // These three flags use no fallback text, unlike the ones below that default to 'true' or
        // 'false' when the value is empty.
        compatibilityMode = reader.get('general/compatibilityMode').toBoolean()
        isLoyaltyDisabled = reader.get('general/disableLoyalty').toBoolean()
        isPricesDisabled = reader.get('general/disablePrices').toBoolean()
        useExactLimitValue = (reader.get('general/useExactLimitValue') ?: 'true').toBoolean()
        negativeDiscount = (reader.get('general/negativeDiscount') ?: 'true').toBoolean()
        adjustCalculatedCoupon = (reader.get('general/adjustCalculatedCoupon') ?: 'false').toBoolean()
        fetchLimitsSync = (reader.get('general/fetchLimitsSync') ?: 'true').toBoolean()
        isGCEnabled = (reader.get('general/gcEnabled') ?: 'true').toBoolean()

        ignoreCouponPrefix = reader.get('auto/ignoreCouponPrefix', '')
        insertCouponPrefix = reader.get('auto/insertCouponPrefix', '')
    }

    static void loadIdentifiers() {
        // Keeps each run of non-comma characters, so "store,pos" gives [store, pos] and empty
        // segments such as in "a,,b" are dropped; spaces are kept.
        mapIdentifiers = reader.get('general/mapIdentifiers').findAll(~/[^,]+/)

        // The ticket-only identifiers are appended after the map identifiers, so ticket keys
        // extend map keys.
        ticketIdentifiers = mapIdentifiers + reader.get('general/ticketIdentifiers').findAll(~/[^,]+/)

        engineId = (reader.get('general/engineId') ?: '0')

        engineName = (reader.get('general/engineName') ?: '-')
    }

    /**
     * Lee las configuraciones de carga de mapas
     */
    private static void loadRefreshConfiguration() {
        // The setting is given in seconds and stored in milliseconds, for example 30 becomes
        // 30000.
        mapCheck = reader.get('map/check').toInteger() * 1000

        loaderDelay = reader.get('map/loaderDelay', '0').toInteger()

        loaderStartDelay = reader.get('map/loaderStartDelay', '0').toInteger()

        // An empty or zero value falls back to 1800 (30 * 60) because Groovy treats 0L as false in
        // the Elvis operator.
        ticketCacheTime = ((reader.get('cache/ticketTime') ?: '0').toLong()) ?: (30 * 60)

        daysUntilRemoval = (reader.get('map/daysUntilRemoval') ?: '100').toInteger()

        removeSimulatedMaps = (reader.get('map/removeSimulatedMaps') ?: 'true').toBoolean()

        // Both fallbacks apply: an empty setting reads as '10', and an explicit 0 is replaced by
        // 10. The same holds for the threshold below with 30.
        simulatedMapsMax = (reader.get('map/simulatedMapsMax') ?: '10').toInteger() ?: 10

        simulatedMapsThreshold = (reader.get('map/simulatedMapsThreshold') ?: '30').toInteger() ?: 30

        removeNonSimMaps = (reader.get('map/removeNonSimMaps') ?: 'false').toBoolean()

        compiled = (reader.get('map/compiled') ?: 'false').toBoolean()

        // A value of 0, the default, later makes initialize start the map loader without setting a
        // priority.
        mapThreadPriority = (reader.get('map/mapThreadPriority') ?: '0').toInteger() ?: 0

        enablePosControl = (reader.get('map/enablePosControl') ?: 'true').toBoolean()

        // se configura el acceso de pausa por servicio REST si la opcion esta activa
        if (enablePosControl) {
            // The pause settings and the daily resume timer exist only when POS control is
            // enabled.
            loadPauseMapLoadConfiguration()
        }
    }

    /**
     * Lee las configuraciones de pausa de carga de mapas
     */
    static void loadPauseMapLoadConfiguration() {
        mapsLoadPaused = (reader.get('map/pauseMapLoadOnStart') ?: 'false').toBoolean()

        // Time of day as HH:mm:ss, defaulting to 04:00:00.
        String strTimeEnd = reader.get('map/resumeMapLoadTime', '04:00:00')

        resumeMapLoadTime = DateHelper.getDateAtHMS(Calendar.instance, strTimeEnd)

        Calendar now = Calendar.getInstance()
        // If that time has already passed today, the first resume moves to tomorrow, for example
        // at 10:00 with 04:00 configured it becomes 04:00 the next day.
        if (now.compareTo(resumeMapLoadTime) >= 0) {
            resumeMapLoadTime.add(Calendar.DAY_OF_MONTH, 1)
        }

        // The timer is scheduled whether or not loading starts paused; each run reschedules itself
        // for the next day.
        timerMapsLoadResume = new Timer()
        timerMapsLoadResume.schedule(new MapsLoadResumeTask(), resumeMapLoadTime.getTime())

        if (mapsLoadPaused) {
            log.severe "Se pausa la carga de mapas hasta ${resumeMapLoadTime.time.format('yyyy-MM-dd HH:mm:ss')} o control desde POS"
        } else {
            log.severe "Proximo reinicio de carga de mapas ${resumeMapLoadTime.time.format('yyyy-MM-dd HH:mm:ss')} o control desde POS"
        }
    }

    /**
     * Configuraciones del motor en modo simulado
     */
    private static void loadSimulationConfiguration() {
        // Promotion cache mode implies simulation mode; only plain simulation mode turns off
        // compiled maps.
        isSimulationEngine = reader.get('general/simulation').toBoolean()
        isPromotionCacheMode = reader.get('general/promotionCacheMode').toBoolean()

        if (isPromotionCacheMode) {
            isSimulationEngine = true
        } else {
            if (isSimulationEngine)
                compiled = false
        }
    }

    /**
     * Lee las configuraciones del servidor REST y SOCKET
     */
    private static void loadServerConfiguration() {
        // Boolean.valueOf yields false for null or any text other than "true", ignoring case.
        useHttps = Boolean.valueOf(reader.get('server/useHttps'))
        keyStore = reader.get('server/keyStore') ?: ''
        keyStorePassword = reader.get('server/keyStorePassword') ?: ''
        useRoleAccessRestrictions = Boolean.valueOf(reader.get('server/useRoleAccessRestrictions', 'false'))
        usersDefinition = reader.get('server/usersDefinition') ?: ''
        configurationDirectory = reader.get('server/configurationDirectory') ?: ''

        //puerto para no socket
        serverRest = reader.get('server/rest').toInteger()

        // puerto para socket
        serverSocket = reader.get('server/socket').toInteger()

        // tiempo de almacenamiento en cache del token oauth2
        String oauth2ExpirationStr = reader.get('server/oauth2Expiration', '60')

        // Only plain digits are accepted: "120" gives 120, while "abc" or an empty value gives
        // 600.
        oauth2Expiration = (oauth2ExpirationStr.matches('\\d+')) ? Integer.parseInt(oauth2ExpirationStr) : 600

        // tipo de seguridad del servidor
        String securityType = reader.get('server/securityType', 'none')

        // Role restrictions imply basic security, which overrides a configured oauth2 type, so
        // oauth2 is then left off.
        if (useRoleAccessRestrictions) securityType = 'basic'

        switch (securityType) {
            case 'basic' :
                useRoleAccessRestrictions = true
                break

            case 'oauth2' :
                oauth2Enabled = true
                oauth2ClientId = reader.get('server/oauth2ClientId', 'engineClient')
                break

            default:
                break
        }
    }

    /**
     * Lee las configuraciones del servidor FTP
     */
    private static void loadFtpServerConfiguration() {
        ftpUrl = reader.get('ftp/url', '')

        // The safe-navigation call skips the conversion if the reader returns null; a missing
        // setting yields '21'.
        ftpPort = reader.get('ftp/port', '21')?.toInteger()

        ftpUsr = reader.get('ftp/usr', '')

        ftpPassword = reader.get('ftp/password', '')

        sftp = Boolean.valueOf(reader.get('ftp/sftp', 'false'))
    }

    /**
     * Cargar las plantillas de los mapas
     */
    private static void loadTemplates() {
        // Both templates are read from the classpath root; a missing resource makes getResource
        // return null and the read fails.
        mapTemplate = Configuration.getResource('/maptemplate.txt').getText()
        mapTemplateExt = Configuration.getResource('/maptemplateExt.txt').getText()
    }

    /**
     * Configuraciones de directorios
     */
    private static void loadDirectoriesConfiguration() {
        // An empty map directory stops configuration; the check runs before any other directory is
        // read.
        mapDirectory = (debugging) ? 'src/test/maps/sales' : reader.get('map/directory')

        if ("" == mapDirectory) throw new ConfigurationException("El directorio de los mapas es invÃ¡lido o no se configurÃ³")

        offlineFolder = (debugging) ? 'src/test/offline' : reader.get('offline/directory')

        // File.canWrite is false for a folder that does not exist, so this rejects both a missing
        // and a read-only offline folder.
        if (!new File("${offlineFolder}").canWrite())
            throw new ConfigurationException("El directorio de archivos offline no existe o no tiene permisos de escritura.")

        // Seconds converted to milliseconds; in debugging mode the interval is capped at 60000,
        // for example 300 becomes 60000.
        offlineCheck = (debugging) ? Math.min(60000, reader.get('offline/check').toInteger() * 1000) : reader.get('offline/check').toInteger() * 1000

        offlineDelay = reader.get('offline/sendDelay', '0').toInteger()

        // A missing, zero or negative send delay falls back to 500 milliseconds.
        if (offlineDelay <= 0) {
            offlineDelay = 500
        }

        isPricesDisabled = reader.get('general/disablePrices').toBoolean()

        // The prices folder is configured only when prices are enabled; it defaults to 'prices'
        // and is created if absent before the write check.
        if (!isPricesDisabled) {
            pricesOfflineFolder = (debugging) ? 'src/test/prices' : (reader.get('prices/directory') ?: 'prices')
            pricesOfflineCheck = (debugging) ? Math.min(60000, (reader.get('prices/check') ?: '70000').toInteger()*1000)
                    : (reader.get('prices/check') ?: '60').toInteger() * 1000

            File pricesDir = new File("${pricesOfflineFolder}")

            if (!pricesDir.exists()) pricesDir.mkdirs()

            if (!pricesDir.canWrite())
                throw new ConfigurationException("El directorio de  archivos de precios offline no existe o no tiene permisos de escritura.")
        }

        indexDirectory = reader.get('map/indexDirectory')

        extensionsDirectory = (debugging) ? 'src/test/extensions' : (reader.get('extensions/directory') ?: '')

        // Stays null when the setting is empty or in debugging mode.
        cacheDataDirectory = (debugging) ? null : (reader.get('cachedata/directory') ?: null)

        compiledDirectory = reader.get('map/compiledDirectory') ?: 'compiled'

        stockDirectory = reader.get('general/stockDirectory') ?: ''
    }

    /**
     * Lee las configuraciones de promoCentral
     */
    static void loadPromoCentralConfiguration() {
        promoURL = reader.get('promoCentral/url')
        promoUSR = reader.get('promoCentral/user')
        promoPWD = reader.get('promoCentral/password')
        defaultCompanyId = reader.get('promoCentral/companyId')

        String promoTimeoutStr = reader.get('promoCentral/timeout')

        // A single 'timeout' value sets both timeouts; only an empty one switches to the separate
        // settings. Values are seconds, so "15" gives 15000, and non-numeric text gives 0.
        if (promoTimeoutStr != "") {
            promoConnectionTimeout = (promoTimeoutStr.matches('\\d+')) ? Integer.parseInt(promoTimeoutStr) * 1000 : 0
            promoCommunicationTimeout = promoConnectionTimeout
        } else {
            promoTimeoutStr = reader.get('promoCentral/connectionTimeout')
            promoConnectionTimeout = (promoTimeoutStr.matches('\\d+')) ? Integer.parseInt(promoTimeoutStr) * 1000 : 0
            promoTimeoutStr = reader.get('promoCentral/communicationTimeout')
            promoCommunicationTimeout = (promoTimeoutStr.matches('\\d+')) ? Integer.parseInt(promoTimeoutStr) * 1000 : 0
        }
    }

    /**
     * Notifica que no se recibió por parametro la ruta del archivo de configuración
     */
    static Exception notConfigParameter() {
        // Logs a usage hint and returns the exception for the caller to throw.
        log.severe "La ruta del archivo de configuraciÃ³n se debe enviar por parametro. Por ejemplo:\ngengine config=\"conf/config.xml\"\n"
        return new Exception("NotConfigPathException")
    }

    /**
     * Lee las configuraciones de formatos de salida
     */
    private static void loadFormatConfiguration() {
        roundDecimals = reader.get('response/roundDecimals', '2').toInteger()
        roundCountables = reader.get('response/roundCountables', '3').toInteger()
        roundPoints = reader.get('response/roundPoints', '2').toInteger()
        roundMethod = reader.get('response/roundPointsMethod', 'roundMath')
        roundPointsTotalOnly = reader.get('response/roundPointsTotalOnly', 'false').toBoolean()
        // When the total-points decimals are unset they default to the same count as
        // roundDecimals.
        roundPointsTotalCalcDecimals = reader.get('response/roundPointsTotalCalcDecimals', Integer.toString(roundDecimals)).toInteger()

        // The formatters are built only after all decimal counts are read, so each mask matches
        // its setting.
        decimalFormat = getNewFormat(roundDecimals)
        countablesFormat = getNewFormat(roundCountables)
        pointsFormat = getNewFormat(roundPoints)
        pointsTotalCalcFormat = getNewFormat(roundPointsTotalCalcDecimals)

        jsonFormatted = reader.get('response/jsonFormatted', 'false').toBoolean()
    }

    /**
     * Crea un objeto DecimalFormat segun la cantidad de decimales especificados
     * @param decimalQty Cantidad de decimales
     * @return El objeto DecimalFormat
     */
    private static DecimalFormat getNewFormat(Integer decimalQty) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols()
        // The separator is fixed to '.' so output does not depend on the default locale.
        symbols.setDecimalSeparator('.' as char)

        // The mask is "0" plus one "0" per decimal after a point, for example 2 gives "0.00" and 0
        // gives "0" with no point.
        String formatMask = "0" + ((decimalQty > 0) ? "." : "") + "0" * decimalQty
        DecimalFormat formatter = new DecimalFormat(formatMask)
        // HALF_UP rounding, combined with the epsilon added by the callers, makes 2.675 print as
        // 2.68 with mask "0.00".
        formatter.setRoundingMode(RoundingMode.HALF_UP)
        formatter.setDecimalFormatSymbols(symbols)
        return formatter
    }

    /**
     * Formatea un numero
     * @param number Numero a formatear
     * @return El texto resultante
     */
    static String format(double number) {
        // Uses the money decimal count; for example 10.005 with two decimals prints "10.01".
        return decimalFormat.format(number + epsilon)
    }

    /**
     * Formatea un numero
     * @param number Numero a formatear
     * @return El texto resultante
     */
    static String format(String number) {
        // Parses the text first, so a non-numeric string throws NumberFormatException.
        return format(Double.parseDouble(number))
    }

    /**
     * Formatea un numero
     * @param number Numero a formatear
     * @return El texto resultante
     */
    static String formatCountable(double number) {
        // Same as format but with the countable decimal count, three by default, so 1.2345 prints
        // "1.235".
        return countablesFormat.format(number + epsilon)
    }

    /**
     * Formatea un numero
     * @param number Numero a formatear
     * @return El texto resultante
     */
    static String formatCountable(String number) {
        // Parses the text first, so a non-numeric string throws NumberFormatException.
        return formatCountable(Double.parseDouble(number))
    }

    /**
     * Redondea a los decimales de configuracion
     * @param number Numero a redondear
     * @return Numero redondeado
     */
    static double roundDecimal(double number) {
        // Returns a double rounded half up to roundDecimals, with epsilon guarding against values
        // stored just below a half.
        return round(number + epsilon, roundDecimals, BigDecimal.ROUND_HALF_UP)
    }

    /**
     * Redondea a los decimales de configuracion
     * @param number Numero a redondear
     * @return Numero redondeado
     */
    static double roundCountable(double number) {
        // Rounds half up to roundCountables decimals, three by default.
        return round(number + epsilon, roundCountables, BigDecimal.ROUND_HALF_UP)
    }

    /**
     * Redondea a los decimales de configuracion
     * @param number Numero a redondear
     * @return Numero redondeado
     */
    static double roundPoint(double number) {
        // "roundDown" truncates without epsilon, for example 1.239 gives 1.23 with two decimals;
        // any other method, including the default 'roundMath', rounds half up.
        if (roundMethod.equalsIgnoreCase("roundDown"))
            return round(number, roundPoints, BigDecimal.ROUND_DOWN)
        else
            return round(number + epsilon, roundPoints, BigDecimal.ROUND_HALF_UP)
    }

    /**
     * Formatea un numero
     * @param number Numero a formatear
     * @return El texto resultante
     */
    static String formatPoints(double number) {
        // Formats with the points decimal count, adding epsilon so a stored half rounds up.
        return pointsFormat.format(number + epsilon)
    }

    /**
     * Redondea a los decimales de configuracion
     * @param number Numero a redondear
     * @return Numero redondeado
     */
    static double roundPointTotalCalc(double number) {
        // Same choice of method as roundPoint, but with the decimal count set for point totals.
        if (roundMethod.equalsIgnoreCase("roundDown"))
            return round(number, roundPointsTotalCalcDecimals, BigDecimal.ROUND_DOWN)
        else
            return round(number + epsilon, roundPointsTotalCalcDecimals, BigDecimal.ROUND_HALF_UP)
    }

    /**
     * Formatea un numero
     * @param number Numero a formatear
     * @return El texto resultante
     */
    static String formatPointsTotalCalc(double number) {
        // Formats with the total-points decimal count, adding epsilon so a stored half rounds up.
        return pointsTotalCalcFormat.format(number + epsilon)
    }

    /**
     * Redondea a los decimales especificados
     * @param number Numero a redondear
     * @param scale Cantidad de decimales
     * @param roundingMode El método de redondeo a utilizar
     * @return Numero redondeado
     */
    static double round(double number, Integer scale, Integer roundingMode) {
        // Going through Double.toString gives the short decimal form, such as "2.675", instead of
        // the exact binary expansion, so setScale rounds the value as written.
        return (new BigDecimal(number.toString())).setScale(scale, roundingMode).doubleValue()
    }

    /**
     * Genera el nombre de archivo para identificar un ticket de forma unica.
     * Se generará la clave con los identificadores configurados, separados por guion bajo.
     *
     * @param ticket Ticket que deberá tener cada uno de los identificadores configurados,
     *               si alguno no existe se usa vacío en su posición
     * @return Llave generada
     */
    static String getTicketKey(Map<String, String> ticket) {
        // Missing fields become empty text at their position, so with identifiers [company, store]
        // and only company set, the key still has two parts joined by '_'.
        ticketIdentifiers.collect {
            StringCodeHelper.toOnlyLetters(ticket.get(it, '').toString())
        }.join('_')
    }

    /**
     * Genera el nombre de archivo para identificar un map de forma unica.
     * Se generará la clave con los identificadores configurados, separados por guion bajo.
     *
     * @param ticket Ticket que deberá tener cada uno de los identificadores configurados,
     *               si alguno no existe se usa vacío en su posición
     * @return Llave generada
     */
    static String getMapKey(Map<String, String> ticket, String currMapVersion) {
        // A non-empty map-version on the ticket wins; otherwise currMapVersion is appended only
        // when non-empty, and with neither the key has only the identifier parts.
        String mapVersion = ticket['map-version']

        def keys = mapIdentifiers.collect {
            StringCodeHelper.toOnlyLetters(ticket.get(it, '').toString())
        }

        if (mapVersion) keys << mapVersion
        else if (currMapVersion && currMapVersion.length() > 0) keys << currMapVersion

        keys.join('_')
    }

    static String getMapKeyFromFilePath(String path) {
        // Drops the extension after the last '.', then splits on '/' or '\', so "a/b/c.xml"
        // becomes parts a, b and c, each passed through toOnlyLetters and joined with '_'.
        String noExt = path.take(path.lastIndexOf('.'))
        return noExt.split('[/\\\\]').collect(StringCodeHelper.&toOnlyLetters).join('_')
    }

    static String getRelativePathFromKeyMap(String keyMap) {
        // Turns each '_' into a path separator and adds .xml, so "a_b_c" becomes "a/b/c.xml".
        keyMap[0..-1].split('_').join('/') + '.xml'
    }

    static String parentKey(String key){
        // Cuts the last '_' segment, so "a_b_c" gives "a_b"; a key with no '_' yields an empty
        // string.
        key.take(key.lastIndexOf('_'))
    }

    static boolean loadApplicationProperties() {
        Properties properties = new Properties()
        // Replaces the built-in engineVersion with app.version from the classpath; a failed load
        // throws instead of returning false.
        Configuration.classLoader.getResourceAsStream("application.properties").withCloseable { properties.load(it) }
        this.engineVersion = properties.getProperty("app.version")
        log.info("Promo Engine Version: ${this.engineVersion}")
        return true
    }

    static void loadExtensionConfiguration() {
        String filename = 'entities.xml'
        File extensionsFile = null

        // With no extensions directory configured, entities.xml is looked up relative to the
        // working directory.
        if (extensionsDirectory != "") {
            File extensionDir = new File(this.extensionsDirectory)

            // An invalid directory only logs and returns, leaving the extension classes unchanged.
            if (!extensionDir.exists() || !extensionDir.isDirectory()) {
                log.severe "El directorio de extensiones [${extensionDir.absolutePath}] no existe o no es un directorio vÃ¡lido"
                return
            }

            extensionsFile = new File(extensionsDirectory, filename)
        } else {
            extensionsFile = new File(filename)
        }

        if (extensionsFile.exists()) {
            // Parses the file once, and each entity type takes its extension from the same parsed
            // tree; tickets use their own factory.
            GPathResult parsedXmlExt = new XmlSlurper().parse(new File(extensionsFile.absolutePath))

            itemExtensionClass = EntityBaseExtensionFactory.createExtension(parsedXmlExt,
                    'Item')
            couponExtensionClass = EntityBaseExtensionFactory.createExtension(parsedXmlExt,
                    'Coupon')
            customerExtensionClass = EntityBaseExtensionFactory.createExtension(parsedXmlExt,
                    'Customer')
            eventExtensionClass = EntityBaseExtensionFactory.createExtension(parsedXmlExt,
                    'Event')
            loyaltycardExtensionClass = EntityBaseExtensionFactory.createExtension(parsedXmlExt,
                    'Loyaltycard')
            paymentExtensionClass = EntityBaseExtensionFactory.createExtension(parsedXmlExt,
                    'Payment')

            ticketExtensionClass = TicketExtensionFactory.createExtension(parsedXmlExt)
        } else {
            log.severe "No se encontrÃ³ archivo de extensiÃ³n de entidades [${extensionsFile.absolutePath}], se usan entidades " +
                    "con atributos por defecto"
        }
    }

    static Thread createThread(String name, int priority, Closure closure) {
        // A null name leaves the thread with the default name; the priority is set before start so
        // the thread runs with it from the beginning.
        Thread thread = (name != null) ? new Thread(closure, name) : new Thread(closure)
        thread.setPriority(priority)
        thread.start()
        return thread
    }

    static String getExclusionDateKey(String companyId, String store, String date) {
        // Joins the three parts with '_', for example "C1", "S2" and "D" give "C1_S2_D".
        companyId + '_' + store + '_' + date
    }
    /**
     * Tarea que ejecuta la reanudación de carga de mapas a la hora indicada
     */
    static class MapsLoadResumeTask extends TimerTask {

        @Override
        void run() {
            // Moves the shared resume time forward one day and schedules the next run on the same
            // timer, so the resume repeats daily at the configured time.
            Configuration.resumeMapLoadTime.add(Calendar.DAY_OF_MONTH, 1)
            Configuration.timerMapsLoadResume.schedule(new MapsLoadResumeTask(), Configuration.resumeMapLoadTime.getTime())

            if (Configuration.mapsLoadPaused) {
                log.severe "Reinicio de carga de mapas por horario alcanzado"
                log.severe "Proximo reinicio de carga de mapas ${Configuration.resumeMapLoadTime.time.format('yyyy-MM-dd HH:mm:ss')} o control desde POS"
            }

            // Clears the pause on every run; the log lines above appear only when loading was
            // actually paused.
            Configuration.mapsLoadPaused = false
        }
    }
}
