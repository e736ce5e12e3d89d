/*
 * Starts the server on a new thread named "main" in a "Union" thread group, so launch returns at
 * once; the constructor only calls it.
 */
package net.teldator.union.core;

public class UnionLauncher {

    public UnionLauncher(String configPath){
        launch(configPath);
    }

    public static void launch(String configPath){
            ThreadGroup threadGroup = new ThreadGroup("Union");
            new Thread(threadGroup, new StartRunnable(configPath), "main").start();
    }


}
