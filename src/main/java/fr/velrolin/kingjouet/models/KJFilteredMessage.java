/*
 * Plain record holding a message identifier and its unread and deleted flags.
 */
package fr.velrolin.kingjouet.models;

public class KJFilteredMessage {
    public int identifier;
    public boolean newMessage;
    public boolean deleted;
}
