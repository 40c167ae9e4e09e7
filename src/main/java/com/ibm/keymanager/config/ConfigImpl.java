/*
 * Holds the key manager's configuration as one process-wide key/value table, read from a
 * properties file and written back to it as key/value lines. init or load picks the file, either
 * given directly or chosen from a system property, reads it into the shared Properties object and
 * passes it through buildConfig into the shared Hashtable. add, replace, delete, get and list then
 * work on that table, while sync, shutdown and write persist it by writing a sibling temporary
 * file and renaming it over the config file. All state is static, so every instance shares one
 * table, one file path and one logger, and init or sync must run first because only they assign
 * the logger.
 */
package com.ibm.keymanager.config;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.logic.Logic;
import com.ibm.keymanager.util.SmudgedBytes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class ConfigImpl extends Config {

    /**
     * Config file that init() loads whenever the upper-cased platform property does not contain
     * strings[7].
     */
    private static final String IXCONFFILE  = charsToString(decodeToChars(""));

    /**
     * Config file that init() loads when the upper-cased platform property contains strings[7].
     */
    private static final String WINCONFFILE = charsToString(decodeToChars(""));
    
    // Decoded at class load; used as trace labels and config keys
    private static String[] strings = (new String[] {
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars("")),
    	    charsToString(decodeToChars(""))
    });
    
    /**
     * Shared trace logger. It is assigned only in init and sync, and every other method calls it
     * directly, so one of those two must run before any of them.
     */
    private static KMSDebug debug = null;

    private static String className = charsToString(decodeToChars(""));

    private static ConfigImpl configInstance = new ConfigImpl();

    /**
     * The live configuration: values from the file plus any add, replace or delete changes. Every
     * read, write-back and listing goes through this table.
     */
    private static Hashtable configInMemory = new Hashtable(25);

    /**
     * The last properties read from disk. load(String) and reload clear and refill it, while merge
     * and load(File) replace it with a new object. buildConfig reads its entries from this field,
     * so it must hold the freshly loaded values when buildConfig runs.
     */
    private static Properties properties = new Properties();

    private static FileInputStream inputStream = null;

    private static FileOutputStream outputStream = null;
    
    /**
     * Path that reload and write() read from and write to. It is set by load(String) and swapped
     * only for the duration of write(String).
     */
    private static String configFile = null;

    public ConfigImpl() {

        super();

    }

    /**
     * Loads the config file chosen by a system property and caches its
     * values in memory.
     */
    public void init() throws KeyManagerException {

        // init can be the first call made, so it fetches the logger before its first trace.
        debug = KMSDebug.getInstance();

        debug.entry(strings[0], className, strings[5]);

        /* Check system property for config file to use for init */

        String platform = System.getProperty(strings[3]);
        // strings[3] names the system property whose value chooses between the two config files.
        debug.trace(strings[0], className, strings[5], platform);

        /* Pick the config file based on the property value */

        if (platform.toUpperCase().indexOf(strings[7]) != -1) {
            debug.trace(strings[0], className, strings[5], strings[6]);
            // The property value is upper-cased before the search, so it matches strings[7]
            // whatever case the property uses.
            load(ConfigImpl.WINCONFFILE);
        }
        else if (platform.toUpperCase().indexOf("") != -1) {
            debug.trace(strings[0], className, strings[5], (platform + strings[4]));
            load(ConfigImpl.IXCONFFILE);
        }
        /* default config file */
        else {
            debug.trace(strings[0], className, strings[5], (platform + strings[4]));
            // Any platform not matched above also falls back to IXCONFFILE.
            load(ConfigImpl.IXCONFFILE);
        }

        debug.exit(strings[0], className, strings[5]);
    }

    public void init(String filepath) throws KeyManagerException {
        debug = KMSDebug.getInstance();
        debug.entry(strings[0], className, strings[5]);
        
        // A null path falls back to the property-based choice in init(); otherwise the given file
        // is loaded directly.
        if (filepath != null) {
            load(filepath);
        } else {
            init();
        }
        debug.exit(strings[0], className, strings[5]);
    }

    /**
     * Static, so it can be called without an instance, but it still needs the logger that init or
     * sync sets.
     */
    public static void load(String filepath) throws KeyManagerException {

        /* Log method entry */
        debug.entry(strings[0], className, strings[1]);

        /* Check system property for config file to use for init */

        String platformConfigFile = null;

        // With no path given, the file is chosen from the platform property the same way init()
        // chooses it, and the choice is kept in configFile for later reload and write calls.
        if (filepath == null) {

            String platform = System.getProperty(strings[3]);

            if (platform.toUpperCase().indexOf(strings[7]) != -1) {
                platformConfigFile = ConfigImpl.WINCONFFILE;
                debug.trace(strings[0], className, strings[5], strings[6]);
            }
            else if (platform.toUpperCase().indexOf("") != -1) {
                platformConfigFile = ConfigImpl.IXCONFFILE;
                debug.trace(strings[0], className, strings[5], (platform + strings[4]));
            }

            /* set static config file path */
            configFile = platformConfigFile;

        } else {
            configFile = filepath;
        }

        try {
            debug.trace(strings[0], className, strings[1], configFile);
            // Errors from opening and from reading both surface as KeyManagerException, and the
            // finally block closes the stream even when parsing fails.
            inputStream = new FileInputStream(configFile);
            try {
                // Clearing first keeps keys from a previously loaded file out of properties. The
                // in-memory table is not cleared here, so keys missing from the new file but
                // already in memory remain.
                properties.clear();
                // Standard properties syntax applies: key=value or key:value lines, # or !
                // comments, and backslash escapes.
                properties.load(inputStream);
            } finally {
                inputStream.close();
            }

        } catch (FileNotFoundException e) {
            throw new KeyManagerException(e);

        } catch (IOException e) {
            throw new KeyManagerException(e);
        }

        buildConfig(properties);

        debug.exit(strings[0], className, strings[1]);
    }

    public void add(String key, Object value) throws KeyManagerException {

        /* Log method entry */
        debug.entry(strings[0], className, strings[33]);

        // A null key makes key.toLowerCase throw NullPointerException, which the catch rethrows as
        // KeyManagerException.
        try {
            // Only keys that begin with strings[9], compared after lower-casing, are traced
            // together with their value.
            if (key.toLowerCase().indexOf(strings[9]) == 0) {
                debug
                        .trace(strings[0], className, strings[33], (key + strings[15] + value));
            }

            // Hashtable rejects a null value with NullPointerException, which is rewrapped as
            // well; a key that is already present is overwritten.
            configInMemory.put(key, value);

        } catch (NullPointerException np) {
            throw new KeyManagerException(np);
        }

        debug.exit(strings[0], className, strings[33]);

    }

    public void delete(String key) throws KeyManagerException {

        /* Log method entry */
        debug.entry(strings[0], className, strings[23]);

        try {
            if (key.toLowerCase().indexOf(strings[9]) == 0) {
                debug.trace(strings[0], className, strings[23], (key));
            }

            // Removing a key that is not present leaves the table unchanged.
            configInMemory.remove(key);

        } catch (NullPointerException np) {
            throw new KeyManagerException(np);
        }

        debug.exit(strings[0], className, strings[23]);

    }

    /**
     * @param key
     *            the config key
     * @param value
     *            the value to replace the current one with
     */
    public void replace(String key, Object value) throws KeyManagerException {

        /* Log method entry */
        debug.entry(strings[0], className, strings[17]);

        try {
            if (key.toLowerCase().indexOf(strings[9]) == 0) {
                debug.trace(strings[0], className, strings[17], (key + strings[15] + value));
                // The old value is traced before it is removed, so the log shows both sides of the
                // change.
                debug.trace(strings[0], className, strings[17], (key + strings[16]
                        + configInMemory.get(key)));
            }

            // Remove followed by put ends in the same state as a single put. A null value fails in
            // put after the old entry is already gone.
            configInMemory.remove(key);
            configInMemory.put(key, value);

        } catch (NullPointerException np) {
            throw new KeyManagerException(np);
        }

        debug.exit(strings[0], className, strings[17]);

    }

    public void reload() throws KeyManagerException {

        /* Log method entry */
        debug.entry(strings[0], className, strings[24]);

        try {
            // Rereads the same file that the last load(String) used.
            debug.trace(strings[0], className, strings[24], configFile);

            inputStream = new FileInputStream(configFile);

            try {
                properties.clear();
                properties.load(inputStream);
            } finally {
                inputStream.close();
            }

        } catch (FileNotFoundException e) {
            throw new KeyManagerException(e);

        } catch (IOException e) {
            throw new KeyManagerException(e);
        }

        // The table is cleared only after the file has been read, so a failed read leaves it
        // intact. Unlike load, clearing drops keys added in memory and keys no longer in the file.
        configInMemory.clear();
        buildConfig(properties);

        debug.exit(strings[0], className, strings[24]);

    }

    public Hashtable get() {

        /* Log method entry */
        debug.entry(strings[0], className, strings[18]);

        // Returns a copy: adding or removing keys on the result leaves configInMemory unchanged,
        // though both tables refer to the same value objects.
        Hashtable rtn = new Hashtable(configInMemory.size());

        Enumeration e = configInMemory.keys();

        Object o = null;
        while (e.hasMoreElements()) {

            o = e.nextElement();
            rtn.put(o, configInMemory.get(o));

        }

        /* Log method exit */
        debug.exit(strings[0], className, strings[18]);

        return rtn;

    }

    public Object get(String key) throws KeyManagerException {

        /* Log method entry */
        debug.entry(strings[0], className, strings[18]);

        Object cfgValue = null;

        // A null key yields null at once, before any lookup.
        if (key == null) {
            return (cfgValue);
        }

        try {

            /* Stored passwords are returned in clear text */
            if (key.equals(strings[26])) {

                // A request for strings[26] is answered from the stored entry strings[30]. The
                // stored string goes through Logic.hexStringToByteArray and then
                // SmudgedBytes.getClearTextPWstring, and a missing entry gives null. The two
                // blocks below do the same for strings[28] from strings[27] and for strings[25]
                // from strings[29].
                String password = (String) configInMemory.get(strings[30]);

                if (password == null) {
                    return (cfgValue);
                } else {
                    return (SmudgedBytes.getClearTextPWstring(Logic
                            .hexStringToByteArray(password)));
                }
            }
            if (key.equals(strings[28])) {

                String password = (String) configInMemory.get(strings[27]);

                if (password == null) {
                    return (cfgValue);
                } else {
                    return (SmudgedBytes.getClearTextPWstring(Logic
                            .hexStringToByteArray(password)));
                }
            }

            if (key.equals(strings[25])) {
                String password = (String) configInMemory.get(strings[29]);

                if (password == null) {
                    return (cfgValue);
                } else {
                    return (SmudgedBytes.getClearTextPWstring(Logic
                            .hexStringToByteArray(password)));
                }
            }

            // All other keys are a plain lookup, and an absent key gives null.
            cfgValue = configInMemory.get(key);

            // This test differs from add and delete: the value is traced only when strings[9]
            // occurs nowhere in the lower-cased key.
            if (key.toLowerCase().indexOf(strings[9]) == -1) {
                debug.trace(strings[0], className, strings[18], (key + strings[15] + cfgValue));
            }

        } catch (NullPointerException e) {
            throw new KeyManagerException(e);
        }

        /* Log method exit */
        debug.exit(strings[0], className, strings[18]);

        // String values are returned trimmed, so " abc " becomes "abc"; other objects are returned
        // as stored.
        if (cfgValue instanceof String) {
            return (((String) cfgValue).trim());

        } else {
            return (cfgValue);
        }

    }

    /**
     * Shutting down persists the current table to configFile through sync and write().
     */
    public void shutdown() throws KeyManagerException {

        /* Log method entry */
        debug.entry(strings[0], className, strings[19]);

        /* Produce stable file for next startup */
        sync();

        /* Log method exit */
        debug.exit(strings[0], className, strings[19]);

    }

    public void sync() throws KeyManagerException {

        // sync can be the first call made, so it fetches the logger itself.
        debug = KMSDebug.getInstance();

        debug.entry(strings[0], className, strings[2]);

        try {
            // Any failure while writing, including a failed rename, is wrapped with its cause.
            write();

        } catch (Exception e) {
            throw new KeyManagerException(e);
        }

        debug.exit(strings[0], className, strings[2]);
    }

    public void sync(Hashtable newconfig) throws KeyManagerException {

        /* Log method entry */
        debug.entry(strings[0], className, strings[2]);

        /* Replace the in-memory config with the given one */

        configInMemory.clear();

        // After the clear, entries are copied one by one, so keys absent from newconfig are
        // dropped and the caller's table never becomes the live one.
        Enumeration e = newconfig.keys();

        Object key = null;
        while (e.hasMoreElements()) {
            key = e.nextElement();
            configInMemory.put(key, newconfig.get(key));

        }

        try {
            write();

        } catch (Exception e2) {
            // Only the message of the failure is passed on, not the exception object itself.
            throw new KeyManagerException(e2.getMessage());
        }

        debug.exit(strings[0], className, strings[2]);
    }

    private static void buildConfig(Properties loadedValues) {

        /* Log method entry */
        debug.entry(strings[0], className, strings[12]);

        Enumeration enumeration = ConfigImpl.properties.propertyNames();
        String key = null;
        String value = null;

        while (enumeration.hasMoreElements()) {
            key = (String) enumeration.nextElement();
            value = ConfigImpl.properties.getProperty(key);

            // A non-empty value always overwrites the entry in the table, while an empty value is
            // stored only if the key is absent. For example, with a=x in memory, a file line "a="
            // leaves a=x, "a=y" sets a=y, and a new line "b=" adds b with an empty string.
            if (value.length() < 1) {

                if (configInMemory.get(key) == null) {

                    // only trace keys starting with the prefix
                    if (key.toLowerCase().indexOf(strings[9]) == 0) {
                        debug.trace(strings[0], className, strings[12], strings[8]
                                + (key));
                    }

                    configInMemory.put(key, ConfigImpl.properties.getProperty(key));
                }
            } else {

                // only trace keys starting with the prefix
                if (key.toLowerCase().indexOf(strings[9]) == 0) {
                    debug.trace(strings[0], className, strings[12], (strings[11] + key + strings[10] + value));
                }

                configInMemory.put(key, value);
            }
        }

        /* Log method exit */
        debug.exit(strings[0], className, strings[12]);

    }

    private static void mergeConfig(Properties loadedValues) {

        /* Log method entry */
        debug.entry(strings[0], className, strings[31]);

        // Applies the same overwrite rule as buildConfig, but takes its entries from the argument.
        // merge has just assigned the same object to the static properties, so the lookup for
        // empty values reads the same table.
        Enumeration enumeration = loadedValues.propertyNames();
        String key = null;
        String value = null;

        while (enumeration.hasMoreElements()) {
            key = (String) enumeration.nextElement();
            value = loadedValues.getProperty(key);

            if (value.length() < 1) {

                if (configInMemory.get(key) == null) {

                    // Here every empty-value insert is traced, not only keys beginning with
                    // strings[9].
                    debug.trace(strings[0], className, strings[31], (strings[8] + key));
                    configInMemory.put(key, ConfigImpl.properties.getProperty(key));
                }
            } else {
                configInMemory.put(key, value);

                if (key.toLowerCase().indexOf(strings[9]) == 0) {
                    debug.trace(strings[0], className, strings[31], (strings[11] + key + strings[10] + value));
                }

            }
        }

        /* Log method exit */
        debug.exit(strings[0], className, strings[31]);

    }

    private synchronized static void write() throws Exception {

        // Being static synchronized, write() runs one call at a time across all instances.
        String tmpConfigFile = configFile;

        /* Log method entry */
        debug.entry(strings[0], className, strings[14]);

        synchronized (configFile) {

            /* Write to a temporary file, then rename it over the config file */
            debug.trace(strings[0], className, strings[14], tmpConfigFile);

            File oldfile = new File(tmpConfigFile);
            // New content goes to a sibling file named configFile plus strings[22], and it
            // replaces the original only after it is fully written and closed.
            File newfile = new File(tmpConfigFile + strings[22]);

            // If creating the file fails, a missing parent directory is created and the file is
            // tried once more. If the parent already exists, or mkdirs fails, the error is raised.
            if (!newfile.exists()) {
                try {
                    newfile.createNewFile();
                } catch (IOException ioe) {
                    File parent = newfile.getAbsoluteFile().getParentFile();
                    if (!parent.exists()) {
                        if (!parent.mkdirs()) {
                            throw new KeyManagerException(strings[21] + tmpConfigFile + strings[20]);
                        } else {
                            try {
                                newfile.createNewFile();
                            } catch (IOException ioeTwo) {
                                throw (KeyManagerException) new KeyManagerException().initCause(ioeTwo);
                            }
                        }
                    } else {
                        throw (KeyManagerException) new KeyManagerException().initCause(ioe);
                    }
                }
            }

            // FileOutputStream truncates a temporary file left over from an earlier run, so no
            // stale lines remain.
            outputStream = new FileOutputStream(newfile);

            try {
                Enumeration e = configInMemory.keys();
                Object key = null;
                String nextLine = null;
                while (e.hasMoreElements()) {
                    key = e.nextElement();

                    // Each entry becomes one line of key, strings[15], value and a newline, in
                    // whatever order the Hashtable enumerates its keys.
                    nextLine = key + strings[15] + configInMemory.get(key) + "\n";

                    // Because the line begins with the key, this matches the same keys that add
                    // traces.
                    if (nextLine.toLowerCase().indexOf(strings[9]) == 0) {
                        debug.trace(strings[0], className, strings[14], ("" + nextLine));
                    }

                    // Only write out entries whose value is not null; empty strings are written
                    if (configInMemory.get(key) != null) {
                        outputStream.write(nextLine.getBytes());
                        outputStream.flush();
                    }

                }
            } finally {
                outputStream.close();
            }

            /* Replace the old file */
            if (oldfile.exists()) {
                // The existing file is removed first so the rename can take its name. A failed
                // rename raises KeyManagerException naming both paths.
                oldfile.delete();
            }

            if (!newfile.renameTo(oldfile)) {
                throw new KeyManagerException("Cannot rename " + newfile + " to " + oldfile);
            }
        }

        /* Log method exit */
        debug.exit(strings[0], className, strings[14]);
    }

    public void write(String filePath) throws KeyManagerException {

        /* Log method entry */
        debug.entry(strings[0], className, strings[14]);

        try {

            // configFile is swapped only while write() runs and is restored in finally, so later
            // reload and sync calls still use the loaded file even if this write fails.
            String oldFile = configFile;
            configFile = filePath;

            try {
                write();
            } finally {
                configFile = oldFile;
            }

        } catch (Exception e) {
            throw new KeyManagerException(e);
        }

        debug.exit(strings[0], className, strings[14]);
    }

    public void merge(File targetFile) throws KeyManagerException {

        /* Log method entry */
        debug.entry(strings[0], className, strings[13]);

        // A null file is ignored.
        if (targetFile == null) {
            return;
        }

        try {

            // A fresh Properties object keeps earlier keys out of this merge. The in-memory table
            // is not cleared, so merging only adds and overwrites entries.
            properties = new Properties();

            inputStream = new FileInputStream(targetFile);

            try {
                properties.load(inputStream);
                mergeConfig(properties);
            } finally {
                inputStream.close();
            }

        } catch (IOException e) {
            throw new KeyManagerException(e);
        }

        debug.exit(strings[0], className, strings[13]);
    }

    public void load(File targetFile) throws KeyManagerException {

        /* Log method entry */
        debug.entry(strings[0], className, strings[1]);

        // A null file is ignored. Unlike load(String), this does not change configFile, so later
        // reload and sync calls still use the earlier path.
        if (targetFile == null) {
            return;
        }

        try {

            debug.trace(strings[0], className, strings[1], targetFile.getName());

            // buildConfig reads the static field, so that field is replaced with the freshly
            // parsed object before the call.
            properties = new Properties();

            inputStream = new FileInputStream(targetFile);

            try {
                properties.load(inputStream);
                buildConfig(properties);
            } finally {
                inputStream.close();
            }

        } catch (IOException e) {
            throw new KeyManagerException(e);
        }

        debug.exit(strings[0], className, strings[1]);
    }

    public Enumeration list() {

        /* Log method entry */
        debug.entry(strings[0], className, strings[32]);

        debug.exit(strings[0], className, strings[32]);

        // The enumeration is over the live table, not a copy as in get().
        return (configInMemory.keys());
    }
    
    /**
     * Only one-character input is changed, by XORing its single character with 0x33. Empty input
     * breaks out at once, the loop never runs a second pass, and longer input skips the loop and
     * comes back as the same array unchanged.
     */
    private static char[] decodeToChars(String input) {
        char[] chars = input.toCharArray();
        char[] array = chars;
        while (array.length < 2) {
            array = chars;
            if (array.length == 0) {
                break;
            }
            // a single character is masked on its own
            array[0] = (char)(array[0] ^ 0x33);
            break;
        }
        
        return array;
    }
    
    /**
     * Each character is XORed in place with one of five constants chosen by its index modulo 5.
     * For example, index 7 gives 7 % 5 = 2 and uses Rot5c, 69. The result is interned, so equal
     * strings produced here are the same object.
     */
    private static String charsToString(char[] array) {
        // XOR key, cycled by character position
        final int Rot5a = 30,
        Rot5b = 87,
        Rot5c = 69,
        Rot5d = 76,
        Rot5CharRotNo = 51;
        
        int i = 0;
        // The do-while would index past the end of an empty array, so zero length returns before
        // the loop.
        if (array.length == 0) return "";
        do {
                switch (i % 5) {
                        case 0:
                                array[i] ^= Rot5a;
                                break;
                        case 1:
                                array[i] ^= Rot5b;
                                break;
                        case 2:
                                array[i] ^= Rot5c;
                                break;
                        case 3:
                                array[i] ^= Rot5d;
                                break;
                        default:
                                array[i] ^= Rot5CharRotNo;
                }
                i++;
        } while (i < array.length);
        
        return new String(array).intern();
}

}
