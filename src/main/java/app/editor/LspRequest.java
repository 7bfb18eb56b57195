package app.editor;

import g.LspClient;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes one JSON-RPC message to the language server. It runs on the client's single executor
 * thread, so messages go out in order; it waits until the socket is connected, and "initialize"
 * waits for its answer and sends "initialized", so nothing else goes before.
 */
public final class LspRequest implements Runnable {
  public final LspClient client;
  public final String method;
  /**
   * JSON text, or a Map turned into JSON.
   */
  public final Object params;
  public final boolean isRequest;

  public LspRequest(LspClient client, String method, Object params, boolean isRequest) {
    this.client = client;
    this.method = method;
    this.params = params;
    this.isRequest = isRequest;
  }

  @Override
  public void run() {
    try {
      while (!client.connected.getValue()) {
        Thread.sleep(100);
      }
      send(client, method, params, isRequest);
      if ("initialize".equals(method)) {
        while (!client.initialized.getValue()) {
          Thread.sleep(50);
        }
        send(client, "initialized", "{}", false);
      }
    } catch (IOException | InterruptedException e) {
      e.printStackTrace();
    }
  }

  public static void send(LspClient client, String method, Object params, boolean isRequest) throws IOException {
    String json = params instanceof Map ? new JSONObject((Map) params).toString() : (String) params;
    String id = isRequest ? "\"id\":" + client.nextId++ + "," : "";
    byte[] body = ("{\"jsonrpc\":\"2.0\"," + id + "\"method\":" + JSONObject.quote(method) + ",\"params\":" + json + "}")
        .getBytes(StandardCharsets.UTF_8);
    OutputStream out = client.socket.getOutputStream();
    out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    out.write(body);
    out.flush();
  }
}
