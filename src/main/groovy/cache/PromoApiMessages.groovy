/*
 * Format template that wraps the store, terminal, request and response in message XML.
 */
package cache

class PromoApiMessages {

       static String total =
           '''<message store="%1$s" terminal="%2$s">
    <request>
        %3$s
    </request>
    <response>
        %4$s
    </response>
</message>
'''
}
