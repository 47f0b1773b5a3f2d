/*
 * Holds a random UUID token that expires the configured number of seconds after the object is
 * created.
 */
package cache

class AccessToken {
    String token = UUID.randomUUID().toString()
    // add to current time the amount of seconds from configuration
    long grantExpirationTime = System.currentTimeMillis() + (Configuration.oauth2Expiration * 1000)

    /***
     * return the seconds remaining to grantExpirationTime
     * @return long
     */
    public long getGrantExpiration(){
        long millis = grantExpirationTime - System.currentTimeMillis()
        // Groovy division gives a decimal and the cast truncates it, so 1999 ms gives 1.
        return (long)(millis / 1000)
    }
}
