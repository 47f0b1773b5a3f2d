/*
 * Keeps the cached stock item map in step with a `stock.txt` file, one item per line. A
 * `checkStock` call resolves the file from the configured stock directory, or from the working
 * directory when that setting is empty. It reloads only when the file's modification time is newer
 * than the last load, or when the last load failed or found no file. A missing file empties the
 * map, and any exception is logged rather than thrown.
 */
package stock

import cache.CacheDataManager
import cache.Configuration
import catalog.Item

import groovy.util.logging.Log

@Singleton @Log
class StockReader 
{
	// Modification time of the last loaded file; -1 means nothing has been loaded yet, so the
	// first call always reads.
	long lastModified=-1

	void checkStock()
	{		
		try {
	        String stockFileName = "stock.txt"
	        
	        File stockFile=null
	        
	        if (Configuration.getStockDirectory()!=""){
				File stockDir=new File(Configuration.getStockDirectory())
				
				if (!stockDir.exists() || !stockDir.isDirectory()){
					log.severe("El directorio de stock [" + stockDir.getAbsolutePath() + "] no existe o no es un directorio vÃ¡lido" )
					return
				}
				stockFile=new File(Configuration.getStockDirectory(),stockFileName) 
			}
			else
				stockFile=new File(stockFileName)
			
	        // Si no existe el archivo de stock limpio el mapa del stock
	        if (!stockFile.exists()){
	        	// Obtengo el mapa de items del stock
	            Map map = CacheDataManager.getStockItems()?.getItems()
				// Limpio el mapa
	            map?.clear()
	            lastModified=-1
	        	return
			}
			
			// Leo el archivo si es mas reciente que la ultima lectura
	        
	        // Si la fecha de ultima modificacion del archivo es menor a la
			// actual no tengo que refrescar el stock
	        if (lastModified!=-1 && lastModified>=stockFile.lastModified())
	            return
	        
	        // Actualizo fecha de ultima modificacion del archivo
	        lastModified=stockFile.lastModified()
	        
			// Inicio la lectura del stock
	        String line=null
			Integer seq = 1
			// Item count before reloading, kept so entries past the new line count can be removed
			// afterwards.
			int origSize = CacheDataManager.getStockItems()?.getItems()?.size()
	        stockFile.withReader {reader ->
				while ((line=reader.readLine())!=null){
					// Keys are 1-based line positions and `qty` holds the same position, so each
					// line overwrites the entry at its index.
					CacheDataManager.getStockItems().getItems()[ seq] = new Item(qty:seq , code:line)
					seq++
				}
			}
			
			// Elimino los items sobrantes de la lectura anterior
			while (seq<=origSize){
				// Example: the previous file had 5 lines and the new one 3, so `seq` ends at 4 and
				// keys 4 and 5 are removed.
				CacheDataManager.getStockItems()?.getItems()?.remove(seq)
				seq++
			}

			// `seq` is one past the highest key written or removed.
			log.info("<--checkStock:ok:${seq}")
		}
		catch (Exception ex){
			// A failed read is retried on the next call.
			lastModified=-1
			log.severe("checkStock->${ex.getMessage()}")
		}
	}
}
