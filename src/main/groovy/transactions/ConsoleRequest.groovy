/*
 * Serializable request sent to the console, holding a command code, type, engine id and payload;
 * every string field defaults to empty.
 */
package transactions

class ConsoleRequest implements Serializable {

    public static String CMD_GET_PENDING = "QPD"
    public static String CMD_DATA_EX = "DAEX"
    public static String REMOVE_PREFIX_GROUP = "RPG"

    int ack = 0
    String command = ""
    String type = ""
    boolean keepProcessing=false
    String engineId = ""
    String payload = ""




}
