/*
 * Pairs a reply's status word with its data text; HttpUtils also builds "error" replies itself.
 */
package se.landevik.classes;

public class JsonReply {
    public String status;
    public String data;

    public JsonReply(String status, String data) {
        this.status = status;
        this.data = data;
    }
}
