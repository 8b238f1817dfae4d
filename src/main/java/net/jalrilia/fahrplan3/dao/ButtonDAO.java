/*
 * Persists twelve button configurations as CSV in two copies: a private app file and
 * PendelPanda/backup.csv on external storage. A static cache is shared by all instances.
 * readButtonConfigurations tries the cache, then internal, then external storage, and copies
 * whichever read worked to the other place. If neither works, it writes twelve blank entries.
 * Writes update the cache and both copies, and show a dialog only when both copies fail.
 */
package net.jalrilia.fahrplan3.dao;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedList;

import net.jalrilia.fahrplan3.R;
import net.jalrilia.fahrplan3.helper.DialogHelper;

/**
 * Diese Klasse speichert und liest die Button-Konfiguration,
 * und prüft auf Verfügbarkeit der haupt Backup-Datei.
 * Falls für Konfigurationen keine Backup-Datei gefunden wird, wird
 * eine Standardvariante gespeichert.
 */
public class ButtonDAO {
    static final String BASE_DIR = "PendelPanda/";
    static final String FILE_NAME = "backup.csv";
    private        Context        mContext;
    /**
     * Static, so every ButtonDAO shares it until clearCache. Callers get this same list object, so
     * their edits change the cache.
     */
    private static LinkedList<ButtonConfiguration> mCache;

    public ButtonDAO(Context context) {
        mContext = context;
    }

    public LinkedList<ButtonConfiguration> readFromInternalStorage() throws IOException {
        // A missing file raises FileNotFoundException, an IOException, which
        // readButtonConfigurations treats as a failed read.
        FileInputStream fis = mContext.openFileInput(FILE_NAME);
        return readCsvFile(fis);
    }

    public LinkedList<ButtonConfiguration> readFromExternalStorage() throws IOException {
        String state = Environment.getExternalStorageState();
        if(!state.equals(Environment.MEDIA_MOUNTED))
            throw new IOException("No external storage!");

        File exRoot = Environment.getExternalStorageDirectory();
        File backup = new File(exRoot, BASE_DIR + FILE_NAME);

        return readCsvFile(new FileInputStream(backup));
    }

    public void clearCache() {
        mCache = null;
    }

    /**
     * Überschreibt die lokale Datei mit den Daten der auf der SD
     *
     * @return true, wenn erfolgreich
     */
    public boolean reloadFromExternalStorage() {
        // A failed external read keeps the old cache; a failed internal write still leaves the new
        // data cached.
        try {
            mCache = readFromExternalStorage();
            if (!writeToInternalStorage(mCache))
                return false;
        } catch (IOException e) {
            Log.w("PendelPanda", e.getMessage(), e);
            return false;
        }
        return true;
    }

    public LinkedList<ButtonConfiguration> readButtonConfigurations() {

        // Both flags stay false on a cache hit, so no copying between storages happens then.
        boolean readSuccessInternal = false, readSuccessExternal = false;

        // first: get from cache if present, otherwise from internal storage
        if (mCache == null) {
            try {
                mCache = readFromInternalStorage();
                readSuccessInternal = true;
            } catch (IOException e) {
                Log.w("PendelPanda", e.getMessage(), e);
            }
        }
        // second: fall back to external storage
        if (mCache == null) {
            try {
                mCache = readFromExternalStorage();
                readSuccessExternal = true;
            } catch (IOException e) {
                Log.w("PendelPanda", e.getMessage(), e);
            }
        }

        // third: write if not present or partially corrupted
        if (mCache == null) {
            // This goes through writeButtonConfigurations, which sets mCache, so the method
            // returns the twelve blank entries instead of null.
            writeEmptyCsvFile();
        } else {
            // External storage is read only when the internal read fails. So whenever the internal
            // copy is loaded, the external backup is overwritten with it.
            if (readSuccessInternal && !readSuccessExternal) {
                writeToExternalStorage(mCache);
            } else if (!readSuccessInternal && readSuccessExternal) {
                writeToInternalStorage(mCache);
            }
        }

        return mCache;
    }

    public boolean writeToExternalStorage(LinkedList<ButtonConfiguration> buttonConfigurations) {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File exRoot = Environment.getExternalStorageDirectory();
            File exBase = new File(exRoot, BASE_DIR);
            File exFile;

            if (!exBase.exists()) {
                // mkdir creates only the last directory level and fails if the storage root cannot
                // be written.
                if (!exBase.mkdir()) {
                    return false;
                }
            }

            exFile = new File(exBase, FILE_NAME);
            try {
                // The result of createNewFile is not used; FileOutputStream creates or truncates
                // the file either way.
                if (!exFile.exists())
                    exFile.createNewFile();
                writeCsvFile(new FileOutputStream(exFile), buttonConfigurations);
            } catch (IOException e) {
                Log.w("PendelPanda", e.getMessage(), e);
                return false;
            }
            return true;
        }

        // SD can't be written
        return false;
    }

    public boolean writeToInternalStorage(LinkedList<ButtonConfiguration> buttonConfigurations) {
        boolean success = false;
        try {
            // MODE_PRIVATE replaces any existing content.
            writeCsvFile(mContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE), buttonConfigurations);
            success = true;
        } catch (IOException e) {
            Log.e("PendelPanda", e.getMessage(), e);
        }
        return success;
    }

    public void writeButtonConfigurations(LinkedList<ButtonConfiguration> buttonConfigurations) {
        mCache = buttonConfigurations;

        boolean internal = writeToInternalStorage(buttonConfigurations);
        boolean external = writeToExternalStorage(buttonConfigurations);

        // One successful copy is enough to avoid the dialog.
        if (!internal && !external) {
            DialogHelper.showInfoDialog(mContext, R.string.sad_error, R.string.could_not_create_backup_file);
        }
    }

    public void updateButtonConfiguration(ButtonConfiguration config) {

        LinkedList<ButtonConfiguration> buttonConfigurations = readButtonConfigurations();

        // This calls remove(int), so it removes by position: ID 3 replaces the fourth entry. IDs
        // must therefore match positions 0 to 11; any other value throws
        // IndexOutOfBoundsException.
        buttonConfigurations.remove(config.ID);
        buttonConfigurations.add(config.ID, config);

        writeButtonConfigurations(buttonConfigurations);
    }

    public boolean backupFileExists() {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        if (mounted) {
            File exRoot = Environment.getExternalStorageDirectory();
            File exBase = new File(exRoot, BASE_DIR);
            File exFile = new File(exBase, FILE_NAME);
            // Only existence is checked; a malformed file still counts as present.
            return exBase.exists() && exFile.exists();
        }
        return false;
    }

    public void writeCsvFile(FileOutputStream out, LinkedList<ButtonConfiguration> btnConfigs) throws IOException {
        CsvWriter writer = new CsvWriter(out, ',', Charset.forName("UTF-8"));

        try {
            for (ButtonConfiguration btnConf : btnConfigs) {
                // The ID is written as decimal text for Integer.parseInt in readCsvFile.
                writer.write("" + btnConf.ID);
                writer.write(btnConf.CAPTION);
                writer.write(btnConf.STATION);
                writer.endRecord();
            }

            writer.flush();
        } finally {
            // Closing the writer in finally also closes the stream when a write fails.
            writer.close();
        }
    }

    public void writeEmptyCsvFile() {
        LinkedList<ButtonConfiguration> buttonConfigurations = new LinkedList<>();
        // IDs 0 to 11 with empty caption and station, matching the twelve-record rule in
        // readCsvFile.
        for (int i = 0; i < 12; i++) {
            buttonConfigurations.add(new ButtonConfiguration(i, "", ""));
        }
        writeButtonConfigurations(buttonConfigurations);
    }

    public LinkedList<ButtonConfiguration> readCsvFile(FileInputStream in) throws IOException {
        LinkedList<ButtonConfiguration> configurations = new LinkedList<>();
        CsvReader reader = new CsvReader(in, ',', Charset.forName("UTF-8"));

        reader.setSafetySwitch(true);

        try {
            while (reader.readRecord()) {
                configurations.add(new ButtonConfiguration(
                        Integer.parseInt(reader.get(0)),
                        reader.get(1),
                        reader.get(2)
                ));
            }
        } catch (NumberFormatException e) {
            // The finally block runs after this, so reader.get(0) still returns the offending
            // value.
            throw new IOException("Not a button ID: " + reader.get(0), e);
        } finally {
            reader.close();
        }

        // Any count other than 12, like an ID that is not a number, is an IOException, so
        // readButtonConfigurations falls back to the other storage.
        if (configurations.size() != 12) {
            throw new IOException("Not 12 Stations! Was " + configurations.size());
        }

        return configurations;
    }
}
