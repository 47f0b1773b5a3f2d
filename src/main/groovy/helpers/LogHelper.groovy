/*
 * Builds a multi-section text report of JVM state from the platform management beans and writes it
 * as one INFO log record. executeGC brackets a requested garbage collection with two such reports,
 * so memory and collector figures from before and after can be compared.
 */
package helpers

import java.lang.management.ClassLoadingMXBean
import java.lang.management.CompilationMXBean
import java.lang.management.GarbageCollectorMXBean
import java.lang.management.ManagementFactory
import java.lang.management.MemoryMXBean
import java.lang.management.MemoryPoolMXBean
import java.lang.management.MemoryUsage
import java.lang.management.OperatingSystemMXBean
import java.lang.management.RuntimeMXBean
import java.lang.management.ThreadMXBean
import java.util.logging.Level
import java.util.logging.Logger

public class LogHelper {

	private static final transient Logger log = Logger.getLogger('helpers.LogHelper')
	
	public static void generateVMInfo() {
		// The report is built by repeated string concatenation. Each fixed section ends with a
		// newline so that the next heading starts on its own line.
		String output = ""
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean()

		output += "OPERATING SYSTEM:\n\t" +
			"architecture = " + os.getArch() + "\n\t" +
			"name = " + os.getName() + "\n\t" +
			"version = " + os.getVersion() + "\n\t" +
			"processors = " + os.getAvailableProcessors() + "\n"

		RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean()
		output += "RUNTIME:\n\tname = " + rt.getName() + "\n\t" +
			"spec name = " + rt.getSpecName() + "\n\t" +
			"vendor = " + rt.getSpecVendor() + "\n\t" +
			"spec version = " + rt.getSpecVersion() + "\n\t" +
			"management spec version = " + rt.getManagementSpecVersion() + "\n"

		ClassLoadingMXBean cl = ManagementFactory.getClassLoadingMXBean()
		output += "CLASS LOADING SYSTEM:\n\t" +
			"isVerbose = " + cl.isVerbose() + "\n\t" +
			"loadedClassCount = " + cl.getLoadedClassCount() + "\n\t" +
			"totalLoadedClassCount = " + cl.getTotalLoadedClassCount() + "\n\t" +
			"unloadedClassCount = " + cl.getUnloadedClassCount() + "\n"

		CompilationMXBean comp = ManagementFactory.getCompilationMXBean()
		// Reported in milliseconds. The bean throws UnsupportedOperationException when the JVM
		// does not monitor compilation time; executeGC's catch absorbs that.
		output += "COMPILATION:\n\t" +
			"totalCompilationTime = " + comp.getTotalCompilationTime() + "\n"

		MemoryMXBean mem = ManagementFactory.getMemoryMXBean()
		MemoryUsage heapUsage = mem.getHeapMemoryUsage()
		MemoryUsage nonHeapUsage = mem.getNonHeapMemoryUsage()
		output += "MEMORY:\n" +
			"HEAP STORAGE:\n\t" +
			"committed = " + heapUsage.getCommitted() + "\n\t" +
			"init = " + heapUsage.getInit() + "\n\t" +
			"max = " + heapUsage.getMax() + "\n\t" +
			"used = " + heapUsage.getUsed() + "\n" +
			"NON-HEAP STORAGE:\n\t" +
			"committed = " + nonHeapUsage.getCommitted() + "\n\t" +
			"init = " + nonHeapUsage.getInit() + "\n\t" +
			"max = " + nonHeapUsage.getMax() + "\n\t" +
			"used = " + nonHeapUsage.getUsed() + "\n"

		// Pool entries follow the non-heap block with no heading of their own. Each entry starts
		// with a newline and tab.
		def mpbeans = ManagementFactory.getMemoryPoolMXBeans()
		mpbeans.each {
			MemoryPoolMXBean mp = it
			output += "\n\tname: " + mp.getName()
			String[] mmnames = mp.getMemoryManagerNames()
			mmnames.each {
				output += "\n\t\tManager Name: " + it
			}
			output += "\n\t\tmtype = " + mp.getType()
			output += "\n\t\tUsage threshold supported = " + mp.isUsageThresholdSupported()
		}

		ThreadMXBean td = ManagementFactory.getThreadMXBean()
		output += "\nTHREADS:"
		td.getAllThreadIds().each { long tid ->
			output += "\n\tThread name = " + td.getThreadInfo(tid)?.getThreadName()
		}

		output += "\nGARBAGE COLLECTION:"
		def gcMXBeans = ManagementFactory.getGarbageCollectorMXBeans()
		gcMXBeans.each {
			GarbageCollectorMXBean gc = it
			output += "\n\tname = " + gc.getName()
			// Count and time are -1 when the collector does not report them; time is in
			// milliseconds.
			output += "\n\t\tcollection count = " + gc.getCollectionCount()
			output += "\n\t\tcollection time = " + gc.getCollectionTime()
			String[] mpoolNames = gc.getMemoryPoolNames()
			mpoolNames.each {
				output += "\n\t\tmpool name = " + it
			}
		}

		// A single call keeps the whole report in one record. It is emitted only when INFO is
		// loggable.
		log.info(output)
	}

	public static void executeGC() {
		try {
			log.info("->executeGC: Previous GC")
			LogHelper.generateVMInfo()
			// This is only a request; the JVM may ignore it, so the post-GC figures can match the
			// earlier ones.
			System.gc()
			log.info("->executeGC: Post GC")
			LogHelper.generateVMInfo()
		} catch (Exception ex) {
			if (log.isLoggable(Level.SEVERE)) {
				log.severe("executeGC:error:" + ex)
			}
		}
	}
}
