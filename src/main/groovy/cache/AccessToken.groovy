/*
 * Holds a random UUID token that expires the configured number of seconds after the object is
 * created.
 */
package cache

class AccessToken {
    String token = UUID.randomUUID().toString()
    // add to current time the amount of seconds from configuration
    long grant_expiration_time = System.currentTimeMillis() + (Configuration.oauth2Expiration * 1000)

    /***
     * return the seconds remaining to grant_expiration_time
     * @return long
     */
    public long getGrantExpiration(){
        long millis = grant_expiration_time - System.currentTimeMillis()
        // Groovy division gives a decimal and the cast truncates it, so 1999 ms gives 1.
        return (long)(millis / 1000)
    }
}
