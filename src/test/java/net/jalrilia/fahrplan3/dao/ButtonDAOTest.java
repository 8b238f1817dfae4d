/*
 * Checks how ButtonDAO produces the twelve button records in three cases: the internal file is
 * short, only the external backup exists and holds a bad record, or neither file exists. Each test
 * writes CSV files straight into the app's files folder or the backup path, then reads them
 * through fresh DAO instances.
 */
package net.jalrilia.fahrplan3.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.jalrilia.fahrplan3.AppTestRunner;
import net.jalrilia.fahrplan3.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Where the buttons come from when the internal file is missing or broken.
 */
@RunWith(AppTestRunner.class)
public class ButtonDAOTest extends AppTestSupport {

    private final Context app = RuntimeEnvironment.getApplication();
    private final File backup = new File(Environment.getExternalStorageDirectory(), ButtonDAO.BASE_DIR + ButtonDAO.FILE_NAME);

    /**
     * Builds the given number of lines, each holding an id, a caption and a station. For example,
     * csv(2) gives "0,Knopf 0,Station 0" and "1,Knopf 1,Station 1", each ending in a newline.
     */
    private static String csv(int records) {
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < records; i++) {
            csv.append(i).append(",Knopf ").append(i).append(",Station ").append(i).append("\n");
        }
        return csv.toString();
    }

    @Test
    public void brokenInternalFileFallsBackToTheBackupAndIsRepaired() throws Exception {
        // Eleven records leave the internal file without button 11, so that record can only come
        // from the twelve-record backup.
        Files.write(new File(app.getFilesDir(), ButtonDAO.FILE_NAME).toPath(), csv(11).getBytes(StandardCharsets.UTF_8));
        backup.getParentFile().mkdirs();
        Files.write(backup.toPath(), csv(12).getBytes(StandardCharsets.UTF_8));

        List<ButtonConfiguration> buttons = new ButtonDAO(app).readButtonConfigurations();

        assertEquals("Station 11", buttons.get(11).STATION);
        // The cache is cleared first, so the count of twelve comes from the internal file as
        // rewritten by the earlier read.
        new ButtonDAO(app).clearCache();
        assertEquals(12, new ButtonDAO(app).readFromInternalStorage().size());
    }

    @Test
    public void backupWithAnIdThatIsNoNumberGivesEmptyButtons() throws Exception {
        backup.getParentFile().mkdirs();
        // The first record's id "eins" is not a number; the read must still give twelve buttons,
        // with button 0 blank.
        Files.write(backup.toPath(), ("eins,Knopf,Station\n" + csv(11)).getBytes(StandardCharsets.UTF_8));

        List<ButtonConfiguration> buttons = new ButtonDAO(app).readButtonConfigurations();

        assertEquals(12, buttons.size());
        assertEquals("", buttons.get(0).CAPTION);
    }

    @Test
    public void withoutAnyFileTwelveEmptyButtonsAreWrittenToBoth() throws Exception {
        // With neither file present, the read must create twelve blank records and write them both
        // to internal storage and to the backup path.
        List<ButtonConfiguration> buttons = new ButtonDAO(app).readButtonConfigurations();

        assertEquals(12, buttons.size());
        for (ButtonConfiguration button : buttons) {
            assertEquals("", button.CAPTION);
        }
        assertEquals(12, new ButtonDAO(app).readFromInternalStorage().size());
        assertTrue(backup.exists());
    }
}
