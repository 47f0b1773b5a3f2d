/*
 * Tests the engine-log upload that ProcessorEngineLog starts, using an embedded Apache FtpServer.
 * setUp writes two log files into a temporary folder and points the java.util.logging FileHandler
 * pattern at them. It also fills Configuration with engine id 7 and the credentials that
 * startServer registers for its only user. Each upload test starts a plain or implicit-TLS
 * listener on a free port, then calls uploadAndCheck, which starts the send, waits for
 * Configuration.ftpThread and checks that one zip holds both logs unchanged. The last two tests
 * call EngineLogsFTP.uploadFile directly and expect false.
 */
package engine.logs

import cache.Configuration
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.ssl.SslConfigurationFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import transactions.ProcessorEngineLog

import java.util.function.BiFunction
import java.util.function.Function
import java.util.logging.LogManager
import java.util.zip.ZipFile

import static org.junit.Assert.*

/** Uploads the engine logs to an embedded Apache FtpServer, as ProcessorEngineLog does. */
class EngineLogsFTPTest {
    // The only LogManager key that pattern() replaces; every other logging setting keeps its
    // current value.
    static final String PATTERN = 'java.util.logging.FileHandler.pattern'

    @Rule public TemporaryFolder tmp = new TemporaryFolder()
    FtpServer server
    File home, logDir
    // Read when the test instance is built, before setUp sets '7', so tearDown can restore it.
    String oldEngineId = Configuration.engineId

    @Before
    void setUp() {
        home = tmp.newFolder('home')
        logDir = tmp.newFolder('logs')
        new File(logDir, 'engine0.log').text = 'line one\nline two\n'
        new File(logDir, 'engine1.log').text = 'older log\n'
        // With %u as 0 and 1 the pattern matches engine0.log and engine1.log, which are the two
        // entries uploadAndCheck expects in the zip.
        pattern("${logDir.path}/engine%u.log")
        Configuration.engineId = '7'
        Configuration.ftpUrl = 'localhost'
        Configuration.ftpUsr = 'engine'
        Configuration.ftpPassword = 'secret'
        Configuration.sftp = false
        // Cleared so that the join in uploadAndCheck can only wait on a thread started by this
        // test's send.
        Configuration.ftpThread = null
    }

    static void pattern(String pattern) {
        // The mapper is called per key and returns a function of (old, new): for PATTERN the new
        // value wins, and for any other key the old value is kept.
        LogManager.logManager.updateConfiguration(new ByteArrayInputStream("$PATTERN=$pattern".bytes),
                { String k -> ({ String o, String n -> k == PATTERN ? n : o } as BiFunction) } as Function)
    }

    @After
    void tearDown() {
        // Null-safe because unreachableServerReturnsFalse never starts a server.
        server?.stop()
        // The implicit FTPS test sets sftp to true, so it is reset here for the next test.
        Configuration.sftp = false
        Configuration.engineId = oldEngineId
    }

    void startServer(boolean ssl) {
        FtpServerFactory sf = new FtpServerFactory()
        ListenerFactory lf = new ListenerFactory()
        // Binding a ServerSocket to port 0 lets the OS pick a free port, which is closed and then
        // reused by the listener; the same number goes into Configuration.ftpPort so the engine
        // connects there.
        lf.port = Configuration.ftpPort = new ServerSocket(0).withCloseable { it.localPort }
        if (ssl) {
            File ks = new File(tmp.root, 'ftp.jks')
            // Uses keytool from the running JDK to make a one-day RSA key for CN=localhost;
            // waitFor blocks until the keystore exists before SslConfigurationFactory reads it.
            ["${System.getProperty('java.home')}/bin/keytool", '-genkeypair', '-keystore', ks.path, '-storepass', 'secret',
             '-keypass', 'secret', '-alias', 'ftp', '-keyalg', 'RSA', '-dname', 'CN=localhost', '-validity', '1'].execute().waitFor()
            SslConfigurationFactory ssf = new SslConfigurationFactory(keystoreFile: ks, keystorePassword: 'secret')
            lf.sslConfiguration = ssf.createSslConfiguration()
            // With implicit SSL the listener speaks TLS from the first byte; this test pairs it
            // with Configuration.sftp = true.
            lf.implicitSsl = true
        }
        sf.addListener('default', lf.createListener())
        // Name and password equal ftpUsr and ftpPassword from setUp, WritePermission allows the
        // upload, and home is the folder the test later lists for the zip.
        BaseUser user = new BaseUser(name: 'engine', password: 'secret', homeDirectory: home.path, authorities: [new WritePermission()])
        sf.userManager = new PropertiesUserManagerFactory().createUserManager()
        sf.userManager.save(user)
        server = sf.createServer()
        server.start()
    }

    void uploadAndCheck() {
        ProcessorEngineLog.instance.processAndSend(null)
        // Waits at most 20 s; the safe-navigation covers a send that sets no thread.
        Configuration.ftpThread?.join(20000)
        File[] zips = home.listFiles()
        assertEquals(1, zips.length)
        // The name is the engine id 7, two underscores, T and fourteen digits, then .zip.
        assertTrue(zips[0].name ==~ /7__T\d{14}\.zip/)
        // Reads every entry into a name-to-text map; withCloseable closes the ZipFile afterwards.
        Map<String, String> entries = new ZipFile(zips[0]).withCloseable { z -> z.entries().collectEntries { [it.name, z.getInputStream(it).text] } }
        assertEquals(['engine0.log': 'line one\nline two\n', 'engine1.log': 'older log\n'], entries)
        // The relative tmpLogs folder in the working directory must be gone once the upload is
        // done.
        assertFalse(new File('tmpLogs').exists())
        assertFalse(Configuration.continueFtpThread)
    }

    @Test
    void uploadsZippedLogsOverFtp() {
        startServer(false)
        uploadAndCheck()
    }

    @Test
    void uploadsZippedLogsOverImplicitFtps() {
        startServer(true)
        Configuration.sftp = true
        uploadAndCheck()
    }

    @Test
    void uploadsLogsOfAPatternInTheTempFolder() {
        // %t stands for java.io.tmpdir, and relativize gives the path from it to logDir, so this
        // pattern names the same files as setUp's pattern but through the temp-folder form.
        pattern("%t/${new File(System.getProperty('java.io.tmpdir')).toPath().relativize(logDir.toPath())}/engine%u.log")
        startServer(false)
        uploadAndCheck()
    }

    @Test
    void wrongPasswordReturnsFalse() {
        startServer(false)
        // The password 'bad' does not match the registered user, so the login fails and uploadFile
        // returns false.
        assertFalse(EngineLogsFTP.uploadFile('localhost', Configuration.ftpPort, 'engine', 'bad', '/', 'x.zip', new ByteArrayInputStream('x'.bytes)))
        // A refused login must leave no file behind.
        assertEquals(0, home.listFiles().length)
    }

    @Test
    void unreachableServerReturnsFalse() {
        // The socket is closed straight away, so nothing listens on this port and the connection
        // is refused.
        Configuration.ftpPort = new ServerSocket(0).withCloseable { it.localPort }
        assertFalse(EngineLogsFTP.uploadFile('localhost', Configuration.ftpPort, 'engine', 'secret', '/', 'x.zip', new ByteArrayInputStream('x'.bytes)))
    }
}
