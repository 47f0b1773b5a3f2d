/*
 * Under oauth2 security, a password-grant token from the users file is needed before evaluation
 * answers.
 */
package communication

import org.junit.Test

import static communication.ServerTestSupport.*

class RestSecurityTest {

    static final String SALE = '<message store="1" terminal="1" evaluate="true"><item seq="1" code="D1" xprice="100" qty="1"/></message>'

    static HttpURLConnection token(String password) {
        // Password grant for user pos; the Basic header names client engineClient with an empty
        // secret.
        call('oauth/token', "grant_type=password&username=pos&password=${password}",
                ['Content-Type': 'application/x-www-form-urlencoded', Authorization: 'Basic ' + 'engineClient:'.bytes.encodeBase64()])
    }

    @Test
    void oauth2TokenFromUsersFileOpensEvaluation() {
        startRest('oauth2')
        assert token('wrong').responseCode == 401
        // Without a bearer token the evaluation itself is refused.
        assert call(evaluateUrl(SALE)).responseCode == 401
        // The access_token from the JSON reply is sent as a Bearer header and opens the
        // evaluation.
        String accessToken = new groovy.json.JsonSlurper().parse(token('pos-secret').inputStream)['access_token']
        assert new XmlSlurper().parseText(get(evaluateUrl(SALE), [Authorization: "Bearer ${accessToken}"])).optional.promo.@id == 'Drinks 10%'
    }
}
