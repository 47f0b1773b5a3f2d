/*
 * Exposes a JAX-RS resource under "engine" that evaluates interpreter requests over GET and POST,
 * answers a ping, and issues OAuth2 password-grant tokens. Both evaluate endpoints funnel into
 * performEvaluation, which checks the access token when OAuth2 is enabled, runs the request
 * through the interpreter and picks JSON or XML for the reply. Token issuance checks the Basic
 * client id against configuration and the password against the static users table, which
 * loadUsersDefinition must fill before any token request can succeed. Failures are logged and
 * answered with generic or OAuth-style error bodies rather than thrown.
 */
package communication

@groovy.util.logging.Log
@javax.ws.rs.Path('engine')
class RestService {

	/**
	 * Shared by all instances and null until loaded or after a failed load. Each value is a
	 * credential string, optionally followed by a comma and more text; only the part before the
	 * first comma is checked.
	 */
	static Properties oauthUsersDefinition

	@javax.ws.rs.GET
	@javax.ws.rs.Path('evaluate')
	@javax.ws.rs.Produces('application/xml')
	javax.ws.rs.core.Response evaluate(@javax.ws.rs.HeaderParam('Authorization') String accessToken,
			@javax.ws.rs.QueryParam('request') String request) {
		try {
			// Groovy returns this last expression of the try block as the method's result.
			performEvaluation(accessToken, request)
		} catch (Exception ex) {
			log.severe "<--RestServer.evaluate:$ex.message"
			// Failures still answer 200 OK with a generic error body, so clients must inspect the
			// body.
			return javax.ws.rs.core.Response.ok(
					maps.StarterMap.genericError()).build()
		}
	}
	
	@javax.ws.rs.GET
	@javax.ws.rs.Path('ping')
	@javax.ws.rs.Produces('application/xml')
	javax.ws.rs.core.Response ping(@javax.ws.rs.HeaderParam('Content-type') String contentType) {
		// The Content-type header, not Accept, chooses the reply format; a missing header means
		// XML.
		boolean isJson = (contentType == null) ? false : contentType.toLowerCase().contains('json') 
		String mediaType = (isJson) ? javax.ws.rs.core.MediaType.APPLICATION_JSON : javax.ws.rs.core.MediaType.APPLICATION_XML
		try {
  		return javax.ws.rs.core.Response.ok(
  				maps.StarterMap.genericOk(isJson), mediaType).build()
		} 
		catch (Exception ex) {
  		log.severe "<--RestServer.ping:$ex.message"
  		return javax.ws.rs.core.Response.ok(
  				maps.StarterMap.genericError(isJson), mediaType).build()
		}
	}

	@javax.ws.rs.Path('evaluate')
	@javax.ws.rs.POST()
	@javax.ws.rs.Produces('application/json')
	javax.ws.rs.core.Response evaluatePost(@javax.ws.rs.HeaderParam('Authorization') String accessToken,
			@javax.ws.rs.HeaderParam('Content-Type') String contentType,
			String body) {
		// JSON is the default; only a form-urlencoded body switches to XML, and the flag also
		// shapes the error body in the catch.
		boolean isJson = true
		try {
			String request = null
			// Safe navigation lets a missing header fall through to using the raw body as the
			// request.
			if (contentType?.toLowerCase()?.contains(javax.ws.rs.core.MediaType.APPLICATION_FORM_URLENCODED)) {
				isJson = false
				// May yield null, which performEvaluation answers with a generic error.
				request = getUrlencodedRequest(body)
			} else {
				request = body
			}
			performEvaluation(accessToken, request, isJson)
		} catch (Exception ex) {
			log.severe "<--RestServer.evaluatePost: $ex.message"
			return javax.ws.rs.core.Response.ok(
					maps.StarterMap.genericError(isJson)).build()
		}
	}

	javax.ws.rs.core.Response performEvaluation(String accessToken, String request, boolean isJson = false) {
		// The token check runs before the null test, so an unauthorized caller gets 401 even
		// without a request.
		if (cache.Configuration.isOauth2Enabled() && !cache.CacheDataManager.validateAccessToken(accessToken)) {
			return makeOauthErrorResponse('invalid_token', 'Access token not valid or expired', javax.ws.rs.core.Response.Status.UNAUTHORIZED)
		}
		if (request == null) {
			return javax.ws.rs.core.Response.ok(maps.StarterMap.genericError(isJson)).build()
		} else {
			log.info "-->RestServer.evaluate: $request"
			String response = new engine.interpreter.RequestInterpreter().interpret(request).evaluate()
			log.info "<--RestServer.evaluate: $response"
			// A reply starting with a brace is labelled JSON even when isJson is false, as for a
			// GET whose interpreter answers with an object.
			if (isJson == true || response.trim().startsWith("{")) return javax.ws.rs.core.Response.ok(
					response, javax.ws.rs.core.MediaType.APPLICATION_JSON).build()
			else return javax.ws.rs.core.Response.ok(
					response, javax.ws.rs.core.MediaType.APPLICATION_XML).build()
		}
	}

	@javax.ws.rs.POST()
	@javax.ws.rs.Path('oauth/token')
	@javax.ws.rs.Produces('application/json')
	javax.ws.rs.core.Response oauthToken(@javax.ws.rs.HeaderParam('Authorization') String authorization,
			@javax.ws.rs.FormParam('grant_type') String grantType,
			@javax.ws.rs.FormParam('username') String username,
			@javax.ws.rs.FormParam('password') String password,
			@javax.ws.rs.FormParam('scope') String scope) {
		try {
			// Any other grant type gets unsupported_grant_type; a password grant that fails
			// validation gets invalid_client with 401.
			if (grantType == 'password' && validUser(authorization, username, password)) {
				Map responseToken  = cache.CacheDataManager.getAccessToken(username)
				if (scope) responseToken['scope'] = scope
				String respEntity = org.eclipse.jetty.util.ajax.JSON.toString(responseToken) 
				javax.ws.rs.core.Response.ResponseBuilder respBuilder = javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.OK)
				respBuilder.entity(respEntity)
				return respBuilder.build()
			} else if (grantType != 'password') {
				return makeOauthErrorResponse('unsupported_grant_type', 'Unsupported grant type: '+grantType, javax.ws.rs.core.Response.Status.BAD_REQUEST)
			} else {
				return makeOauthErrorResponse('invalid_client', 'Unauthorized, invalid user/password/client', javax.ws.rs.core.Response.Status.UNAUTHORIZED)
			}
		} catch (Exception ex) {
			log.severe "<--RestServer.oauthToken:$ex.message"
			return makeOauthErrorResponse('invalid_client', 'error: '+ex.message, javax.ws.rs.core.Response.Status.BAD_REQUEST)
		}
	}

	static void loadUsersDefinition(String propertiesPath) {
		oauthUsersDefinition = new Properties()
		try {
			// withCloseable closes the stream even when load throws.
			new FileInputStream(propertiesPath).withCloseable { oauthUsersDefinition.load(it) }
		} catch (Exception ex) {
			// A null table makes validUser throw on lookup, which its catch turns into rejecting
			// every user.
			oauthUsersDefinition = null
			log.severe "<--RestServer.loadUsersDefinition:$ex.message"
		}
		return
	}

	boolean validUser(String authorization, String username, String password) {
		boolean valid = false
		try {
			String strAuth = ''
			if (authorization.startsWith("Basic")) {
				// Skips the six characters of "Basic " and decodes; only the text before the first
				// colon, the client id, is kept, so the client secret is never compared.
				strAuth = authorization.substring(6)?.trim()
				strAuth = new String(strAuth.decodeBase64())
				int usrSep = strAuth.indexOf((int) ':')
				if (usrSep > 0) strAuth = strAuth.substring(0,usrSep).trim()
			}
			// A null header throws at startsWith above, and the catch returns false.
			if (cache.Configuration.getOauth2ClientId() != strAuth) return false
			// An unknown username yields null here, and indexOf throws, so the user is rejected.
			String credentials = oauthUsersDefinition.getProperty(username)
			int rolSep = credentials.indexOf((int) ',')
			if (rolSep > 0) credentials = credentials.substring(0,rolSep).trim()
			// Jetty reads the stored string by its prefix, such as MD5: or CRYPT:, and treats
			// unprefixed text as a plain password.
			org.eclipse.jetty.util.security.Credential credential = org.eclipse.jetty.util.security.Credential.getCredential(credentials)
			valid = credential.check(new org.eclipse.jetty.util.security.Password(password))
			log.info "<--RestServer.validateUser "+ username + ' ' + valid
		} catch (Exception ex) {
			log.severe "<--RestServer.validateUser:$ex.message"
		}
		return valid
	}

	javax.ws.rs.core.Response makeOauthErrorResponse(String error, String description, javax.ws.rs.core.Response.Status status) {
		HashMap errToken = new HashMap()
		errToken['error'] = error
		errToken['error_description'] = description
		String respEntity = org.eclipse.jetty.util.ajax.JSON.toString(errToken)
		javax.ws.rs.core.Response.ResponseBuilder respBuilder = javax.ws.rs.core.Response.status(status)
		respBuilder.entity(respEntity)
		return respBuilder.build()
	}

	String getUrlencodedRequest(String body) {
		// Only the first '=' splits the body: "request=a%3Db" gives key "request" and value
		// "a%3Db", decoded to "a=b". Text after an '&' stays in the value.
		int separator = body.indexOf('=')
		if(separator > -1 && separator < body.length()) {
			String key = body.substring(0, separator)
			String value =  body.substring(separator + 1)
			// Any other key, or an empty value, returns null.
			if(key == 'request' && value && value.length() > 0) {
				return java.net.URLDecoder.decode(value, 'UTF-8')
			}
		}
		return null
	}

}
