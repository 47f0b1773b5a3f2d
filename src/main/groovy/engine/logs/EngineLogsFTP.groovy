/*
 * Collects the application's log files and uploads them, zipped, to a configured FTP or FTPS
 * server. transferFileFTP drives the process: it locates the log directory from the logging
 * configuration, copies a bounded set of files into a temporary folder, zips it and passes the zip
 * to uploadFile. The shared Configuration flag continueFtpThread is set at the start, checked
 * between steps through checkContinueFtp so the process can be stopped early, and cleared when the
 * process ends. The temporary folder is always removed in the final cleanup.
 */
package engine.logs

import cache.Configuration

import exceptions.ConfigurationException

import groovy.lang.Singleton
import groovy.util.logging.Log

import helpers.FileHelper
import helpers.ZipHelper

import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.logging.LogManager

import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPReply
import org.apache.commons.net.ftp.FTPSClient

/**
 * Esta clase se encarga de transferir  la carpeta con los logs generados a un servidor remoto configurado y definido.
 *
 * La clase principal es {@link #transferFileFTP()} el cual realiza toda la logica de transferencia y genera y/o elimina la carpeta temporal de logs
 * Cache Utilizada {@link Configuration}
 */
@Singleton
@Log
class EngineLogsFTP {

    FileFilter filterLength = new FileFilter() {
        //filtramos por el tamanio del archivo en kylobytes
        boolean accept(File file) {
            // In Groovy, dividing a long by 1024 gives a decimal, so a 5,000,000-byte file is
            // about 4882.8 KB and is accepted; 11264 KB is 11 MB.
            return file.length() / 1024 <= 11264
        }
    }

    /**
     * metodo principal para realizar la transferencia de los archivos de logs a un repositorio FTP.
     * <UL>flujo: -Crear carpeta temporal
     * <UL/>
     * <UL>-Copiar los archivos hacia la carpeta temporal
     * <UL/>
     * <UL>-Comprimir los archivos temporales
     * <UL/>
     * <UL>-Transferir archivo comprimido
     * <UL/>
     * <UL>-Borrar la carpeta temporal
     * <UL/>
     * <UL/>
     */
    void transferFileFTP() {
        String METHODNAME = 'transferFileFTP'
        long initMillisInfo = System.currentTimeMillis()
        log.info("--> $METHODNAME::start the process")
        // This must be set before the checkContinueFtp checks below, or the first check would stop
        // the process.
        Configuration.setContinueFtpThread(true)
        String nameZip = ''
        try {
            // The loop body runs at most once; every break jumps straight to the finally cleanup.
            while (true) {//do while simulator
                try {
                    //1 -Obtiene el path donde estan los logs
                    String originDirName = getOriginPathName()
                    File originDir = new File(originDirName)
                    // The origin path ends with a separator, so an empty string or a missing
                    // directory ends the process before any folder is created.
                    if (!(!originDirName.isEmpty() && originDir?.isDirectory())) {
                        log.severe("Directory $originDirName no exist ")
                        break
                    }//si no existe el directorio de origen no se continua con el proceso

                    //3 -Crea directorio
                    String destinationTmp = createDirTmp()

                    //3 -Copia los archivos hacia el directorio
                    checkContinueFtp()

                    //seleccionamos una cantidad x de archivo en base a una condicion
                    File[] archives = originDir.listFiles(filterLength) //filtro tomara solo los archivos de hasta 11MB
                    long initMillis = System.currentTimeMillis()
                    log.info("--$METHODNAME::copyFile start the process ")
                    // Only the first 20 filtered files are copied; the order returned by listFiles
                    // is not guaranteed, so which files are copied may vary between runs.
                    for (File archive in archives.take(20)) {
                        // Concatenation works because getOriginPathName already ends the path with
                        // a separator.
                        FileHelper.copyFile(originDirName + archive.getName(), destinationTmp)
                    }
                    log.info("--$METHODNAME::copyFile process ends,total: ${archives?.size()} files copied to temporary folder in ${System.currentTimeMillis() - initMillis} ms")
                    // A stop request made while the files were being copied is honoured here,
                    // before zipping starts.
                    checkContinueFtp()
                    //4 -Comprimir directorio de logs
                    File dirLogsTmp = new File(destinationTmp)
                    File zipFile = ZipHelper.zipFile(dirLogsTmp, destinationTmp)

                    //5 -Enviar a FTP
                    if (zipFile?.exists()) {
                        nameZip = zipFile.getName()
                        FileInputStream fis = new FileInputStream(zipFile)
                        // Files go to the server root; uploadFile closes fis itself, so the stream
                        // is not closed here.
                        boolean uploaded = uploadFile(Configuration.getFtpUrl(), Configuration.getFtpPort(), Configuration.getFtpUsr(), Configuration.getFtpPassword(), '/', nameZip, fis)

                        if (uploaded) {
                            log.info("$METHODNAME::transfer success ")
                        } else {
                            log.severe("Error::$METHODNAME ,transfer failed ")
                            break
                        }
                    } else {
                        log.severe("$METHODNAME::ZipFile,generate failed  ")
                        break
                    }
                } catch (Exception ex) {
                    // This also catches the ConfigurationException thrown by checkContinueFtp or
                    // createDirTmp, so a stop request ends up logged here.
                    log.severe("Error:$METHODNAME${ex.getMessage()}")
                    break
                }

                break
            }//fin do while/

        } finally {

            //6 -borrar la carpeta temporales
            deleteDirTmp()

            // Runs on success, failure or interruption, so the shared flag and thread reference
            // are always reset.
            Configuration.setContinueFtpThread(false) //indico que el proceso  termino
            Configuration.ftpThread = null
            log.info("<--$METHODNAME::process ends,Name Zip :$nameZip , ${System.currentTimeMillis() - initMillisInfo} ms")
        }
    }

    /**
     * Descripcion: Conección y envia de petición FTP para transferir archivos a su destino.
     * @param url ip del servidor ftp
     * @param port puerto
     * @param username nombre de usuario para conectarse al servicio
     * @param password  password del usuario
     * @param path ruta de destino
     * @param filename  nombre del archivo a enviar
     * @param input InputStream del archivo
     * @return <code>true</code> en caso que se complete el envio exitosamente
     */
    static boolean uploadFile(String url, int port, String username, String password, String path, String filename, InputStream input) {
        String METHODNAME = 'uploadFile'
        boolean result = false
        // FTPSClient(true) uses implicit TLS when isSftp is true; otherwise a plain FTPClient is
        // used.
        def ftp = !Configuration.isSftp() ? new FTPClient() : new FTPSClient(true)

        String encoding = System.getProperty("file.encoding")

        try {
            int reply
            ftp.connect(url, port)
            ftp.login(username, password)// Loguearse
            ftp.enterLocalPassiveMode()
            ftp.setControlEncoding(encoding)

            // The reply code read here is the one from the last command, the login, so a rejected
            // login fails this check.
            reply = ftp.getReplyCode()
            if (!FTPReply.isPositiveCompletion(reply)) {
                log.severe("Error:$METHODNAME ,Conection failed")
                ftp.disconnect()
            } else {
                boolean change = ftp.changeWorkingDirectory(path)
                ftp.setFileType(FTP.BINARY_FILE_TYPE)

                // Nothing is stored unless the working directory change succeeded, and result then
                // stays false.
                if (change) {
                    // The name is encoded with the JVM encoding and its bytes are read back as
                    // ISO-8859-1, so each byte reaches the server unchanged.
                    result = ftp.storeFile(new String(filename.getBytes(encoding), "iso-8859-1"), input)
                }
            }
        } catch (IOException e) {
            // An IOException is only printed; result stays false and the caller treats it as a
            // failed transfer.
            e.printStackTrace()
        } finally {
            if (input != null) {
                input.close()
            }
            // A refused login or connection has already closed the link, and QUIT would throw.
            if (ftp != null && ftp.isConnected()) {
                ftp.logout()
            }
            // Errors while disconnecting are ignored, so they cannot hide the result already
            // computed.
            if (ftp != null && ftp.isConnected()) {
                try {
                    ftp.disconnect()
                } catch (IOException ioe) {
                }
            }
        }
        return result
    }

    /**
     * Crea un directorio temporal para la transferencia de archivos
     * @return el directorio de origen de los archivos temporales
     */
    String createDirTmp() {
        // The relative name resolves against the working directory and must match the one
        // deleteDirTmp removes.
        File dirTmp = new File('tmpLogs/')
        if (!dirTmp?.exists()) {
            dirTmp.mkdirs()
        }

        if (!dirTmp?.canWrite()) {
            // An unwritable folder stops the transfer through the caller's catch block.
            throw new ConfigurationException("El directorio de  archivos de logs temporal no existe o no tiene permisos de escritura.")
        }
        return dirTmp?.getAbsolutePath() ?: ''
    }


    /**
     * extrae los logs con su path original
     * @return path de los archivos de logs principal
     * @throws Exception cuando el directorio de origen no esta configurado y encontrado
     */
    String getOriginPathName() {
        // For a pattern such as /var/app/logs/app%u.log, the canonical path keeps the file part,
        // and only its parent is used below. %h and %t stand for the user's home and temp folders.
        String pattern = new File(LogManager.getLogManager().getProperty("java.util.logging.FileHandler.pattern")
                .replace('%h', System.getProperty('user.home')).replace('%t', System.getProperty('java.io.tmpdir'))).getCanonicalPath()
        if (!pattern) {
            throw new ConfigurationException('getOriginPathName:Directory not configurate')
        }
        File patternFile = new File(pattern)

        // This gives the log directory plus a trailing separator, e.g. /var/app/logs/.
        return patternFile?.getParent() + File.separator ?: ''
    }

    /**
     * elimina la carpeta temporal de logs,
     */
    void deleteDirTmp() {
        File dirTmp = new File('tmpLogs')

        if (dirTmp?.exists()) {
            // Files are deleted one by one first, then deleteDir removes the folder and anything
            // left in it.
            File[] files = dirTmp.listFiles()
            if (files != null) {
                files.each { File f ->
                    f.delete()
                }
            }
            dirTmp.deleteDir()
        }
    }

    /**
     * metodo que valida si se continua ejecutando el proceso
     */
    void checkContinueFtp() {
        // Another thread can clear this flag to stop the process at the next checkpoint in
        // transferFileFTP.
        if (!Configuration.isContinueFtpThread()) {
            throw new ConfigurationException('checkContinueFtp:continueFtpThread fue interrumpido')
        }
    }

}
