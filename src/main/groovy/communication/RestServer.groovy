/*
 * Starts an embedded Jetty server that hosts a Jersey servlet serving RestService, after loading
 * configuration from the command-line arguments. main builds a servlet context and chooses an
 * HTTPS or plain HTTP server. It may add Basic-auth role restrictions, taken either from a web.xml
 * in the configuration directory or from getPromoEngineSecurityHandler. It then sets up connectors
 * and blocks until the server ends. The static jettyServer and loadedOk fields are shared with
 * stopServer and other callers, so they can tell whether startup succeeded and shut the server
 * down.
 */
package communication

import cache.Configuration

import communication.config.ParameterParser

import groovy.transform.Memoized

import java.util.logging.Level
import java.util.logging.Logger

import org.eclipse.jetty.security.ConstraintMapping
import org.eclipse.jetty.security.ConstraintSecurityHandler
import org.eclipse.jetty.security.HashLoginService
import org.eclipse.jetty.security.LoginService
import org.eclipse.jetty.security.SecurityHandler
import org.eclipse.jetty.security.authentication.BasicAuthenticator
import org.eclipse.jetty.server.Connector
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.eclipse.jetty.util.security.Constraint
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.eclipse.jetty.webapp.WebAppContext
import org.glassfish.jersey.servlet.ServletContainer

class RestServer {

    /**
     * Assigned by main and read by stopServer; it stays null if configuration fails before a
     * server is built.
     */
    static Server jettyServer
    /**
     * Request header limit in bytes, applied to every connector in both HTTP and HTTPS modes.
     */
    protected static final int REQUEST_HEADER_SIZE = 2000000
    /**
     * Shared realm name for the HashLoginService and the code-built security handler.
     */
    protected static final String PROMO_ENGINE_REALM = "promoEngine"
    protected static final String CONTEXT_PATH = "/"
    /**
     * Becomes true only after start returns without throwing; it stays false when configuration or
     * startup fails.
     */
    static Boolean loadedOk = false
    private final static transient Logger log = Logger.getLogger("communication.RestServer")

    /**
     * Main que sirve para inicializar el server.
     * @param args argumentos de la aplicacion
     */
    static void main(String... args) throws Exception {
        // On failed configuration, main returns before any server exists, so stopServer later does
        // nothing.
        if(!Configuration.initialize(ParameterParser.parse(args))) {
            log.severe("Configuracion Fallida")
            return
        }
        def servletContext = new ServletContextHandler(ServletContextHandler.SESSIONS)
        servletContext.setContextPath(CONTEXT_PATH)
        jettyServer = null
        // With HTTPS, the Server is created without connectors and the SSL connector is added
        // below. Server(port) instead creates a default HTTP connector on that port, which is
        // tuned further down.
        if (Configuration.useHttps) {
            jettyServer = new Server()
        }else {
            jettyServer = new Server(Configuration.serverRest)
        }
        if (Configuration.useRoleAccessRestrictions) {
            HashLoginService loginService = new HashLoginService(PROMO_ENGINE_REALM, Configuration.usersDefinition)
            String webXMLFile = "${Configuration.configurationDirectory}${File.separator}web.xml"
            // When web.xml exists, the context is replaced by a WebAppContext whose descriptor
            // defines the constraints. Otherwise the constraints come from code. Either way, the
            // login service is added to the server as a bean.
            if (new File(webXMLFile).exists()) {
                log.warning("DefiniciÃ³n de restricciones de recursos a roles tomadas de web.xml.")
                servletContext = new WebAppContext()
                servletContext.setContextPath(CONTEXT_PATH)
                servletContext.setDescriptor(webXMLFile)
                servletContext.setResourceBase(Configuration.configurationDirectory)
            }else {
                log.warning("No se encontrÃ³ el archivo web.xml. La definiciÃ³n de restricciones de recursos a roles se tomarÃ¡n por cÃ³digo.")
                servletContext.setSecurityHandler(getPromoEngineSecurityHandler(loginService))
            }
            jettyServer.addBean(loginService)
        }else {
            log.warning("Se encuentra inactiva la restricciÃ³n de recursos a roles.")
        }
        if(Configuration.oauth2Enabled) {
            RestService.loadUsersDefinition(Configuration.usersDefinition)
        }
        jettyServer.setHandler(servletContext)
        // The servlet is added only after the context choice, so it lands on whichever context is
        // finally installed.
        ServletHolder jerseyServlet = servletContext.addServlet(ServletContainer, "/*")
        jerseyServlet.setInitOrder(0)
        // Jersey is told to register RestService as its provider class.
        jerseyServlet.setInitParameter("jersey.config.server.provider.classnames", RestService.getCanonicalName())
        if (Configuration.useHttps) {
            SslContextFactory sslContextFactory = new SslContextFactory()
            sslContextFactory.setKeyStorePath(Configuration.keyStore)
            sslContextFactory.setKeyStorePassword(Configuration.keyStorePassword)
            // Drops legacy protocols and any cipher suite matching these regular expressions.
            sslContextFactory.addExcludeProtocols("SSL", "SSLv2", "SSLv2Hello", "SSLv3")
            sslContextFactory.addExcludeCipherSuites('.*NULL.*' , '.*RC4.*' , '.*MD5.*', '.*DES.*', '.*DSS.*')
            HttpConfiguration https = new HttpConfiguration()
            https.addCustomizer(new SecureRequestCustomizer())
            https.setRequestHeaderSize(REQUEST_HEADER_SIZE)
            https.setSendServerVersion(false)
            https.setSendXPoweredBy(false)
            // The connector chains TLS to HTTP/1.1 and listens on the same configured port as the
            // plain HTTP mode.
            ServerConnector sslConnector = new ServerConnector(jettyServer,
                    new SslConnectionFactory(sslContextFactory,"http/1.1"),
                    new HttpConnectionFactory(https))
            sslConnector.setPort(Configuration.serverRest)
            jettyServer.addConnector(sslConnector)
        }else {
            Connector[] connectors
            // Here the only connector is the default one from Server(port); it gets the same
            // header settings as the HTTPS configuration.
            if ((connectors = jettyServer.getConnectors()) != null) {
                for (Connector connector: connectors) {
                    HttpConfiguration http = connector.getConnectionFactory(HttpConnectionFactory).getHttpConfiguration()
                    http.setRequestHeaderSize(REQUEST_HEADER_SIZE)
                    http.setSendServerVersion(false)
                    http.setSendXPoweredBy(false)
                }
            }
        }
        try {
            // join blocks until the server stops. The finally block then stops and destroys the
            // server, whether join returns or start throws.
            jettyServer.start()
            loadedOk = true
            jettyServer.join()
        } catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe(ex.message)
            }
        } finally {
            jettyServer.stop()
            jettyServer.destroy()
        }
    }

    protected static SecurityHandler getPromoEngineSecurityHandler(LoginService loginService) {
        ConstraintSecurityHandler constraintSecurityHandler = new ConstraintSecurityHandler()
        constraintSecurityHandler.setAuthenticator(new BasicAuthenticator())
        constraintSecurityHandler.setRealmName(PROMO_ENGINE_REALM)
        for (ConstraintMapping constraintMapping in getAllConstraintMappings()) {
            constraintSecurityHandler.addConstraintMapping(constraintMapping)
        }
        constraintSecurityHandler.setLoginService(loginService)
        return constraintSecurityHandler
    }

    /**
     * Memoized, so the list is built once and the same instance is returned on every later call.
     */
    @Memoized
    protected static List<ConstraintMapping> getAllConstraintMappings() {
        Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "role-sender")
        constraint.setAuthenticate(true)
        ConstraintMapping constraintMapping = new ConstraintMapping()
        constraintMapping.setConstraint(constraint)
        constraintMapping.setPathSpec("/engine/*")
        ArrayList<ConstraintMapping> constraintMappingList = new ArrayList<ConstraintMapping>()
        constraintMappingList.add(constraintMapping)
        return constraintMappingList
    }

    /**
     * Detención del servidor.
     */
    static void stopServer() {
        // Groovy truth skips shutdown when main never created a server.
        if(jettyServer) {
            jettyServer.stop()
            jettyServer.destroy()
        }
    }

}
