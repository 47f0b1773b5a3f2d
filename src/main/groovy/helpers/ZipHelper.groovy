/*
 * Converts strings to and from Base64-encoded gzip data, detects zip content by its four-byte
 * signature, and extracts or builds zip archives on disk. getCompressedString and decodeString
 * are inverses: UTF-8 bytes are gzipped and then Base64-encoded, and decoding reverses both steps.
 * isZipStream and isZipFile compare the leading bytes of a stream or file with MAGIC. unZipIt
 * writes each entry next to the archive, and zipFile packs up to twenty files of a folder into an
 * archive named with a timestamp.
 */
package helpers

import cache.Configuration

import java.util.logging.Level
import java.util.logging.Logger
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

public class ZipHelper {
	// Zip local file header signature "PK\3\4"
	public static byte[] MAGIC							= [0x50, 0x4b, 0x03, 0x04] as byte[]
	private static final transient Logger log			=	Logger.getLogger("helpers.ZipHelper")
	
	
	public static def decodeString(String s) 
	{
		// Expects output of getCompressedString; if the Base64-decoded bytes are not gzip data,
		// GZIPInputStream throws.
		def inflaterStream = new GZIPInputStream(new ByteArrayInputStream(s.decodeBase64()))
		def uncompressedStr= inflaterStream.getText("UTF-8")
		return new String(uncompressedStr.getBytes("UTF-8"), "UTF-8")
	}
	
	public static String getCompressedString(String s)
	{
		ByteArrayOutputStream targetStream = new ByteArrayOutputStream()
		GZIPOutputStream zipStream			 = new GZIPOutputStream(targetStream)
		zipStream.write(s.getBytes("UTF-8"))
		// Closing the gzip stream writes its trailer, so targetStream must be read only after this
		// line.
		zipStream.close()
		byte[] zippedBytes = targetStream.toByteArray()
		targetStream.close()
		return zippedBytes.encodeBase64() as String
	}
	
	
	public static boolean isZipStream(InputStream inputStream) 
	{
		boolean isZip = true
		// Peeking at a stream without mark support would take its first bytes from the caller
		if (!inputStream.markSupported()) 
			throw new IllegalArgumentException("isZipStream needs a stream that supports mark")
		try 
		{
			// The read limit equals the signature length, so reset stays valid after four reads; a
			// stream that ends early returns -1, which matches no signature byte.
			inputStream.mark(MAGIC.length)
			for (int i = 0; i < MAGIC.length; i++) 
			{
				if (MAGIC[i] != (byte) inputStream.read()) 
				{
					isZip = false
					break
				}
			}
			inputStream.reset()
		} 
		catch (IOException e) 
		{
			isZip = false
		}
		return isZip
	}


	static boolean isZipFile(java.io.File f) {
		boolean isZip = true
		byte[] buffer = new byte[MAGIC.length]
		RandomAccessFile raf = null
		try {
			raf = new RandomAccessFile(f, "r")
			// Files shorter than four bytes make readFully throw EOFException, which the catch
			// turns into false.
			raf.readFully(buffer)
			for (i in 0..<MAGIC.length) {
				if (buffer[i] != MAGIC[i]) {
					isZip = false
					break
				}
			}
			raf.close()
		}
		catch (Throwable e) {
			isZip = false
		} finally {
			if (raf) raf.close()
		}
		return isZip
	}

	public static File unZipIt(File zipFile)
	{
		File newFile
		byte[] buffer = new byte[1024]
		// Every extracted path must start with this canonical prefix; for example, an entry named
		// ../x resolves to the parent folder and is rejected.
		String destinationDir = zipFile.getParentFile().getCanonicalPath()+File.separator
		new ZipInputStream(new FileInputStream(zipFile)).withStream { ZipInputStream zis ->
			ZipEntry ze			= zis.getNextEntry()
			while(ze!=null)
			{
				def absoluteZipEntryFilePath = zipFile.getParentFile().getAbsolutePath()+File.separator+ze.getName()
				newFile	 = new File(absoluteZipEntryFilePath)
				// Reject entries that would be written outside the zip's folder
				if (!newFile.getCanonicalPath().startsWith(destinationDir))
					throw new IOException("Entry is outside of the target dir: "+ze.getName())
				if (log.isLoggable(Level.INFO))
					log.info("File unzip : "+newFile.getAbsoluteFile())
				// A directory entry is only created, so the files inside it can be written later
				if (ze.isDirectory()) {
					newFile.mkdirs()
				} else {
					new File(newFile.getParent()).mkdirs()
					new FileOutputStream(newFile).withStream { FileOutputStream fos ->
						int len
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len)
						}
					}
				}
				ze = zis.getNextEntry()
			}
			zis.closeEntry()
		}
		// Returns only the last entry written, or null when the archive has no entries.
		return newFile
	}
	public static File zipFile(File srcFile, String destinationTmp) throws IOException
	{
		final String METHODNAME = "zipFile"
		if (log.isLoggable(Level.INFO))
			log.info("--${METHODNAME}::start the process ")
		long initMillis= System.currentTimeMillis()
		File zipFile   = null
		String timestamp	= DateHelper.getStringDateTime(new Date())
		String nameZip	= Configuration.getEngineId()+"__T"+"${timestamp}"+".zip"
		// Only the first twenty files from listFiles are archived, in the order it returns them,
		// each stored under its bare name; subfolders are skipped.
		File[] files		= srcFile.listFiles().findAll { it.isFile() }.take(20) as File[]
		zipFile= new File(destinationTmp,nameZip)

		new ZipOutputStream(new FileOutputStream(zipFile)).withStream { ZipOutputStream zOut ->
			for (int i=0; i < files.length; i++)
			{
				println files[i]
				new FileInputStream(files[i]).withStream { FileInputStream fis ->
					zOut.putNextEntry(new ZipEntry(files[i].getName()))
					int length
					byte[] buffer = new byte[8192]
					while((length = fis.read(buffer)) > 0)
						zOut.write(buffer, 0, length)
				}
				zOut.closeEntry()
			}
		}

		if (log.isLoggable(Level.INFO))
			log.info("--${METHODNAME}::process ends,the file was generated : "+zipFile.getName()+",in the temporary folder at "+ (System.currentTimeMillis()-initMillis)+" ms")

		return zipFile
	}

	
}
