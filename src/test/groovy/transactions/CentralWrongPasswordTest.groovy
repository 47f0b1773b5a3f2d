/*
 * Starts central with the password 'another', so the engine's login is refused. The test checks
 * that a commit gets ack 8299 and never reaches central, that the offline and map threads keep
 * running, and that evaluations still get ack 0.
 */
package transactions

import static transactions.CentralTestSupport.*

import cache.Configuration

import central.CentralServer

import engine.interpreter.RequestInterpreter

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

class CentralWrongPasswordTest {

    static CentralServer central

    @BeforeClass
    static void start() {
        central = startAll('another')
    }

    @AfterClass
    static void stop() {
        stopAll(central)
    }

    @Test
    void wrongPasswordIsRefusedAndReportedWithoutStoppingTheEngine() {
        String answer = new RequestInterpreter().interpret(commit).evaluate()
        assert new XmlSlurper().parseText(answer).@ack == '8299'
        assert central.received('commit').empty
        // Gives the background threads two seconds to meet the refused login before their state is
        // checked.
        Thread.sleep(2000)
        assert Configuration.offlineThread.alive && Configuration.mapThread.alive
        // The map may still be loading on a busy machine.
        assert waitFor { new XmlSlurper().parseText(new RequestInterpreter().interpret(commit.replace('commit', 'evaluation')).evaluate()).@ack == '0' }
    }
}
