/*
 * Starts the MIDlet class Main in MicroEmulator's headless mode against a temporary home folder,
 * then checks its file browser, its extraction form and the file it saves. Before each test,
 * startMidlet starts a fresh emulator and waits for the root list titled "/". The helpers find
 * screens by title, pick list entries with the select command and press soft keys by label, all
 * through the emulator's DisplayAccess for the current MIDlet. The extraction tests build source
 * files from 32-byte frames that begin with MARKER. They compare the saved file with the "#!AMR\n"
 * header followed by the frames that should be kept.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet in MicroEmulator's headless mode and drives it as key presses do, one test a job.
 */
public class MainTest {

    /**
     * Byte that starts every test frame; it equals the default "60" that the form shows in its
     * third field.
     */
    private static final int MARKER = 60;

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * The c/music folder inside the temporary home, where each test writes rec.bin and where the
     * MIDlet saves rec.bin.amr.
     */
    private File music;

    @Before
    public void startMidlet() throws Exception {
        // user.home is set before the emulator starts so that its file system lives in the
        // temporary folder of this test; the tests expect .microemulator/filesystem/c to appear as
        // the root c/.
        System.setProperty("user.home", home.getRoot().getPath());
        music = new File(home.getRoot(), ".microemulator/filesystem/c/music");
        // A new temporary folder lets mkdirs return true; false means the folder tree could not be
        // made, and the test stops here.
        assertTrue(music.mkdirs());
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "--quiet", "Main"});
        // Waits for the root list so that no test acts before the MIDlet has shown its first
        // screen.
        screen("/");
    }

    @Test
    public void startListsTheRootsWithExit() throws Exception {
        assertEquals(Arrays.asList("c/"), entries(screen("/")));
        assertEquals(Arrays.asList("Выход"), commandLabels());
    }

    @Test
    public void browseEntersFoldersAndDotDotGoesUpToTheRoots() throws Exception {
        new File(music, "rec.bin").createNewFile();
        open("/", "c/");
        assertEquals(Arrays.asList("..", "music/"), entries(screen("c/")));
        open("c/", "music/");
        assertEquals(Arrays.asList("..", "rec.bin"), entries(screen("c/music/")));
        open("c/music/", "..");
        open("c/", "..");
        assertEquals(Arrays.asList("c/"), entries(screen("/")));
    }

    @Test
    public void choosingAFileShowsTheExtractionForm() throws Exception {
        Form form = chooseFile(new byte[100]);
        assertEquals("Сохранить как", ((TextField) form.get(0)).getLabel());
        assertEquals("file:///c/music/rec.bin.amr", ((TextField) form.get(0)).getString());
        assertEquals("1280", ((TextField) form.get(1)).getString());
        assertEquals("60", ((TextField) form.get(2)).getString());
        assertEquals(2, commandLabels().size());
        assertTrue(commandLabels().containsAll(Arrays.asList("Дальше", "Назад")));
    }

    @Test
    public void extractCopiesMarkedFramesAfterTheHeader() throws Exception {
        byte[] first = frame(1);
        byte[] second = frame(2);
        // Filler, two frames, then a lone marker: no marker 32 bytes after it.
        chooseFile(concat(new byte[10], first, second, new byte[] {MARKER}, new byte[100]));
        press("Дальше");

        // Frames start at offsets 10 and 42, and the lone marker is at 74. Each frame is kept
        // because a marker sits 32 bytes after its start, at 42 and 74. The byte at 106 is zero,
        // so 2 × 32 = 64 bytes are reported.
        assertEquals(Arrays.asList("Файл : file:///c/music/rec.bin",
                "Сохранено как : file:///c/music/rec.bin.amr", "найдено : 64 байт", "КОНЕЦ"),
                infoLines((Form) screen("Информация")));
        assertArrayEquals(concat("#!AMR\n".getBytes(), first, second),
                Files.readAllBytes(new File(music, "rec.bin.amr").toPath()));
    }

    @Test
    public void extractFindsEachFrameOnceAcrossChunks() throws Exception {
        // 200-byte chunks: one frame across the first boundary, one in the second chunk, whose
        // bytes the last, shorter chunk does not overwrite.
        byte[] source = new byte[450];
        byte[] first = frame(3);
        byte[] second = frame(4);
        // This frame spans offsets 180 to 211, and its next marker is at 212, so the frame and its
        // check straddle the 200-byte chunk boundary.
        System.arraycopy(first, 0, source, 180, 32);
        source[212] = MARKER;
        // Here the frame sits 60 to 91 bytes into the second chunk (offsets 200 to 399). The last
        // chunk, 400 to 449, holds only 50 bytes, so leftover bytes past them must not yield a
        // third frame, and the total stays at 64.
        System.arraycopy(second, 0, source, 260, 32);
        source[292] = MARKER;
        Form form = chooseFile(source);
        ((TextField) form.get(1)).setString("200");
        press("Дальше");

        assertTrue(infoLines((Form) screen("Информация")).contains("найдено : 64 байт"));
        assertArrayEquals(concat("#!AMR\n".getBytes(), first, second),
                Files.readAllBytes(new File(music, "rec.bin.amr").toPath()));
    }

    @Test
    public void existingSaveAsFileShowsErrorAndStaysAsItWas() throws Exception {
        File target = new File(music, "rec.bin.amr");
        // A save-as target that already exists must make extraction fail and leave the file
        // untouched.
        Files.write(target.toPath(), "old".getBytes());
        chooseFile(concat(frame(1), new byte[] {MARKER}, new byte[40]));
        press("Дальше");

        assertEquals(Arrays.asList("Ошибка !!!"), infoLines((Form) screen("Информация")));
        assertEquals("old", new String(Files.readAllBytes(target.toPath())));
    }

    @Test
    public void backFromTheFormAndTheInfoScreenShowsTheRoots() throws Exception {
        chooseFile(new byte[100]);
        press("Назад");
        assertEquals(Arrays.asList("c/"), entries(screen("/")));

        chooseFile(new byte[100]);
        press("Дальше");
        screen("Информация");
        // Going back from the info screen also leads to the root list, not to the form.
        press("Назад");
        assertEquals(Arrays.asList("c/"), entries(screen("/")));
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Main);
        press("Выход");
        // After the exit command, the emulator no longer reports Main as the current MIDlet.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Main);
    }

    /** Goes from the roots to c/music/rec.bin, holding the given bytes, and returns the form. */
    private Form chooseFile(byte[] content) throws Exception {
        // The file is written before browsing so that the c/music list shows rec.bin when the
        // MIDlet reads the folder.
        Files.write(new File(music, "rec.bin").toPath(), content);
        open("/", "c/");
        open("c/", "music/");
        open("c/music/", "rec.bin");
        return (Form) screen("AMR Extractor Ver 1.0");
    }

    private static byte[] frame(int seed) {
        byte[] frame = new byte[32];
        frame[0] = MARKER;
        for (int i = 1; i < 32; i++) {
            // Bytes 1 to 31 depend on the seed (seed 2 gives 65 to 95) so that frames can be told
            // apart in the output; the cast wraps values above 127, as seed 4 does.
            frame[i] = (byte) (seed * 32 + i);
        }
        return frame;
    }

    private static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits for the screen with this title, since the emulator shows a new screen on its own thread. */
    private static Displayable screen(String title) throws InterruptedException {
        // 500 tries 10 ms apart give the MIDlet about five seconds to show the screen before the
        // test fails with the title of the current screen.
        for (int i = 0; i < 500; i++) {
            Displayable current = display().getCurrent();
            if (current != null && title.equals(current.getTitle())) {
                return current;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no screen titled " + title + ", current: " + display().getCurrent());
    }

    /** Selects the entry with this name on the list with this title, as the select key does. */
    private static void open(String title, String name) throws InterruptedException {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) screen(title);
        int index = entries(list).indexOf(name);
        assertTrue(name + " in " + entries(list), index >= 0);
        // The entry is selected before SELECT_COMMAND is sent, as a real select key would leave
        // it.
        list.setSelectedIndex(index, true);
        display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
    }

    private static Vector commands() {
        return display().getCurrentUI().getCommandsUI();
    }

    private static List<String> commandLabels() {
        List<String> labels = new ArrayList<String>();
        for (Object command : commands()) {
            labels.add(((CommandUI) command).getCommand().getLabel());
        }
        return labels;
    }

    /** Presses the soft key of the command with this label on the current screen. */
    private static void press(String label) {
        // commandLabels builds its list in the order of commands(), so the index of a label also
        // picks the matching CommandUI.
        int index = commandLabels().indexOf(label);
        assertTrue(label + " in " + commandLabels(), index >= 0);
        Command pressed = ((CommandUI) commands().get(index)).getCommand();
        display().commandAction(pressed, display().getCurrent());
    }

    private static List<String> entries(Displayable screen) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) screen;
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            entries.add(list.getString(i));
        }
        return entries;
    }

    private static List<String> infoLines(Form form) {
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < form.size(); i++) {
            // Every item on the info screen is cast to StringItem, so an item of any other type
            // there throws ClassCastException.
            lines.add(((StringItem) form.get(i)).getText());
        }
        return lines;
    }
}
