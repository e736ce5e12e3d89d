/*
 * Command-line entry point: "start" with an optional configuration path launches the server, while
 * four or more arguments send an admin command to a server at the given address.
 */
package net.teldator.union.core;

import net.teldator.union.core.admin.AdminCommandClient;

public class UnionMain {

  public static void main(String[] args) {
    try {
      // Example: "start" loads union.xml, and "start other.xml" loads other.xml.
      if(args.length > 0 && args.length <= 2 && args[0].equals("start")) {
        if(args.length == 1) new UnionLauncher("union.xml");
        else new UnionLauncher(args[1]);
      } else if(args.length >= 4) {
        // Arguments after address, port, login and password form the command; with exactly four
        // arguments commandArgs is empty.
        String[] commandArgs = new String[args.length - 4];
        for(int i = 4; i < args.length; i++) commandArgs[i - 4] = args[i];
        try {
          runAdminCommand(args[0], Integer.parseInt(args[1]), args[2], args[3], commandArgs);
        } catch(NumberFormatException ex) {
          System.out.println("Incorrect usage.  Port must be a valid number.  See documentation.");
        }
      } else {
        System.out.println("Incorrect usage to use Union.  See documentation.");
      }
    } catch(Throwable ex) {
      // Any Throwable, including errors from the launcher, is printed here instead of escaping
      // main.
      System.out.println("Cannot Execute Command.");
      ex.printStackTrace();
    }
  }
  
  public static void runAdminCommand(String address, int port, String login, String password, String... args) {
    new AdminCommandClient(address, port, login, password, args);
  }

}
