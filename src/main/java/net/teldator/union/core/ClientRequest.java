/*
 * Implements Request by holding the sending Client and its UPCMessage, both set once in the
 * constructor and returned unchanged by the getters.
 */
package net.teldator.union.core;

import net.teldator.union.api.Client;
import net.teldator.union.api.Request;
import net.teldator.union.core.upc.UPCMessage;

public class ClientRequest implements Request {

  private Client client;
  private UPCMessage message;

  public ClientRequest(Client client, UPCMessage message) {
    this.client = client;
    this.message = message;
  }

  public Client getClient() {
    return client;
  }

  public UPCMessage getUPCMessage() {
    return message;
  }

}
