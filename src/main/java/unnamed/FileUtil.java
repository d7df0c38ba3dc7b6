/*
 * Opens device files and folders through the Java ME file connection API, retrying with a
 * percent-encoded URL when the raw string is rejected with IllegalArgumentException. createFolder
 * and openConnection share that retry, while loadImage reads a whole file into a byte array
 * through readFileBytes and decodes it as an image. isMediaFile and isImageFile classify a name by
 * its suffix against two fixed lists. Each connection opened here is closed in a finally block,
 * except the one openConnection returns, which its caller must close.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class FileUtil {

    private static LogCanvas log = LogCanvas.getInstance();

    private static final String[] mediaExtensions = {
        "3gp",
        "mpg",
        "mpeg",
        "mp4",
        "mp3",
        "m4a",
        "mid",
        "midi",
        "wav",
    };

    private static final String[] imageExtensions = {
        "png",
        "jpg",
        "jpeg",
        "gif",
        "bmp",
    };

    public static boolean createFolder(String folderName) {
        // A directory URL ends with a slash for FileConnection, so "root/docs" becomes
        // "root/docs/" before opening.
        if (!folderName.endsWith("/")) {
            folderName = new StringBuffer().append(folderName).append("/").toString();
        }

        FileConnection fc = null;
        try {
            try {
                fc = (FileConnection) Connector.open(folderName, 3);
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException thrown by this second open is not caught here and
                // reaches the caller.
                fc = (FileConnection) Connector.open(urlEncode(folderName), 3);
            }
            log.trace(new StringBuffer().append("Creating folder: ").append(fc.getURL()).toString());
            // Returns true only when the folder was absent and mkdir completed; an existing
            // folder, an IOException or a SecurityException all give false.
            if (!fc.exists()) {
                fc.mkdir();
                return true;
            } else {
                return false;
            }
        } catch (IOException ioex) {
            return false;
        } catch (SecurityException sex) {
            return false;
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException ioe) {
                }
            }
        }
    }
    
    public static FileConnection openConnection(String url) throws IOException {
        FileConnection fc = null;
        try {
            // Mode 3 is Connector.READ_WRITE.
            fc = (FileConnection) Connector.open(url, 3);
        } catch (IllegalArgumentException e) {
            fc = (FileConnection) Connector.open(urlEncode(url), 3);
        }
        return fc;
    }
    
    private static byte[] readFileBytes(String url) throws IOException, OutOfMemoryError {
        DataInputStream dis = null;
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(url, 1); //1=READ
            
            dis = fc.openDataInputStream();
        
            long fsize = fc.fileSize();
            // Caps the buffer at half the currently free heap: with 1,000,000 bytes free, a
            // 600,000 byte file exceeds 500,000 and is refused before any allocation.
            long maxHeapRequest = Runtime.getRuntime().freeMemory()/2;
            if( fsize > maxHeapRequest ) {
                // Size is too big
                throw new OutOfMemoryError("loadData: size "+fsize+" > "+maxHeapRequest+" (free/2)");
            }
	
            byte data[] = new byte[(int)fsize];
            // read may return fewer bytes than requested, so the loop advances done until the
            // array is full; a negative result means the stream ended early.
            for( int done=0; done<data.length; ) {
                int n = dis.read(data, done, data.length-done);
                if (n < 0) {
                    throw new IOException("loadData: unexpected end of file at "+done+" of "+data.length);
                }
                done += n;
            }
            return data;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ioe) {
                }
            }
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException ioe) {
                }
            }
        }
    }
    
    public static Image loadImage(String url) throws IOException, OutOfMemoryError {
        byte data[] = readFileBytes(url);
        return Image.createImage(data, 0, data.length);
    }
    
    private static String urlEncode(String input) {
        StringBuffer buff = new StringBuffer();
        char[] singleChar = new char[1];
        for(int j=0; j<input.length(); j++) {
            char currentChar = input.charAt(j);
            // Characters outside letters, digits and the marks in needsEncoding become their UTF-8
            // bytes, one escape per byte, so a two-byte character yields two escapes.
            if(needsEncoding(currentChar)) {
                singleChar[0] = currentChar;
                byte[] utf8 = null;
                
                try {
                    utf8 = new String(singleChar).getBytes("UTF-8");
                } catch(UnsupportedEncodingException uee) {
                    // should never happen
                    log.error(new StringBuffer().append("Should never happen: ").append(uee).toString());
                    buff.append('?');
                    continue;
                }

                for (int k=0; k<utf8.length; k++) {
                    buff.append('%');
                    // Masking with 0xff turns the signed byte into 0 to 255, so bytes above 0x7F
                    // are not passed on as negative values.
                    buff.append(HexUtil.toHex(utf8[k]&0xff));
                }
            } else {
                buff.append(currentChar);
            }
        }
        return buff.toString();
    }
    
    private static boolean needsEncoding(char c) {
        // Slash and colon stay unescaped, so the scheme and path separators of a file URL keep
        // their meaning.
        if ((c >= 'A' && c <= 'Z')
                || (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9')
                || ("/:-_.!~*'()".indexOf(c) != -1)
           ) {
            return false;
        } else {
            return true;
        }
    }
    
    private static boolean endsWithAny(String whole, String[] parts) {
        // Only the name is lowercased, which works because every listed extension is already
        // lowercase; "PHOTO.JPG" matches "jpg" and the test is a plain suffix match.
        whole = whole.toLowerCase();
        for (int i = 0; i < parts.length; i++) {
            if (whole.endsWith(parts[i])) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isMediaFile(String name) {
        return endsWithAny(name, mediaExtensions);
    }
    
    public static boolean isImageFile(String name) {
        return endsWithAny(name, imageExtensions);
    }
}
