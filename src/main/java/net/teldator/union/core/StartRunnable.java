/*
 * Runs Bootstrap.start2 with the given path and ends the process with status 0 if anything escapes
 * from it.
 */
package net.teldator.union.core;

final class StartRunnable implements Runnable {
    
    final String path;
    
    StartRunnable(String path){
        this.path = path;
    }
    
    public void run(){
        try {
            Bootstrap.start2(path);
        } catch(Throwable t){
            System.out.println("Could not start Union.");
            t.printStackTrace();
            System.exit(0);
        }    
    }
}
