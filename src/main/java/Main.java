/*
 * Runs the MIDlet: startApp shows the file browser from the root, and FileBrowser reaches the
 * display, commands and sourcePath through the static instance and fills the static settings form.
 * The next command reads those fields into an AmrJob and creates the target file. It writes
 * "#!AMR\n", then reads the source in chunks and copies each 32-byte run that starts with the
 * marker byte and has the marker again 32 bytes on. The back command starts browsing again from
 * the root. Results and errors are shown on the info form.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener {

    public Display display;
    private FileBrowser browser;
    private List fileList;
    public static Main instance;
    public Form infoForm;

    public static Form amrForm;
    public static TextField saveAsField;
    public static TextField chunkSizeField;
    public static TextField separatorField;
    public Command nextCommand, backCommand;
    private AmrJob job;
    public String sourcePath;


    public Main() {
	nextCommand = new Command("Дальше", Command.OK, 0);
        backCommand = new Command("Назад", Command.EXIT, 1);
	Main.instance = this;
        display = Display.getDisplay(this);
	infoForm = new Form("Информация");
    }

    public void startApp() {
        // Each call builds a new browser, so the listing always starts at the root.
        sourcePath = "";
	browser = new FileBrowser();
	this.fileList = browser.fileList;
	browser.refresh();
        display.setCurrent(fileList);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void commandAction(Command command, Displayable displayable) {

        if (command == backCommand)
        {
            startApp();
        }

        if (command == nextCommand)
        {
            // Clearing first leaves only this run's lines on the form.
            infoForm.deleteAll();
            infoForm.addCommand(backCommand);
            display.setCurrent(infoForm);
            infoForm.setCommandListener(this);

            try
            {
                job = new AmrJob(sourcePath,
                        Main.saveAsField.getString(),
                        Integer.parseInt(Main.chunkSizeField.getString()),
                        Integer.parseInt(Main.separatorField.getString()));
                // A chunk needs at least one byte, or the reads below never end.
                if (job.chunkSize < 1)
                    throw new NumberFormatException();

                // открываем исходный файл, создаем новый
                job.source = (FileConnection) Connector.open(job.sourcePath);
                job.target = (FileConnection) Connector.open(job.targetPath);

                job.sourceSize = (int) job.source.fileSize(); // размер исходного файла
                // Under JSR-75, create throws IOException when the target already exists, which
                // ends the job in the outer handler.
                job.target.create();
                job.infoForm.append("Файл : " + job.sourcePath);
                job.infoForm.append("Сохранено как : " + job.targetPath);

                // готовим потоки ввода/вывода
                DataInputStream input = job.source.openDataInputStream();
                DataOutputStream output = job.target.openDataOutputStream();

                try
                {
                    // основная часть
                    byte[] header = "#!AMR\n".getBytes();
                    // The bytes left unscanned from the last chunk, then the next chunk.
                    byte[] chunk = new byte[job.chunkSize + 32];
                    // Counts the valid bytes at the start of chunk.
                    int filled = 0;
                    byte[] amrFrame = new byte[32]; // для совпавшего фрейма
                    int j;

                    
                    output.write(header);
                    // Runs once per chunk, rounded up. For sourceSize 3000 and chunkSize 1280, i
                    // takes -1280, 0 and 1280, stopping at 2560 because 2560 is not below 1720.
                    // For an empty source it does not run at all.
                    for (int i = -job.chunkSize; i < job.sourceSize - job.chunkSize; i += job.chunkSize)
                    {                                       
                        // At most 32 bytes are carried over, so a full chunk always fits behind
                        // them.
                        filled += input.read(chunk, filled, job.chunkSize);

                        // Stops where the byte 32 ahead has not been read yet.
                        for (j = 0; j < filled - 32; j++)
                        {
                                // найден фрейм
                                if ((chunk[j] & 0xFF) == job.marker && (chunk[j+32] & 0xFF) == job.marker)
                                {
                                    for (int k = 0; k<32; k++)
                                    {
                                        amrFrame[k] = chunk[j+k];
                                        job.foundBytes++;                                        
                                    }

                                    output.write(amrFrame);
                                    // With the loop's j++, the scan resumes at j+31. The next
                                    // check covers the marker at j+32 without matching copied
                                    // bytes again.
                                    j+=30;
                                }
                        }
                        // The bytes from j on are scanned again with the next chunk.
                        System.arraycopy(chunk, j, chunk, 0, filled - j);
                        filled -= j;
                    }
                }
                catch(IOException e)
                {
                    job.infoForm.append("Ошибка !!!");
                }

                // Reached even after a read or write error, so the streams are closed and the
                // totals shown after the error line.
                output.close();
                input.close();
                job.target.close();
                job.source.close();

                job.infoForm.append("найдено : " + job.foundBytes + " байт");
                job.infoForm.append("КОНЕЦ");
                
            }
            catch (IOException er)
            {
                // Open, create and stream-opening errors land here. job is already built, since
                // its constructor runs before any open.
                infoForm.append("Ошибка !!!");
                // The connections opened before the error are closed too.
                try
                {
                    if (job.source != null)
                        job.source.close();
                    if (job.target != null)
                        job.target.close();
                }
                catch (IOException e)
                {
                }
                // Leaves without the totals, since no data was copied.
                return;
            }
            catch (NumberFormatException er)
            {
                // An empty number field or a chunk size below 1.
                infoForm.append("Ошибка !!!");
            }
        }
    }
}
