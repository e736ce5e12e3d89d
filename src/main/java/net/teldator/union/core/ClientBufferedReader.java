package net.teldator.union.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class ClientBufferedReader extends BufferedReader {

  private StringBuilder line;
  
  public ClientBufferedReader(Reader source) {
    super(source);
    line = new StringBuilder(128);
  }
  
  /**
   * This method assumes that clients use the ASCII null character (i.e. \x0) to terminate
   * message strings.
   */
  public String readLine() throws IOException {
    line.delete(0, line.length());
    while(true) {
      int ch = read();
      if (ch == -1) return null;
      else if (ch == 0) return line.toString();
      else line.append((char) ch);
    }

  }
}
