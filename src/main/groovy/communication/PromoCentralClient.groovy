/*
 * Sends text payloads, compressed by default, to a remote promotions API over HTTP, using a bearer
 * token obtained through an OAuth password grant. The token and the channel-active flag are
 * static, so every instance shares them. sendMessage and ping both authenticate first when no
 * token is held, then post. On a 401 they re-authenticate and post once more. doPost turns HTTP
 * outcomes and exceptions into a Response with a status code and body, which callers map to a
 * ConsoleRemoteResponse parsed from JSON.
 */
package communication

import cache.Configuration

import engine.response.ResponseCodes

import groovy.json.JsonSlurper
import groovy.time.TimeCategory

import groovyx.net.http.HTTPBuilder
import groovyx.net.http.HttpResponseDecorator
import groovyx.net.http.HttpResponseException

import helpers.ExceptionHelper
import helpers.ZipHelper

import java.util.logging.Logger

import org.apache.http.conn.HttpHostConnectException

import transactions.ConsoleRemoteResponse

public class PromoCentralClient {
     /**
      * Shared bearer token; callers treat an empty value as not yet authenticated, and it is reset
      * before each authentication attempt.
      */
     static String token = ""
    private HTTPBuilder pingHttp = new HTTPBuilder()

    /**
     * Set true after a successful sendMessage and false on any failure in sendMessage or ping;
     * while true, ping answers without contacting the server.
     */
    static boolean isChannelActive = false
    /**
     * Retargets the given builder at the token endpoint, so callers must restore their own URI
     * afterwards. Because the token is cleared first, a non-200 reply leaves it empty and the next
     * call authenticates again; exceptions are logged and rethrown.
     */
    public synchronized void authenticate(HTTPBuilder authHttp){
              
        authHttp.uri =Configuration.promoURL+ "/oauth/token"
        authHttp.headers.put("Authorization", "Basic " + "my-client:".getBytes().encodeBase64())
        token=""
        Date timestart = new Date()
        try {
   log.info( "-->starting authentication")
        authHttp.post(
                body: [grant_type:"password", username:Configuration.promoUSR, password:Configuration.promoPWD,scope:"read"],
                requestContentType: "application/x-www-form-urlencoded") { HttpResponseDecorator resp, reader ->
              if (resp.statusLine.statusCode in 200) {
                   return PromoCentralClient.token = reader["access_token"]?reader["access_token"].toString():""
              } else {
                  log.severe("Unexpected failure: ${resp.statusLine}")
                  return null
              }
        }
       
         
        }catch(HttpHostConnectException ex){
            log.severe("Error al comunicarse con el host: " + ex.message)
            throw ex
       
         }catch(Exception ex){
            log.severe(" ${ex.message} \n ${ex.stackTrace*.toString().join("\n")}")
           throw ex
         }finally {
              // Clears the builder's default headers in every outcome so the Basic header set
              // above does not carry over into later posts on this builder.
              authHttp.headers=null
              log.info("<--authenticacion finished: ${TimeCategory.minus(new Date(),timestart)}")
          }
        
    }

    /**
     * Never throws. A 200 yields status 200 and the body, and other handled statuses keep their
     * code and body. HttpResponseException keeps its status with the exception message, and any
     * other exception becomes 500, e.g. a timeout gives 500 with the timeout message.
     */
    public Response doPost(HTTPBuilder client, String text, String token){

        try {
             Response response = new Response()
            client.post(
                    body: text,
                    headers          : [
                            Authorization: "Bearer ${token}"
                    ] ,
                    requestContentType: "text/plain") { HttpResponseDecorator resp ->
                if (resp.statusLine.statusCode in 200) {
                    response.statusCode = 200
                    return response.message = resp.entity.content.text
                }
                response.statusCode = resp.statusLine.statusCode
                return response.message = resp.entity.content.text

            }
            return response
        }catch (HttpResponseException ex){
            log.severe("sendMessage: ${ex.message}")
            Response response =new Response()
            response.statusCode = ex.statusCode
            response.message = ex.message
            return response
        }catch (Exception ex){
            log.severe("sendMessage: ${ex.message}")
            Response response =new Response()
            response.statusCode = 500
            response.message = ex.message
            return response
        }
    }
    /**
     * Uses a fresh builder for /api/<method>, shut down in finally. A final non-200 status or any
     * exception yields ack LOYALTY_ERROR with empty content and marks the channel inactive.
     */
    public ConsoleRemoteResponse sendMessage(String json,String method,boolean compress =true){
        String uri = Configuration.promoURL + "/api/" + method
        HTTPBuilder mesgHTTP= new HTTPBuilder(uri)
        try {
            configureTimeOut(mesgHTTP)
            if(!token){
                authenticate(mesgHTTP)
                // authenticate left the builder on the token endpoint, so the API URI is restored
                // before posting.
                mesgHTTP.uri=uri
            }
            String compressed= compress?ZipHelper.getCompressedString(json):json
            Response response = doPost(mesgHTTP, compressed,token)

            // One re-authentication and retry; a second 401 falls through to the error response.
            if(response.statusCode==401){
                authenticate(mesgHTTP)
                mesgHTTP.uri=uri
                response = doPost(mesgHTTP, compressed,token)
            }

            if(response.statusCode!=200) {
                isChannelActive = false
                log.severe("sendMessage: ${response.statusCode}:${response.message}")
                def cRespError= new ConsoleRemoteResponse()
                cRespError.ack=ResponseCodes.LOYALTY_ERROR
                cRespError.content = ""
                return cRespError
            }

            isChannelActive =true
            return new JsonSlurper().parseText(response.message) as ConsoleRemoteResponse
        } catch(Exception ex){
            isChannelActive =false
            log.severe("sendMessage: ${ex.message}")
            log.severe( ExceptionHelper.stacktrace( ex))
            def cRespError= new ConsoleRemoteResponse()
            cRespError.ack=ResponseCodes.LOYALTY_ERROR
            cRespError.content = ""
            return cRespError

        } finally {
            if(mesgHTTP!=null){
                mesgHTTP.shutdown()

            }
        }
    }


    public boolean ping(){

        // A recent successful sendMessage short-circuits the check without any request.
        if(isChannelActive) return true

        try {
            String uri = Configuration.promoURL+ "/api/ping"
            pingHttp.uri=uri
            configureTimeOut(pingHttp)

            if(!token){
                authenticate( pingHttp)
                pingHttp.uri=uri
            }

            Response response= doPost( pingHttp, "",token)

           if(response.statusCode==401){
                authenticate( pingHttp)
                pingHttp.uri=uri
                 response= doPost( pingHttp, "",token)
            }

            // The body is parsed whatever the status; unparseable text throws and the catch
            // returns false. The channel counts as up only when ack is 0.
            ConsoleRemoteResponse rsp =new JsonSlurper().parseText(response.message) as ConsoleRemoteResponse
            return rsp.ack==ResponseCodes.OPERATION_OK

        } catch(Exception ex){
            isChannelActive =false
            log.severe("sendMessage: ${ex.message}")
            return false
        }

    }



    /**
     * A configured value of 0 leaves the HTTP client's default for that timeout in place.
     */
    public void configureTimeOut( HTTPBuilder builder){

        if(Configuration.promoConnectionTimeout!=0)
             builder.client.params.setParameter("http.connection.timeout",
                                        	    Configuration.promoConnectionTimeout)

        if(Configuration.promoCommunicationTimeout!=0)
             builder.client.params.setParameter("http.socket.timeout",
                                       Configuration.promoCommunicationTimeout)

    }

 /**
  * Releases only the long-lived ping builder; message builders are shut down per call.
  */
 public void shutdown(){
        
            pingHttp?.shutdown()
        
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize()
         this.shutdown()
    }

    /**
     * Status code and body text passed from doPost to its callers.
     */
    class Response{
        int statusCode
        String message
    }
    private static final transient Logger log = Logger.getLogger("communication.PromoCentralClient")
}
