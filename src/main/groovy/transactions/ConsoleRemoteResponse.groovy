/*
 * Serializable console reply carrying an ack code, a type tag, a continue flag and
 * ZipHelper-encoded content.
 */
package transactions

import helpers.ZipHelper

class ConsoleRemoteResponse implements Serializable {

    int ack = 0
    String content
    String type
    boolean keepProcessing=false

    // Content is kept encoded and decoded on read
    String getContent(){
        return ZipHelper.decodeString(content)
    }



}
