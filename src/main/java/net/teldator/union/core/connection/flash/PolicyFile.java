/*
 * Reads a policy file into bytes and text when constructed, and reloads it whenever checkRefresh
 * sees a newer modification time. The getters return the last content that loaded successfully.
 * They return null if no load has ever succeeded.
 */
package net.teldator.union.core.connection.flash;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class PolicyFile {
    private static Logger LOG = Logger.getLogger(PolicyFile.class);
    
    private File file;
    private long loadedTime; 
    private byte[] fileBytes;
    private String contents;
    
    public PolicyFile(String fileName) {
        file = new File(fileName);
        load();        
    }
    
    public void checkRefresh() {
        // A file that was never loaded leaves loadedTime at 0, and a missing file reports a
        // lastModified of 0, so no reload is attempted until the file appears.
        if(file.lastModified() > loadedTime) {
            load();
        }
    }

    private void load() {
        if(!file.exists() || !file.canRead()) {
            LOG.error("Cannot find policy file ["+file.getName()+"].");
            return;
        }
                    
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] tempFileBytes = new byte[(int)file.length()];
            fis.readNBytes(tempFileBytes, 0, tempFileBytes.length);
            // Fields are assigned only after the full read, so a failed read keeps the previous
            // content.
            fileBytes = tempFileBytes;
            // Decodes with the platform default charset.
            contents = new String(fileBytes);
            loadedTime = file.lastModified();

        } catch (IOException e) {
            LOG.error("Error reading file ["+file.getName()+"].", e);
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {}
            }
        }
    }
    
    public byte[] getBytes() {
        return fileBytes;
    }
    
    public String getContents() {
        return contents;
    }
}
