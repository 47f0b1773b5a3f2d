/*
 * Under basic security, ping refuses wrong or missing credentials with 401 and accepts user pos
 * with its password.
 */
package communication

import org.junit.Test

import static communication.ServerTestSupport.*

class RestBasicAuthTest {

    @Test
    void basicAuthRefusesWrongCredentials() {
        startRest('basic')
        assert call('ping', null, [Authorization: 'Basic ' + 'pos:bad'.bytes.encodeBase64()]).responseCode == 401
        assert call('ping').responseCode == 401
        assert call('ping', null, [Authorization: 'Basic ' + 'pos:pos-secret'.bytes.encodeBase64()]).responseCode == 200
    }
}
