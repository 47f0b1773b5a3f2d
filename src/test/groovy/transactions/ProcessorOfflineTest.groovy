/*
 * Tests ProcessorOffline.processAndSend with a PromoCentralClient whose ping always succeeds and
 * whose sendMessage records the JSON and answers ack 0, so no server is needed. One test covers a
 * missing offline folder, the other an interrupt during the pause between files.
 */
package transactions

import cache.Configuration

import communication.PromoCentralClient

import org.junit.Test

class ProcessorOfflineTest {

    List<String> sent = []
    PromoCentralClient central = new PromoCentralClient() {
        @Override
        boolean ping() { true }

        @Override
        ConsoleRemoteResponse sendMessage(String json, String method, boolean compress) {
            sent << json
            new ConsoleRemoteResponse(ack: 0)
        }
    }

    @Test
    void missingOfflineFolderSkipsTheSend() {
        // A folder that does not exist.
        Configuration.offlineFolder = new File(File.createTempDir(), 'missing').path
        ProcessorOffline.instance.processAndSend(central)
        assert !sent
    }

    @Test
    void interruptDuringThePauseStopsTheWalk() {
        File dir = File.createTempDir()
        ['total_1.json', 'total_2.json'].each { new File(dir, it).text = '{}' }
        Configuration.offlineFolder = dir.path
        // A 60 s pause between files, so the interrupt arrives during it.
        Configuration.offlineDelay = 60000
        Thread sender = Thread.start { try { ProcessorOffline.instance.processAndSend(central) } catch (InterruptedException ignored) {} }
        // Waits until the first file has been sent.
        while (!sent) Thread.sleep(50)
        sender.interrupt()
        sender.join(10000)
        // Only the first file was sent and removed; the second is still in the folder.
        assert sent.size() == 1 && dir.list().length == 1
    }
}
