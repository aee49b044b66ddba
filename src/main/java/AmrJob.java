/*
 * Holds the settings and running state of one extraction: the source and target paths and
 * connections, chunk size, marker byte, source size, the count of copied bytes and the form that
 * shows the results.
 */
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Form;

public final class AmrJob
{
    public Form infoForm;
    // байт-разделитель фреймов amr
    public int marker;
    /**
     * Grows by 32 for each frame copied to the target.
     */
    public int foundBytes;
    public int sourceSize;
    public int chunkSize;
    public String sourcePath;
    public String targetPath;
    public FileConnection source;
    public FileConnection target;
    
    public AmrJob(String sourcePath,String targetPath,  int chunkSize, int marker)
    {
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        this.chunkSize = chunkSize;
        this.marker = marker;
        this.infoForm = Main.instance.infoForm;
    }
}
