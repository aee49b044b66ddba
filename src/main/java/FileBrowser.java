import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class FileBrowser implements CommandListener
{

    public List fileList;
    private Command exitCommand;
    private String currentPath = "/";
    private FileConnection connection;
    private Enumeration entries;

    public FileBrowser()
    {
        fileList = new List("FileBrowser", List.IMPLICIT);
        exitCommand = new Command("Выход", Command.EXIT, 3);
        fileList.addCommand(exitCommand);
        fileList.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable disp)
    {
        if (command == List.SELECT_COMMAND)
        {
            int fileIndex = fileList.getSelectedIndex();
            String fileName = fileList.getString(fileIndex);

            // At the root list the selection is a root name, which replaces the whole path.
            if (currentPath.equals("/"))
                {
                    currentPath = fileName;
                }
            else 
                {
                    if (fileName.equals(".."))
                        {
                            // The search starts before the trailing slash, so it finds the
                            // parent's slash. For "E:/music/" it searches from index 7, finds 2
                            // and gives "E:/". For "E:/" it finds none, and the path goes back to
                            // "/".
                            int n = currentPath.lastIndexOf('/', currentPath.length() - 2);
                            
                            if (n != -1)
                                currentPath = currentPath.substring(0, n + 1);
                            else
                                currentPath = "/";
                        }
                    else
                        currentPath += fileName;
                }
            
            refresh();
        }

        if (command == exitCommand)
        {
            Main.instance.destroyApp(true);
        }
    }

    public final void refresh()
    {
        try
        {
            if (currentPath.endsWith("/"))
            {
                fileList.deleteAll();
                fileList.setTitle(currentPath);

                // Roots come from the registry; any other folder is opened by URL and its entries
                // are listed.
                if ("/".equals(currentPath))
                    entries = FileSystemRegistry.listRoots();
                else
                {
                    // Added first, so a folder that can't be listed still has the way back.
                    fileList.append("..", null);
                    connection = (FileConnection) Connector.open("file:///" + currentPath);
                    entries = connection.list();
                }
                
                while (entries.hasMoreElements())
                {
                    String file = (String) entries.nextElement();
                    fileList.append(file,null);

                }
            }
            else
            {
                // This URL is what Main opens as the source on the next command.
                Main.instance.sourcePath = "file:///" + currentPath;
                
                Main.amrForm = new Form("AMR Extractor Ver 1.0");

                // The default target is the source URL with ".amr" added. The other fields default
                // to 1280-byte chunks and marker 60.
                Main.saveAsField = new TextField("Сохранить как", Main.instance.sourcePath + ".amr", 999, TextField.ANY);
                Main.chunkSizeField = new TextField("Обрабатывать кусками по ... байт", "1280", 999, TextField.NUMERIC);
                Main.separatorField = new TextField("Разделитель amr", "60", 3, TextField.NUMERIC);
                
                Main.amrForm.append(Main.saveAsField);
                Main.amrForm.append(Main.chunkSizeField);
                Main.amrForm.append(Main.separatorField);
                
                Main.amrForm.addCommand(Main.instance.nextCommand);
                Main.amrForm.addCommand(Main.instance.backCommand);
                Main.amrForm.setCommandListener(Main.instance);
                Main.instance.display.setCurrent(Main.amrForm);
            }
            
            // The connection of the last folder listed is closed once its entries are read.
            if (connection != null)
                connection.close();
        }
        catch (IOException ioe)
        {
            // On an error the list keeps what was added so far, including "..".
            return;
        }
    }
}
