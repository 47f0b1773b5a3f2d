/*
 * File-system utilities that derive relative paths, ensure directories exist, and move or copy
 * files into a directory; errors are logged rather than thrown, and move and copy report success
 * as a boolean.
 */
package helpers

import groovy.util.logging.Log

import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.util.logging.Level

@Log
class FileHelper {

	static String getRelativePath(File parent, File child) {
		child.absolutePath.drop(parent.absolutePath.length() + 1)
	}

	static File createDirectory (String name, String folder) {
		String newDirectory = "${name}${File.separator}${folder}"
		def dir = new File(newDirectory)
		if (!Files.exists(dir.toPath())){
			log.fine "FileHelper.createDirectory Trying to create directory: ${newDirectory}"
			try {
				Files.createDirectories(dir.toPath())
			} catch (FileAlreadyExistsException e) {
				log.fine "FileHelper.createDirectory directory ${newDirectory} Already exist"
			} catch (IOException e) {
				log.severe "FileHelper.createDirectory cannot create directory ${dir.toPath()} error was : ${e.message} "
			}
		}
		return dir
	}

	static boolean moveFile(File directoryTarget, File fileSource){
		try {
			// The file keeps its name inside the target directory; renameTo reports failure by
			// returning false.
			boolean fileMoved = fileSource.renameTo(new File(directoryTarget, fileSource.name))
			if (log.isLoggable(Level.INFO)) {
				String copyResult = (fileMoved? "SUCCESSFUL" : "FAILED")
				log.info "FileHelper.moveFile File ${fileSource.name} copy to  directory: ${directoryTarget.name} : was ${copyResult}"
			}

			return fileMoved

		} catch (Exception e) {
			log.severe "FileHelper.moveFile Cannot move file"
			return false
		}
	}
	
	
	static boolean copyFile(String origin, String destination){
		try{
			File sourceFile = new File(origin)
			File destinationFile = new File(destination+ File.separator + sourceFile.name)
			// A returned non-null Path coerces to true, while an existing destination throws and
			// yields false.
			return Files.copy(sourceFile.toPath(), destinationFile.toPath())
		}catch(Exception e){
			log.severe "FileHelper.copyFile Cannot copy file: error was: ${e?.message}"
			return false
		}
	}

}
