/*
 * Runs the key manager server process. main builds one EKMServer through getOrCreate, and its
 * constructor reads configuration, debug, audit and key groups in initConfig before opening the
 * drive table, audit log, administration holder and keystore loader in initServices. run may
 * launch a one-time external process, then calls startKeyManager, which loads the keystore, key
 * managers and symmetric keys and finally starts a MonitorThread; afterwards run blocks on
 * stateLock until halt moves the shared static state from 1 to 2 and shutdown tears everything
 * down. Startup failures set state to -1, drop the keystore loader and record a failed audit
 * event. Every message and configuration key is taken by index from the strings table built in the
 * static initializer.
 */
package com.ibm.keymanager;

import com.ibm.crypto.pkcs11impl.provider.PKCS11Key;
import com.ibm.jsse2.IBMJSSEProvider2;
import com.ibm.keymanager.admin.AdminHolder;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.audit.AuditEvent;
import com.ibm.keymanager.audit.AuditOperation;
import com.ibm.keymanager.audit.AuditOutcome;
import com.ibm.keymanager.audit.AuditSource;
import com.ibm.keymanager.audit.AuditTarget;
import com.ibm.keymanager.audit.log.AuditLogWriter;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.datacollection.EKMKeyStoreInfoFW;
import com.ibm.keymanager.datacollection.EKMKeyStoreInfoProvider;
import com.ibm.keymanager.datacollection.EKMPrivateKey;
import com.ibm.keymanager.datacollection.EKMSecretKey;
import com.ibm.keymanager.drivetable.DriveTable;
import com.ibm.keymanager.drivetable.DriveTableEntry;
import com.ibm.keymanager.i18n.ErrorMessages;
import com.ibm.keymanager.keygroups.KeyGroupEntry;
import com.ibm.keymanager.keygroups.KeyGroupManager;
import com.ibm.keymanager.keystore.KeyStoreLoader;
import com.ibm.keymanager.logic.KeyWrapper;
import com.ibm.keymanager.logic.Logic;
import com.ibm.keymanager.transport.MessageHeader;
import com.ibm.keymanager.transport.Transport;
import com.ibm.keymanager.transport.TransportFlags;
import com.ibm.keymanager.transport.TransportMessage;
import com.ibm.keymanager.util.SecureAndSmudgePWs;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.text.Collator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

/**
 * @brief The <code>EKMServer</code> class is the "main" class of the EKM server process.
 */
public class EKMServer implements Runnable {

	/** Command line arguments passed in. */
	private String[] args;
	
	/** Debug trace reference. */
	private KMSDebug debug;
	
	/** Local reference to the config. */
	private Config config;
	
	/** Local reference to the audit object. */
	private Audit audit;
	
	/** Local references to the administration object. */
	private AdminHolder admin;
	
	/** Local reference to the drive table object. */
	private DriveTable driveTable;
	
	/** Local reference to the key manager state. */
	private volatile KeyManagerState keyStoreSession;
	
	/** Local reference to the key group manager. */
	private KeyGroupManager keyGroups;
	
	/** Local reference to the monitor thread. */
	private MonitorThread monitorThread;
	
	/** Local reference to the keystore. */
	private KeyStore keyStore;

	/** Local reference to the audit log. */
	private AuditLogWriter auditWriter;
	
	/** Local reference to the key manager starter. */
	private KeyManagerStarter keyManagerStarter;
	
	/** Configuration key for retrieving audit log filename. */
	private static final String auditPathKey;
	
	/** Configuration key for retrieving audit log wait time. */
	private static final String auditTimeoutKey;
	
	/** Configuration key for retrieving audit log retry count. */
	private static final String auditRetryKey;

	/** Local reference to the keystore loader. */
	private KeyStoreLoader keyStoreLoader;
	
	/** Process synchronization lock. */
	private static Object processLock;
	
	/** Server state. */
	private static int state;

	/** State synchronization lock. */
	private static final String stateLock;
	
	/** System line separator. */
	private static String entrySeparator;

	/** Message suffix for key length audit records. */
	static final String keyLengthKey;

	/** Message suffix for key set audit records. */
	static final String keyMismatchKey;

	/** Message suffix for key group error audit records. */
	static final String keyErrorKey;
	
	static final int CODE_0 = 0;
	
	static final int CODE_1 = 1;
	
	static final int CODE_2 = 2;
	
	static final int CODE_3 = 3;
	
	static final int CODE_4 = 4;
	
	static final int CODE_5 = 5;
	
	static final int CODE_6 = 6;
	
	static final int CODE_7 = 7;
	
	static final int CODE_8 = 8;

	static final int CODE_10 = 10;
	
	static final int CODE_11 = 11;
	
	static final int CODE_12 = 12;
	
	static final int CODE_13 = 13;
	
	static final int CODE_14 = 14;
	
	static final int CODE_15 = 15;
	
	static final int CODE_16 = 16;
	
	static final int CODE_17 = 17;
	
	static final int CODE_18 = 18;
	
	static final int CODE_19 = 19;
	
	static final int CODE_20 = 20;
	
	static final int CODE_21 = 21;

	public static final int MODE_0 = 0x00;
	
	public static final int MODE_1 = 0x01;
	
	public static final int MODE_2 = 0x02;

	/** Server version. */
	public static String serverVersion;
	
	private int retryCount;


	/** Local reference to application command line parameters. */
	private HashMap parameters = new HashMap();

	/** Error message provider. */
	private ErrorMessages messages = ErrorMessages.getInstance(strings[152]);
	
	/** Secondary message provider. */
	private ErrorMessages fallbackMessages = ErrorMessages.getInstance(strings[151]);

	/** Collation for string comparisons. */
	private static final Collator collator;
	
	/** Console reader object. */
	private BufferedReader consoleReader = null;
	
	/** Keystore passphrase, read from the configuration or prompted for. */
	private static String passphrase;

	/** Default input stream. */
	public static InputStream defaultInput;
	
	/** Default output stream. */
	public static OutputStream defaultOutput;

	/** Set once the configuration has been initialized. */
	private static boolean configured;

	/** Local reference to the raw output stream. */
	private static OutputStream rawOutput;
	
	/** Local reference to the raw input stream. */
	private static InputStream rawInput;

	/** Local reference to the message listener. */
	private MessageListener listener;
	
	/** Message transport object. */
	private Transport transport = null;
	
	/** Local reference to the EKMServer instance. */
	private static EKMServer instance;
	
	/** Sentinel for detecting stand-alone mode. */
	public static String modeStandalone;
	
	/** Sentinel for detecting service mode. */
	public static String modeService;
	
	/** Flag holding the product run-mode. */
	public static String runMode;

	/** Class used to locate the jar manifest. */
	static Class ownerClass;

	/**
	 * Table of message keys, configuration keys and text used throughout the class, filled once in
	 * the static initializer. Call sites refer to fixed indexes, so moving an entry changes what
	 * every user of that index gets. The instance initializers for messages and fallbackMessages
	 * also read it (indexes 152 and 151), which works because static initialization finishes
	 * before any constructor runs.
	 */
	private static String[] strings;

	static {
		// The static final keys are assigned first. These keys, all table entries and both mode
		// sentinels pass through toDecodedChars and then xorToString, so each field holds the
		// interned result of that two-step XOR transform.
		keyErrorKey = xorToString(toDecodedChars(""));
		auditPathKey = xorToString(toDecodedChars(""));
		auditRetryKey = xorToString(toDecodedChars(""));
		auditTimeoutKey = xorToString(toDecodedChars(""));
		keyLengthKey = xorToString(toDecodedChars(""));
		stateLock = xorToString(toDecodedChars(""));
		keyMismatchKey = xorToString(toDecodedChars(""));

		// The length 188 must cover the highest index in use; startServer reads strings[187].
		strings = new String[188];
		
		strings[0] = xorToString(toDecodedChars(""));
		strings[1] = xorToString(toDecodedChars(""));
		strings[2] = xorToString(toDecodedChars(""));
		strings[3] = xorToString(toDecodedChars(""));
		strings[4] = xorToString(toDecodedChars(""));
		strings[5] = xorToString(toDecodedChars(""));
		strings[6] = xorToString(toDecodedChars(""));
		strings[7] = xorToString(toDecodedChars(""));
		strings[8] = xorToString(toDecodedChars(""));
		strings[9] = xorToString(toDecodedChars(""));
		strings[10] = xorToString(toDecodedChars(""));
		strings[11] = xorToString(toDecodedChars(""));
		strings[12] = xorToString(toDecodedChars(""));
		strings[13] = xorToString(toDecodedChars(""));
		strings[14] = xorToString(toDecodedChars(""));
		strings[15] = xorToString(toDecodedChars(""));
		strings[16] = xorToString(toDecodedChars(""));
		strings[17] = xorToString(toDecodedChars(""));
		strings[18] = xorToString(toDecodedChars(""));
		strings[19] = xorToString(toDecodedChars(""));
		strings[20] = xorToString(toDecodedChars(""));
		strings[21] = xorToString(toDecodedChars(""));
		strings[22] = xorToString(toDecodedChars(""));
		strings[23] = xorToString(toDecodedChars(""));
		strings[24] = xorToString(toDecodedChars(""));
		strings[25] = xorToString(toDecodedChars(""));
		strings[26] = xorToString(toDecodedChars(""));
		strings[27] = xorToString(toDecodedChars(""));
		strings[28] = xorToString(toDecodedChars(""));
		strings[29] = xorToString(toDecodedChars(""));
		strings[30] = xorToString(toDecodedChars(""));
		strings[31] = xorToString(toDecodedChars(""));
		strings[32] = xorToString(toDecodedChars(""));
		strings[33] = xorToString(toDecodedChars(""));
		strings[34] = xorToString(toDecodedChars(""));
		strings[35] = xorToString(toDecodedChars(""));
		strings[36] = xorToString(toDecodedChars(""));
		strings[37] = xorToString(toDecodedChars(""));
		strings[38] = xorToString(toDecodedChars(""));
		strings[39] = xorToString(toDecodedChars(""));
		strings[40] = xorToString(toDecodedChars(""));
		strings[41] = xorToString(toDecodedChars(""));
		strings[42] = xorToString(toDecodedChars(""));
		strings[43] = xorToString(toDecodedChars(""));
		strings[44] = xorToString(toDecodedChars(""));
		strings[45] = xorToString(toDecodedChars(""));
		strings[46] = xorToString(toDecodedChars(""));
		strings[47] = xorToString(toDecodedChars(""));
		strings[48] = xorToString(toDecodedChars(""));
		strings[49] = xorToString(toDecodedChars(""));
		strings[50] = xorToString(toDecodedChars(""));
		strings[51] = xorToString(toDecodedChars(""));
		strings[52] = xorToString(toDecodedChars(""));
		strings[53] = xorToString(toDecodedChars(""));
		strings[54] = xorToString(toDecodedChars(""));
		strings[55] = xorToString(toDecodedChars(""));
		strings[56] = xorToString(toDecodedChars(""));
		strings[57] = xorToString(toDecodedChars(""));
		strings[58] = xorToString(toDecodedChars(""));
		strings[59] = xorToString(toDecodedChars(""));
		strings[60] = xorToString(toDecodedChars(""));
		strings[61] = xorToString(toDecodedChars(""));
		strings[62] = xorToString(toDecodedChars(""));
		strings[63] = xorToString(toDecodedChars(""));
		strings[64] = xorToString(toDecodedChars(""));
		strings[65] = xorToString(toDecodedChars(""));
		strings[66] = xorToString(toDecodedChars(""));
		strings[67] = xorToString(toDecodedChars(""));
		strings[68] = xorToString(toDecodedChars(""));
		strings[69] = xorToString(toDecodedChars(""));
		strings[70] = xorToString(toDecodedChars(""));
		strings[71] = xorToString(toDecodedChars(""));
		strings[72] = xorToString(toDecodedChars(""));
		strings[73] = xorToString(toDecodedChars(""));
		strings[74] = xorToString(toDecodedChars(""));
		strings[75] = xorToString(toDecodedChars(""));
		strings[76] = xorToString(toDecodedChars(""));
		strings[77] = xorToString(toDecodedChars(""));
		strings[78] = xorToString(toDecodedChars(""));
		strings[79] = xorToString(toDecodedChars(""));
		strings[80] = xorToString(toDecodedChars(""));
		strings[81] = xorToString(toDecodedChars(""));
		strings[82] = xorToString(toDecodedChars(""));
		strings[83] = xorToString(toDecodedChars(""));
		strings[84] = xorToString(toDecodedChars(""));
		strings[85] = xorToString(toDecodedChars(""));
		strings[86] = xorToString(toDecodedChars(""));
		strings[87] = xorToString(toDecodedChars(""));
		strings[88] = xorToString(toDecodedChars(""));
		strings[89] = xorToString(toDecodedChars(""));
		strings[90] = xorToString(toDecodedChars(""));
		strings[91] = xorToString(toDecodedChars(""));
		strings[92] = xorToString(toDecodedChars(""));
		strings[93] = xorToString(toDecodedChars(""));
		strings[94] = xorToString(toDecodedChars(""));
		strings[95] = xorToString(toDecodedChars(""));
		strings[96] = xorToString(toDecodedChars(""));
		strings[97] = xorToString(toDecodedChars(""));
		strings[98] = xorToString(toDecodedChars(""));
		strings[99] = xorToString(toDecodedChars(""));
		strings[100] = xorToString(toDecodedChars(""));
		strings[101] = xorToString(toDecodedChars(""));
		strings[102] = xorToString(toDecodedChars(""));
		strings[103] = xorToString(toDecodedChars(""));
		strings[104] = xorToString(toDecodedChars(""));
		strings[105] = xorToString(toDecodedChars(""));
		strings[106] = xorToString(toDecodedChars(""));
		strings[107] = xorToString(toDecodedChars(""));
		strings[108] = xorToString(toDecodedChars(""));
		strings[109] = xorToString(toDecodedChars(""));
		strings[110] = xorToString(toDecodedChars(""));
		strings[111] = xorToString(toDecodedChars(""));
		strings[112] = xorToString(toDecodedChars(""));
		strings[113] = xorToString(toDecodedChars(""));
		strings[114] = xorToString(toDecodedChars(""));
		strings[115] = xorToString(toDecodedChars(""));
		strings[116] = xorToString(toDecodedChars(""));
		strings[117] = xorToString(toDecodedChars(""));
		strings[118] = xorToString(toDecodedChars(""));
		strings[119] = xorToString(toDecodedChars(""));
		strings[120] = xorToString(toDecodedChars(""));
		strings[121] = xorToString(toDecodedChars(""));
		strings[122] = xorToString(toDecodedChars(""));
		strings[123] = xorToString(toDecodedChars(""));
		strings[124] = xorToString(toDecodedChars(""));
		strings[125] = xorToString(toDecodedChars(""));
		strings[126] = xorToString(toDecodedChars(""));
		strings[127] = xorToString(toDecodedChars(""));
		strings[128] = xorToString(toDecodedChars(""));
		strings[129] = xorToString(toDecodedChars(""));
		strings[130] = xorToString(toDecodedChars(""));
		strings[131] = xorToString(toDecodedChars(""));
		strings[132] = xorToString(toDecodedChars(""));
		strings[133] = xorToString(toDecodedChars(""));
		strings[134] = xorToString(toDecodedChars(""));
		strings[135] = xorToString(toDecodedChars(""));
		strings[136] = xorToString(toDecodedChars(""));
		strings[137] = xorToString(toDecodedChars(""));
		strings[138] = xorToString(toDecodedChars(""));
		strings[139] = xorToString(toDecodedChars(""));
		strings[140] = xorToString(toDecodedChars(""));
		strings[141] = xorToString(toDecodedChars(""));
		strings[142] = xorToString(toDecodedChars(""));
		strings[143] = xorToString(toDecodedChars(""));
		strings[144] = xorToString(toDecodedChars(""));
		strings[145] = xorToString(toDecodedChars(""));
		strings[146] = xorToString(toDecodedChars(""));
		strings[147] = xorToString(toDecodedChars(""));
		strings[148] = xorToString(toDecodedChars(""));
		strings[149] = xorToString(toDecodedChars(""));
		strings[150] = xorToString(toDecodedChars(""));
		strings[151] = xorToString(toDecodedChars(""));
		strings[152] = xorToString(toDecodedChars(""));
		strings[153] = xorToString(toDecodedChars(""));
		strings[154] = xorToString(toDecodedChars(""));
		strings[155] = xorToString(toDecodedChars(""));
		strings[156] = xorToString(toDecodedChars(""));
		strings[157] = xorToString(toDecodedChars(""));
		strings[158] = xorToString(toDecodedChars(""));
		strings[159] = xorToString(toDecodedChars(""));
		strings[160] = xorToString(toDecodedChars(""));
		strings[161] = xorToString(toDecodedChars(""));
		strings[162] = xorToString(toDecodedChars(""));
		strings[163] = xorToString(toDecodedChars(""));
		strings[164] = xorToString(toDecodedChars(""));
		strings[165] = xorToString(toDecodedChars(""));
		strings[166] = xorToString(toDecodedChars(""));
		strings[167] = xorToString(toDecodedChars(""));
		strings[168] = xorToString(toDecodedChars(""));
		strings[169] = xorToString(toDecodedChars(""));
		strings[170] = xorToString(toDecodedChars(""));
		strings[171] = xorToString(toDecodedChars(""));
		strings[172] = xorToString(toDecodedChars(""));
		strings[173] = xorToString(toDecodedChars(""));
		strings[174] = xorToString(toDecodedChars(""));
		strings[175] = xorToString(toDecodedChars(""));
		strings[176] = xorToString(toDecodedChars(""));
		strings[177] = xorToString(toDecodedChars(""));
		strings[178] = xorToString(toDecodedChars(""));
		strings[179] = xorToString(toDecodedChars(""));
		strings[180] = xorToString(toDecodedChars(""));
		strings[181] = xorToString(toDecodedChars(""));
		strings[182] = xorToString(toDecodedChars(""));
		strings[183] = xorToString(toDecodedChars(""));
		strings[184] = xorToString(toDecodedChars(""));
		strings[185] = xorToString(toDecodedChars(""));
		strings[186] = xorToString(toDecodedChars(""));
		strings[187] = xorToString(toDecodedChars(""));

		// processLock serializes the one-time external process launch in run.
		processLock = new Object();
		// Values of state used in this class: 0 at load time and after shutdown, -1 after a failed
		// startKeyManager, loadKeyAlias or startServer step, and 2 after halt has seen 1. This
		// class reaches 1 only through setState.
		state = 0;
		// Read from a system property whose name comes from the same transform; listDriveEntries
		// appends it after every report row.
		entrySeparator = System.getProperties().getProperty(xorToString(toDecodedChars("")));
		serverVersion = null;
		// The collator uses the default locale. After strength PRIMARY is set below, compare
		// returns 0 for names that differ only in case or accents, so a parameter typed in
		// capitals still matches its table key.
		collator = Collator.getInstance();
		passphrase = null;
		// Both console streams are captured at class load; rawOutput becomes the fallback channel
		// that sendMessage writes to when no transport is set.
		defaultInput = System.in;
		defaultOutput = System.out;
		rawOutput = defaultOutput;
		configured = false;
		// instance stays null until a constructor has finished both init steps.
		instance = null;
		modeStandalone = xorToString(toDecodedChars(""));
		modeService = xorToString(toDecodedChars(""));
		collator.setStrength(Collator.PRIMARY);
		// The JSSE provider is registered when the class loads, before any keystore or key manager
		// work. Security.addProvider appends it at the lowest preference and returns -1 if a
		// provider with the same name is already installed.
		Security.addProvider(new IBMJSSEProvider2());
	}

	/**
	 * @brief Class constructor accepting command-line arguments as parameters.
	 *        
	 * @param args Command-line arguments.
	 * 
	 * @throws KeyManagerException Initialization error.
	 */
	private EKMServer(String[] args) throws KeyManagerException {
		// args must be stored before initConfig runs, because initConfig reads args[0].
		this.args = args;
		// initConfig must precede initServices: the drive table, audit log writer, AdminHolder and
		// KeyStoreLoader are all built from the config, audit and debug objects set there.
		initConfig();
		initServices();
		// instance is assigned only after both steps return, so getInstance never returns a server
		// whose services are still being built.
		instance = this;
	}
	
	/**
	 * @brief Returns a reference to the EKMServer instance, creating it if needed.
	 * 
	 * @param args Command-line parameters.
	 * 
	 * @throws KeyManagerException Initialization error.
	 * 
	 * @return EKMServer instance.
	 */
	public synchronized static EKMServer getOrCreate(String[] args) 
			throws KeyManagerException {
		// Synchronized and static, so concurrent first callers cannot build two servers. Once a
		// server exists, the args of later calls are ignored.
		if (instance == null) {
			instance = new EKMServer(args);
		}
		return instance;
	}
	
	/**
	 * @brief Returns a reference to the EKMServer instance.
	 * 
	 * @return The <code>EKMServer</code> instance, or null if none was created.
	 */
	public static EKMServer getInstance() throws KeyManagerException {
		// Not synchronized; it returns null until a getOrCreate call has completed.
		return instance;
	}
	
	/**
	 * @brief Initializes internal services (drive table, audit log, administration, keystore loader).
	 * 
	 * @throws KeyManagerException Initialization error.
	 */
	public void initServices() throws KeyManagerException {
		//Init DriveTable
		try {
			// A drive table failure ends the process with exit code -1 before any other service is
			// created.
			driveTable = DriveTable.getInstance(config, audit, null);
		} catch (Exception e) {
			System.out.println(messages.getMessage(strings[59]));
			e.printStackTrace();
			System.exit(-1);
		}
		
		// Init Auditing.
		long auditTimeout = 0;
		// The defaults 0 and -1 stay in place when a key is missing or not a number.
		// Long.parseLong(null) throws NumberFormatException, so a null config value takes the same
		// path.
		int auditRetry = -1;

		try {
			// The configured value is in seconds and is multiplied into milliseconds; a setting of
			// "30" becomes 30000.
			auditTimeout = Long.parseLong((String) config.get(auditTimeoutKey)) * 1000;
		} catch (Exception e) {
			//use default
		}
		
		try {
			auditRetry = Integer.parseInt((String) config.get(auditRetryKey));
		} catch (Exception e) {
			//use default
		}
		
		try {
			// An audit log writer failure prints the message and ends the process with exit code
			// -3.
			auditWriter = AuditLogWriter.getInstance((String) config.get(auditPathKey),
					auditTimeout, auditRetry);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append(
							messages.getMessage(strings[47])).append(strings[58])
							.append(e.getMessage()).toString());
			e.printStackTrace();
			System.exit(-3);
		}
		//Create administration manager
		admin = new AdminHolder(config, debug, audit, driveTable);
		
		// The loader created here is the one startKeyManager uses first. Its failure paths null
		// the field, and startKeyManager then creates a fresh one.
		this.keyStoreLoader = KeyStoreLoader.getInstance(config, debug);
		// The hook receives this server as both constructor arguments and runs when the JVM shuts
		// down.
		ShutdownHook hook = new ShutdownHook(this, this);
		Runtime.getRuntime().addShutdownHook(hook);
	}

	/**
	 * @brief Initializes the server configuration.
	 * 
	 * @throws KeyManagerException Initialization error.
	 */
	private void initConfig() throws KeyManagerException {
		// Init SecureAndSmudgePWs
		try {
			// args[0] is read without a length check, so at least one argument is required; main
			// ensures this. A failure here is printed, and startup continues.
			SecureAndSmudgePWs.getInstance(args[0], true);
		} catch (Exception e) {
			System.out.println(strings[55]);
			e.printStackTrace();
		}
		
		// With an argument, the config file named by args[0] is loaded; with none, Config's
		// default init is used.
		config = Config.getInstance(strings[51]);
		try {
			if (args.length != 0) {
				config.init(args[0]);
			} else {
				config.init();
			}
		} catch (Exception e) {
			// The error text differs only in whether a file name was supplied. Both cases end with
			// exit code -1.
			if (args == null || args.length <= 0) {
				// No command line parameter for the config file name is given
				System.out.println(new StringBuffer().append(
						messages.getMessage(strings[47])).append(strings[46]).append(
						messages.getMessage(strings[50])).toString());
			} else {
				// No access to the user defined config file.
				System.out.println(new StringBuffer().append(
						messages.getMessage(strings[47])).append(strings[46]).append(
						args[0]).append(
						" ").append(messages.getMessage(strings[54])).toString()); //$NON-NLS-1$
			}
			System.exit(-1);
		}
		
		// Debug tracing is initialized only after the config loads, so errors before this point go
		// to System.out.
		debug = KMSDebug.getInstance();
		debug.init(config);
		// runMode comes from a system property and is dereferenced on the next line without a null
		// check, so the property must be set before the server is constructed.
		runMode = System.getProperties().getProperty(strings[45]);		

		// Outside standalone and service modes, standard output and error are redirected to files.
		if (!runMode.equalsIgnoreCase(modeStandalone) && !runMode.equalsIgnoreCase(modeService)) {
			String logfile = null;
			try {
				logfile = (String) config.get(strings[57]);
			} catch (KeyManagerException e) {
			}
			try {
				String outfilestr = strings[53];
				String errfilestr = strings[49];
				// When the configured log file exists and has a parent directory, both output
				// files go into that directory, joined with the separator from the strings[44]
				// property; for a log at logs/audit.log they land in logs. Otherwise the bare
				// names are used relative to the working directory.
				if (logfile != null) {
					File fLogfile = new File(logfile);
					if (fLogfile.exists()) {
						File fParent = fLogfile.getParentFile();
						if (fParent != null) {
							String parentName = fParent.getPath();
							outfilestr = parentName + System
									.getProperty(strings[44])
									+ strings[53];
							errfilestr = parentName + System
									.getProperty(strings[44])
									+ strings[49];
						}
					}
				}

				// If either file cannot be opened, the exception is swallowed and the remaining
				// streams stay as they were. After a successful redirect, every later System.out
				// message in this class goes to the file.
				FileOutputStream outFile = new FileOutputStream(outfilestr);
				System.setOut(new PrintStream(outFile));

				FileOutputStream errFile = new FileOutputStream(errfilestr);
				System.setErr(new PrintStream(errFile));
			} catch (Exception e) {
				// No reason to panic just go on
			}
		}
		
		// Audit must be initialized here: the startup event below and KeyGroupManager.init both
		// use it. A failure ends the process with exit code -2.
		try {
			audit = Audit.getInstance();
			audit.init(config);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-2);
		}

		try {
			// A successful start event is recorded only when that audit category and outcome are
			// enabled. A recording error is traced and does not stop startup.
			if (audit.isOn(strings[6], strings[52])) {
				AuditEvent auditEvent = new AuditEvent(this,
						strings[48],
						new AuditSource(strings[18]),
						new AuditTarget(strings[18], strings[33]),
							new AuditOutcome(true));
				audit.record(auditEvent);
			}
		} catch (KeyManagerException e) {
			debug.trace(strings[12],
					strings[28],
					strings[43]
							,e );			
		}		
		
		//Create key group and initialize
		try {
			// A key group failure also ends the process with exit code -2.
			keyGroups = new KeyGroupManager();
			keyGroups.init(config, audit);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-2);
		}
		
		
		System.out.println(strings[56]);
		// configured is set only after every step succeeds, because each failing step above calls
		// System.exit instead of returning.
		configured = true;
	}
	
	/**
	 * @brief Transparently performs a configuration entry lookup.
	 * 
	 * @param config Reference to configuration object.
	 * @param name Alphanumeric name of entry suffix.
	 * 
	 * @return Entry contents.
	 */
	private Object lookupConfig(Config config, String name) 
			throws KeyManagerException {
		// Looks up the full name first. If that yields null, it retries with a substring of the
		// name starting one past the position indexOf returns, and traces whether the second
		// lookup found a value. It returns null when neither lookup matches.
		Object value = config.get(name);
		if (value == null) {
			value = config.get(name
					.substring(name.indexOf("") + 1));
			if (value == null) {
				debug.trace(strings[173],
						this.getClass().getName(),
						strings[172],
						new StringBuffer().append(name).append(strings[174])
								.toString());
			} else {
				debug.trace(strings[173],
						this.getClass().getName(),
						strings[172],
						new StringBuffer().append(name).append("")
								.append(value).toString());
			}
		}
		return value;
	}

	/**
	 * @brief Runs the EKMServer thread.
	 */
	public void run() {
		debug.entry(strings[12],
				strings[28],
				strings[43]);

		try {
			// The external process block runs only when runMode contains strings[66].
			if (runMode.indexOf(strings[66]) != -1) {
			// Run the configured process once and record that it has run
				try {
				String processrestart = 
				(String) config.get(strings[73]);
				debug.trace(strings[12],strings[63],
						strings[71],processrestart);

				// The process runs unless the flag under strings[73] equals strings[60], ignoring
				// case. A missing flag counts as not yet run.
				if (processrestart == null || 
						(processrestart != null && !processrestart.equalsIgnoreCase(strings[60])))
				{
				debug.trace(strings[12],
					strings[28],
					strings[69],
					strings[75]);

					// Holding processLock means two run calls cannot launch the process at the
					// same time.
					synchronized (processLock) {
						Process process = Runtime.getRuntime().exec(strings[67]);
				// trace the process output
						try {
							// The child's standard output is read to the end before waitFor.
							// Reading first keeps the child from blocking on a full output pipe.
							// Errors while reading are ignored, so waitFor is still reached.
							InputStream is = process.getInputStream();
							InputStreamReader isr = new InputStreamReader(is);
							BufferedReader br = new BufferedReader(isr);
							String line;

							while ((line = br.readLine()) != null) {
								debug.trace(strings[12],
										strings[63],
										strings[74],line);
							}
						} catch (Exception e) {
						}

						if (process != null) {
					// Wait to return until the process has completed
							process.waitFor();
						}

						// The flag is written to the config so that later runs skip the launch.
						// The 10 ms sleep follows the write.
						config.add(strings[73],strings[60]);
						Thread.sleep(10);

						debug.trace(strings[12],
			strings[28],
										strings[69],
										strings[64]);
					}
				
				}
			} catch (Exception e) {
				// Any failure in the launch block is only traced, and startup continues with
				// startKeyManager.
				debug.entry(strings[12],
						strings[28],
						strings[72]);
				debug.trace(strings[12],
							strings[28],
							strings[43],e);		
			}
			}

			debug.entry(strings[12],
					strings[28],
					strings[61]);
			
			// startKeyManager usually reports failure by setting state to -1 and returning, not by
			// throwing. That is why run checks state afterwards.
			startKeyManager();
			
			
			if (runMode.equalsIgnoreCase(modeStandalone)
					|| runMode.equalsIgnoreCase(modeService)) {
				
				
				// keyStoreSession is volatile and is filled through setKeyStoreSession. It is
				// polled at most three times with 1 s sleeps, about 3 s in total. If it is still
				// null, the process exits with -1.
				if (keyStoreSession == null) {
					debug.trace(strings[12],
							strings[28],
							strings[43],
							strings[70]);
					int loops=0;
					while (keyStoreSession == null && loops < 3) {
						Thread.sleep(1000);
						loops++;
					} 

					debug.trace(strings[12],
							strings[28],
							strings[43],
							strings[76]);	

					if (keyStoreSession == null) {
						System.exit(-1);
					}
				}

				// The starter gets the session and a localized message, and is started with the
				// default transport flags.
				keyManagerStarter = KeyManagerStarter.create(keyStoreSession, messages.getMessage(strings[68]));
				keyManagerStarter.start(null, keyStoreSession,
						TransportFlags.DEFAULT_FLAGS);									
			} 
		
			// Waits while state is 1. halt changes 1 to 2 and notifies stateLock. Because the
			// condition is checked again in the loop, a wakeup that leaves state at 1 just waits
			// again.
			synchronized (stateLock) {
				 while (state == 1) {
					debug.trace(strings[12],
							strings[28],
							strings[43],
							strings[65]);
							stateLock.wait();
				}
			}
			//Will change if a stop was requested.
			if ( (state == 1) || 
					(state == 2) ) {
				// The loop ends only once state is not 1, so this call runs when halt has moved
				// state to 2.
				shutdown();
			}
		} catch (Exception e) {
			// Any exception escaping startup is traced, a failed audit event is recorded if
			// enabled, and the process exits with -1.
			debug.trace(strings[12],
					strings[28],
					strings[43],e);

			try {
				if (audit.isOn(strings[6], strings[25])) {
					AuditEvent auditEvent = new AuditEvent(this,
							strings[48],
							new AuditSource(strings[18]),
							new AuditTarget(strings[18], strings[33]),
							new AuditOutcome(false));
					audit.record(auditEvent);
				}
			} catch (KeyManagerException e2) {
				debug.trace(strings[12],
						strings[28],
						strings[43],e2);
			}

			String msg = e.getLocalizedMessage();
			
			if (msg != null) {
			}
			System.exit(-1);
		}
		//The server has shut down.
		if (state == -1) {
			//this ends the process
			System.exit(-1);
		}

		// A state of -1 has already ended the process just above, so this message prints only
		// after a normal shutdown or when state was 0.
		System.out.println(strings[62]);
	}

	/**
	 * @brief Stops the EKM Server.
	 * 
	 * @return Status message from shutdown requests.
	 */
	public String shutdown() {
		String msg = null;
		try {
          // The stop event is audited before any teardown. A recording failure is traced only when
          // debug exists.
          if (audit.isOn(strings[6], strings[52])) {
        	AuditEvent auditEvent = new AuditEvent(this, strings[39],
							new AuditSource(strings[18]),
							new AuditTarget(strings[1], strings[33]),
							new AuditOutcome(true));
			audit.record(auditEvent);
	      }
		} catch (KeyManagerException e1) {
			if (debug != null) {
				debug.trace(strings[12], strings[28],
						strings[171], e1);
			}
		}
		
		if ( (state == 1) && 
				(state == 2) ) {
			return messages.getMessage(strings[47]);
		}

		// The monitor thread is interrupted before the session is released, and again after
		// cleanup in case it is still alive.
		if (monitorThread != null && monitorThread.isAlive()) {
			try {
				debug.trace(strings[12], strings[28],
						strings[171], strings[168]);
				monitorThread.interrupt();
			} catch (SecurityException e1) {
				debug.trace(strings[12], strings[28],
						strings[171], e1);
			}
		}

		debug.trace(strings[12], strings[28],
				strings[171], strings[166]);
				
		try {
			// Release the key manager session.
			if (keyStoreSession != null) {
				// Release and admin cleanup both sit in one try. A KeyManagerException from either
				// one returns the error message immediately, leaving state, monitorThread,
				// keyStoreSession and the loader untouched.
				keyStoreSession.release();
			}

			System.out.println(strings[164]);
			getAdminService().cleanup();
			System.out.println(strings[170]);

        } catch (KeyManagerException e) {
    		String stringError = e.getLocalizedMessage();
    		if (stringError != null)  { 
    			System.out.println(messages.getMessage(strings[167]) + " " + stringError);
    			msg = messages.getMessage(strings[167]) + " " + stringError;
    		} else {
    			System.out.println(messages.getMessage(strings[167]));
    		}
    		return messages.getMessage(strings[167]);
    	}
		
		if (monitorThread != null && monitorThread.isAlive()) {
			try {
                debug.trace(strings[12], strings[28],
                		strings[171], strings[168]);
                monitorThread.interrupt();
			} catch (SecurityException e1) {
                debug.trace(strings[12], strings[28],
                		strings[165], e1);
			}

		}
		// Everything from this point runs only when release and cleanup both succeeded.
		msg = messages.getMessage(strings[163]);
		
		synchronized(stateLock) {
			// state goes back to 0 under stateLock; a later startKeyManager call is refused only
			// while state is 1.
			state = 0;
		}
		monitorThread = null;
		keyStoreSession = null;
		if (keyStoreLoader != null) {
			// The loader is emptied and dropped so that a later startKeyManager builds a new one.
			keyStoreLoader.removeAll();
		}
		keyStoreLoader = null;
		System.out.println(strings[169]);
		return msg;
	}

	/**
	 * @brief Loads the keystore and key managers, then starts the server.
	 */
	public void startKeyManager() {
		// This local passphrase shadows the static field. startKeyManager never writes the static
		// one, which loadKeyAlias reads and fills on its own.
		String passphrase = null;
		String method = strings[13];

		// Refuses to start again while state is 1 and prints a message, leaving state unchanged.
		if (state == 1) {
			System.out.println(messages.getMessage(strings[29]));
			return;
		}
		
		// Recreates the loader when an earlier failure set it to null. If that fails, state
		// becomes -1 and nothing else is attempted.
		if (keyStoreLoader == null) {
			try {
				keyStoreLoader = KeyStoreLoader.getInstance(config, debug);
			} catch (KeyManagerException ekme) {
				state = -1;
				debug.trace(strings[12], strings[28], strings[8],ekme);
				return;
			}
		}

		if (debug != null) {
			String version = EKMServer.getManifestVersion();
			debug.trace(strings[12],
					strings[28],
					method,
					new StringBuffer().append(strings[23]).append(version).toString());
		}

		// The command-line parameters are searched with the primary-strength collator. If several
		// keys match, the last one iterated wins, and HashMap iteration order is unspecified.
		Iterator i = parameters.keySet().iterator();
        while (i.hasNext()) {
        	String key = (String) i.next();
  
        	if (collator.compare(key, strings[15]) == 0) {
	    		 passphrase = (String) parameters.get(key);
        	}
        }
        if (keyStore != null) {
        	keyStore = null;
        }
        
        // Falls back to the config value. If both sources are null, toCharArray below throws
        // NullPointerException, which the catch handles like any other keystore load failure.
        if (passphrase == null) {
        	try {
        		passphrase = (String) config.get(strings[31]);
        	} catch (KeyManagerException e) {
        		debug.trace(strings[12],
        				strings[28],
        				method, e);
        	}
        }
        
        try {
        	keyStore = keyStoreLoader.loadKeyStore(
        			strings[10], 
        			passphrase.toCharArray(), false);
        	System.out.println(messages.getMessage(strings[26]));
       } catch (Exception kse) {
        	state = -1;
        	debug.trace(strings[12], strings[28], method, kse);
        	
        	String msg = kse.getLocalizedMessage();
        	if (msg != null) {
        		System.out.println(messages.getMessage(strings[5]) + " " + msg);
        	} else {
        		System.out.println(messages.getMessage(strings[5]));
        	}

        	try {
        		if (audit.isOn(strings[6], strings[25])) {
        			AuditEvent auditEvent = new AuditEvent(this,
        					strings[21],
        					new AuditSource(strings[18]),
        					new AuditTarget(strings[1], strings[33]),
        					new AuditOutcome(false));
        			String exceptionMsg = kse.getMessage();
        			if (exceptionMsg != null) {
        				auditEvent.setMessage(exceptionMsg);
        			}

        			audit.record(auditEvent);
        		}
        	} catch (KeyManagerException e) {
        		debug.trace(strings[12], strings[28], method, e);
        	}
        	
        	return;
        }
        
        
        //assign keystore alias and password for keystore load
        String keyStoreAlias = null;
        String defaultAlias = null;
        
        try {
        	// keyStoreAlias and defaultAlias come from config, with strings[32] as a second source
        	// for the default. An exception stops the reads and keeps whatever values were already
        	// read.
        	keyStoreAlias = (String) config.get(strings[2]);
        	defaultAlias = (String) config.get(strings[17]);
        	
            if (defaultAlias == null) {
            	defaultAlias = (String) config.get(strings[32]);
            }
        } catch (KeyManagerException e) {
        }
        
		  
		// Without a default alias, startup stops after printing a message; state is not changed on
		// this path.
		if (defaultAlias == null) {
            System.out.println(messages.getMessage(strings[11]));
        	return;
        }

        String kmDefaultPassword = null;
        String passphrasepromptkey = null;
        String pinpromptkey = null;
        String prompterPassphraseKey = null;
        String prompterPinKey = null;
        
        try {
        	// Reads the four prompt settings. An exception skips the remaining reads, and any
        	// setting not read stays null.
        	passphrasepromptkey = (String) config.get(strings[27]);
        	pinpromptkey = (String) config.get(strings[7]);
        	prompterPassphraseKey = (String) config.get(strings[22]);
        	prompterPinKey = (String) config.get(strings[3]);
        } catch (KeyManagerException e) {
   		 }
        
       //validate configuration file values
        try {
        	// A rejected combination of prompt settings ends startup with state -1, a dropped
        	// loader and a failed audit event.
        	validateKeyNames(passphrasepromptkey, pinpromptkey, prompterPassphraseKey, prompterPinKey);
        } catch (KeyManagerException kme) {
    		state = -1;
    		System.out.println(kme.getLocalizedMessage());

    		if (keyStoreLoader != null) {
    			keyStoreLoader.removeAll();
    		}
            keyStoreLoader = null;

        	try {
        		if (audit.isOn(strings[6], strings[25])) {
        			AuditEvent auditEvent = new AuditEvent(this,
        					strings[21],
        					new AuditSource(strings[18]),
        					new AuditTarget(strings[1], strings[33]),
        					new AuditOutcome(false));
        			String exceptionMsg = kme.getMessage();
        			if (exceptionMsg != null) {
        				auditEvent.setMessage(exceptionMsg);
        			}

        			audit.record(auditEvent);
        		}
        	} catch (KeyManagerException e) {
        		debug.trace(strings[12], strings[28], method, e);
        	}

    		return;		
        }
 	   		  
        try {
		     // When the default alias differs from the keystore alias, the key managers for
		     // strings[14] use the password under strings[34]. When the aliases are equal, they
		     // reuse the keystore passphrase, unless the passphrase prompt setting equals
		     // strings[30], which is an error.
		     if (!defaultAlias.equals(keyStoreAlias)) {
		    	 System.out.println(messages.getMessage(strings[19]));
				 kmDefaultPassword = (String) config.get(strings[34]); 
				 
		    	 keyStoreLoader.loadKeyManagers(strings[14], kmDefaultPassword.toCharArray());
		     } else {
		    	 if (passphrasepromptkey != null && passphrasepromptkey.equalsIgnoreCase(strings[30])) {
		    		 throw new KeyManagerException(messages.getMessage(strings[9]));
		    	 } else {
					 keyStoreLoader.loadKeyManagers(strings[14], passphrase.toCharArray());
		    	 }
		    }
        } catch (KeyManagerException e) {
	    	state = -1;
	    	
	    	if (keyStoreLoader != null) {
	    		keyStoreLoader.removeAll();
			}

	    	keyStoreLoader = null;
	    	
	    	System.out.println(e.getLocalizedMessage());
	    	debug.trace(strings[12],
	    		   		 strings[28], method,
	    		   		 e);
		   	try {
	    		if (audit.isOn(strings[6], strings[25])) {
	    			AuditEvent auditEvent = new AuditEvent(this,
							strings[21],
							new AuditSource(strings[18]),
							new AuditTarget(strings[1],
									strings[33]),
									new AuditOutcome(false));
	    			String msg = e.getMessage();
	    			if (msg != null) {
	    				auditEvent.setMessage(msg);
	    			}
					
	    			audit.record(auditEvent);
	    		}
	    	} catch (KeyManagerException e2) {
	    		debug.trace(strings[12],
		    		   		 strings[28], method,
		    		   		 e2);
	    	}

	    	return;
        }
	       	
        //if no configfile value, do not attempt to assign key
        String prompterKeysName = null;
        
        // The prompter key name comes from strings[24], with strings[32] as a second source.
        // Without it, startup fails below.
        try {
        	prompterKeysName = (String) config.get(strings[24]); 

            if (prompterKeysName == null) {
            	prompterKeysName = (String) config.get(strings[32]);
            }
        } catch (KeyManagerException e) {
        }
        
        if (prompterKeysName == null) {
        	state = -1;
        	System.out.println(messages.getMessage(strings[4]));
        	
        	if (keyStoreLoader != null) {
				keyStoreLoader.removeAll();
			}

        	keyStoreLoader = null;
	    	
		   	try {
	    		if (audit.isOn(strings[6], strings[25])) {
	    			AuditEvent auditEvent = new AuditEvent(this,
							strings[21],
							new AuditSource(strings[18]),
							new AuditTarget(strings[1],
									strings[33]),
									new AuditOutcome(false));
	    			audit.record(auditEvent);
	    		}
	    	} catch (KeyManagerException e) {
        		debug.trace(strings[12],
        				strings[28], method,
        				e);
	    	}

	    	return;
        }
                 
        try {
        	// Chooses the password for the strings[20] key managers. If the name equals the
        	// keystore alias, the keystore passphrase is used. If it equals the default alias, the
        	// default key password is used. Otherwise the password is read from config key
        	// strings[16].
        	if (prompterKeysName.equals(keyStoreAlias)) {
        		if (prompterPassphraseKey != null && prompterPassphraseKey.equalsIgnoreCase(strings[30])) {
           		 throw new KeyManagerException(messages.getMessage(strings[9]));
           	 } else {
        		keyStoreLoader.loadKeyManagers(
        				strings[20], 
        				passphrase.toCharArray());
           	 }
           } else if (prompterKeysName.equals(defaultAlias)) {
        	   // Reached only when prompterKeysName differs from keyStoreAlias but equals
        	   // defaultAlias. Then defaultAlias differs from keyStoreAlias too, so
        	   // kmDefaultPassword was read earlier.
        	   keyStoreLoader.loadKeyManagers(
        			   strings[20], 
        			   kmDefaultPassword.toCharArray());
           } else {
              //for the prompter key deferred password operation
        	   String password = null;
        	   
        	   System.out.println(messages.getMessage(strings[0]));
        	   
        	   password = (String) config.get(strings[16]);
        	   keyStoreLoader.loadKeyManagers(
        			   strings[20], 
        			   password.toCharArray());
        	   // The local reference is cleared right after use.
        	   password = null;
           }
		} catch (KeyManagerException kme) {
			state = -1;

        	if (keyStoreLoader != null) {
				keyStoreLoader.removeAll();
			}

        	keyStoreLoader = null;

			System.out.println(kme.getLocalizedMessage());
	    	
			debug.trace(strings[12],
	    		   		 strings[28], method,
	    		   		 kme);
		   	try {
	    		if (audit.isOn(strings[6], strings[25])) {
	    			AuditEvent auditEvent = new AuditEvent(this,
							strings[21],
							new AuditSource(strings[18]),
							new AuditTarget(strings[1],
									strings[33]),
									new AuditOutcome(false));
	    			String msg = kme.getMessage();
	    			if (msg != null) {
	    				auditEvent.setMessage(msg);
	    			}
		
	    			audit.record(auditEvent);
	    		}
	    	} catch (KeyManagerException e) {
        		debug.trace(strings[12],
        				strings[28], method,
        				e);
	    	}

	    	return;
		}
		

		try {
			// admin.initialize returning false and admin.initialize throwing both lead to the same
			// cleanup: state -1, loader dropped and a failed audit event.
			if (!admin.initialize()) {
				state = -1;

	        	if (keyStoreLoader != null) {
					keyStoreLoader.removeAll();
				}

	        	keyStoreLoader = null;

			   	try {
		    		if (audit.isOn(strings[6], strings[25])) {
		    			AuditEvent auditEvent = new AuditEvent(this,
								strings[21],
								new AuditSource(strings[18]),
								new AuditTarget(strings[1],
										strings[33]),
										new AuditOutcome(false));
		    			audit.record(auditEvent);
		    		}
		    	} catch (KeyManagerException e) {
	        		debug.trace(strings[12],
	        				strings[28], method,
	        				e);
		    	}

		    	return;
			}
		} catch (Exception e) {
			state = -1;

        	if (keyStoreLoader != null) {
				keyStoreLoader.removeAll();
			}

        	keyStoreLoader = null;

        	System.out.println(e.getLocalizedMessage());

			debug.trace(strings[12],
	    		   		 strings[28], method,
	    		   		 e);
		   	try {
	    		if (audit.isOn(strings[6], strings[25])) {
	    			AuditEvent auditEvent = new AuditEvent(this,
							strings[21],
							new AuditSource(strings[18]),
							new AuditTarget(strings[1],
									strings[33]),
									new AuditOutcome(false));
	    			String msg = e.getMessage();
	    			if (msg != null) {
	    				auditEvent.setMessage(msg);
	    			}
		
	    			audit.record(auditEvent);
	    		}
	    	} catch (KeyManagerException e2) {
        		debug.trace(strings[12],
        				strings[28], method,
        				e2);
	    	}

	    	return;
		}
		
		try {
			// Symmetric keys load last. When loadAllKeys returns false, the loader may already be
			// null, because loadKeyAlias drops it on exceptions; the null check below covers that
			// case.
			if (!loadAllKeys()) {
				state = -1;

	        	if (keyStoreLoader != null) {
					keyStoreLoader.removeAll();
				}

	        	keyStoreLoader = null;
	        	
			   	try {
		    		if (audit.isOn(strings[6], strings[25])) {
		    			AuditEvent auditEvent = new AuditEvent(this,
								strings[21],
								new AuditSource(strings[18]),
								new AuditTarget(strings[1],
										strings[33]),
										new AuditOutcome(false));
			
		    			audit.record(auditEvent);
		    		}
		    	} catch (KeyManagerException e) {
	        		debug.trace(strings[12],
	        				strings[28], method,
	        				e);
		    	}

		    	return;
			}
		} catch (Exception e) {
			state = -1;

        	if (keyStoreLoader != null) {
				keyStoreLoader.removeAll();
			}

        	keyStoreLoader = null;

        	System.out.println(e.getLocalizedMessage());

			debug.trace(strings[12],
	    		   		 strings[28], method,
	    		   		 e);
		   	try {
	    		if (audit.isOn(strings[6], strings[25])) {
	    			AuditEvent auditEvent = new AuditEvent(this,
							strings[21],
							new AuditSource(strings[18]),
							new AuditTarget(strings[1],
									strings[33]),
									new AuditOutcome(false));
	    			String msg = e.getMessage();
	    			if (msg != null) {
	    				auditEvent.setMessage(msg);
	    			}
		
	    			audit.record(auditEvent);
	    		}
	    	} catch (KeyManagerException e2) {
        		debug.trace(strings[12],
        				strings[28], method,
        				e2);
	    	}

	    	return;
		}

		// Only a startup that passed every step reaches startServer, with the same local
		// passphrase used for the keystore.
		startServer(passphrase);
	}

	/**
	 * Searches configuration file for both old and new naming conventions.
	 * 
	 * @param configName Naming convention variant of configuration entry. 
	 * 
	 * @return Configuration file entry.
	 */
	private String getConfigValue(String configName) {
		// Same two-step lookup as lookupConfig, but it swallows KeyManagerException from either
		// lookup and traces nothing. It returns null when both fail.
		String configValue = null;
		try {
			configValue = (String)config.get(configName);
		} catch (KeyManagerException ekme) {
		}
	
		if (configValue == null) {
			try {
				configValue = (String)config.get( configName.substring(
						configName.indexOf("") + 1) 
						);
			} catch (KeyManagerException ekme) {
			}
		}
		return configValue;
	}

	/**
	 * @brief Rejects configurations where both key name groups are set to the restricted value.
	 */
	private void validateKeyNames(final	String passphrasePrompt, 
			                      final String pinPrompt, 
			                      final String prompterPassphrase, 
			                      final String prompterPin) 
	                              throws KeyManagerException {
		//check combinations
		if ((passphrasePrompt != null && passphrasePrompt.equalsIgnoreCase(strings[30])) 
        		||
          (pinPrompt != null && pinPrompt.equalsIgnoreCase(strings[30])) ) {
			// The net rule is this: a KeyManagerException is thrown when at least one of
			// passphrasePrompt and pinPrompt, and at least one of prompterPassphrase and
			// prompterPin, equal strings[30], ignoring case. For example, pinPrompt and
			// prompterPassphrase both set to it fails, while only one side set to it passes.
			if ((prompterPassphrase != null && prompterPassphrase.equalsIgnoreCase(strings[30]))
					|| 
				(prompterPin != null && prompterPin.equalsIgnoreCase(strings[30]))) {
				throw new KeyManagerException(
						messages.getMessage(strings[79]));
			}	
		} else if ((prompterPassphrase != null && prompterPassphrase.equalsIgnoreCase(strings[30])) 
				||
			(prompterPin != null && prompterPin.equalsIgnoreCase(strings[30]))) {
			if ((passphrasePrompt != null && passphrasePrompt.equalsIgnoreCase(strings[30])) 
					||
		          (pinPrompt != null && pinPrompt.equalsIgnoreCase(strings[30])) ) {
					throw new KeyManagerException(
							messages.getMessage(strings[79]));
		        }
		}

	}

	/**
	 * @brief Starts the monitor thread to perform key operations.
	 * 
	 * @param passphrase Keystore password.
	 */
	private void startServer(String passphrase) {
		String[] authArgs1 = null;
		String method = strings[13];
		
		try {
			// The monitor thread gets four arguments: strings[186], the config path from args[0],
			// strings[187] and the passphrase.
			authArgs1 = new String[4];
			authArgs1[0] = strings[186];
			authArgs1[1] = args[0];
			debug.trace(strings[12],
					strings[28],
					method,
					new StringBuffer().append(strings[185]).append(authArgs1[1])
							.toString());

			authArgs1[2] = strings[187];
			authArgs1[3] = passphrase;
			// The in-memory configuration is written back to the command-line config path before
			// the monitor thread starts.
			config.write(authArgs1[1]);

			monitorThread = new MonitorThread(this, authArgs1);
			monitorThread.start();
		} catch (Exception e) {
			// On failure the loader is cleared and initConfig runs again to reread the
			// configuration, rebuilding debug, audit and key groups. initConfig itself calls
			// System.exit on its own failures, and the catch here exits with code 1.
			state = -1;
			debug.trace(strings[12], strings[28], method, e);
			
			keyStoreLoader.removeAll();
			keyStoreLoader = null;
			
			try {
				//this re-reads the config file.
				initConfig();
			} catch (KeyManagerException ekme) {
				debug.trace(strings[12], strings[28], method, ekme);
				System.exit(1);
			}
		   	try {
	    		if (audit.isOn(strings[6], strings[25])) {
	    			AuditEvent auditEvent = new AuditEvent(this,
							strings[21],
							new AuditSource(strings[18]),
							new AuditTarget(strings[1],
									strings[33]),
									new AuditOutcome(false));
	    			String msg = e.getMessage();
	    			if (msg != null) {
	    				auditEvent.setMessage(msg);
    				}
	
	    			audit.record(auditEvent);
	    		}
	    	} catch (KeyManagerException e2) {
				debug.trace(strings[12], strings[28], method, e2);
	    	}
		}
	}


/**
 * Returns the type of a keystore entry.
 * 
 * @param ks Keystore to inspect.
 * @param alias Alias from the keystore.
 * 
 * @return Type name of the entry, or an empty string.
 */
	private String aliasType(KeyStore ks, String alias) {
		String type = null;

		try {
			// Certificate entries are checked before key entries. Anything else, or a
			// KeyStoreException, yields an empty type.
			if (ks.isCertificateEntry(alias)) {
				type = strings[153];
			} else if (ks.isKeyEntry(alias)) {
				type = strings[154];
			} else {
				type = "";
			}
		} catch (KeyStoreException kse) {
			type = "";
		}

		return type;
	}

	/**
	 * @brief Converts an array of bytes to a hexadecimal string.
	 * 
	 * @param bytes Array of bytes to convert.
	 * 
	 * @return String representation of the byte array using hexadecimal 
	 *         notation.
	 */
	private String toHex(byte[] bytes) {
		StringBuffer result = new StringBuffer();
		// Each byte is rendered without padding, so 0x0A becomes "a" rather than "0a". An empty
		// array throws ArrayIndexOutOfBoundsException on this first read.
		result.append(Integer.toHexString(bytes[0] & 0xFF));
		
		for (int i = 1; i < bytes.length; i++) {
			result.append(new StringBuffer().append("").append(
					Integer.toHexString(bytes[i] & 0xFF)).toString());
		}

		return result.toString();
	}

	/**
	 * @brief Suppresses console echo and sends a prompt to the console to
	 *        solicit a single line input.
	 *        
	 * @param prompt Text to solicit password entry from the user.
	 * 
	 * @return User input entered on the console (e.g. password).
	 */
	private String promptLine(String prompt) {
		// The masking thread starts before the prompt is printed, so typed input is masked from
		// the first key press.
		ConsoleReaderThread thread = new ConsoleReaderThread(this);
		thread.start();
		thread.setMasking(true);

		if (prompt == null) {
			System.out.print(strings[139]);
		} else {
			System.out.print(new StringBuffer().append(prompt).append(strings[140]).toString());
		}
		
		String result = null;
		
		// The reader is created once and reused, so input buffered beyond one line stays available
		// for the next prompt.
		if (consoleReader == null) {
			consoleReader = new BufferedReader(
					new InputStreamReader(System.in));
		}

		try {
			// An IOException leaves result null; loadKeyAlias treats null as giving up on the
			// prompt loop.
			result = consoleReader.readLine();
		} catch (IOException ioe) {
		}

		thread.setMasking(false);
		thread.setStopped(true);
		
		// Busy-waits until the reader thread has ended, so masking is finished before the line is
		// returned.
		while (thread.isAlive()) {
			//wait for thread to die.
		}
		return result;
	}
	
	/**
	 * @brief Retrieves a public key from the server's key store.
	 * 
	 * @param label Server key name to retrieve.
	 * 
	 * @return Public key.
	 * 
	 */
	private PublicKey getPublicKey(String label) throws Exception {
		PublicKey publicKey = null;

		try {
			EKMKeyStoreInfoFW keyStoreInfo = EKMKeyStoreInfoFW
					.getInstance(keyStoreSession);
			// Entries are looked up through the current session's context, so keyStoreSession must
			// be set before this call.
			Object entry = keyStoreInfo.getEntry(label, keyStoreSession
					.getContext());
			// A missing entry, or one that is not an EKMPrivateKey, is traced and thrown as an
			// exception naming the label.
			if (entry == null || !(entry instanceof EKMPrivateKey)) {
				debug.trace(strings[12], strings[28],
						strings[78], strings[77]
								+ label);
				throw new Exception(strings[77] + label);
			}
	
			if (entry instanceof EKMPrivateKey) {
				EKMPrivateKey ekmPrivateKey = (EKMPrivateKey) entry;
				// The public key is taken from the first certificate in the entry's chain.
				publicKey = ekmPrivateKey.getCertChain()[0].getPublicKey();
			}
		} catch (Exception e) {
			debug.trace(strings[12], strings[28],
					strings[78], e);
			throw e;
		}

		return publicKey;
	}

	/**
	 * @brief Retrieves a secret key from the server's key store.
	 * 
	 * @param label Server key name to retrieve.
	 * 
	 * @return Secret key.
	 */
	private SecretKey getSecretKey(String label) throws Exception {
		SecretKey secretKey = null;
		
		try {
			EKMKeyStoreInfoFW keyStoreInfo = EKMKeyStoreInfoFW
					.getInstance(keyStoreSession);
			Object entry = keyStoreInfo.getEntry(label, keyStoreSession
					.getContext());
			// A missing label throws, and so does an entry of any type other than EKMSecretKey.
			// Every exception is traced and rethrown to the caller.
			if (entry == null) {
				debug.trace(strings[12], strings[28],
						strings[135], strings[134]
								+ label);
				throw new Exception(strings[138] + label);
			}

			if (entry instanceof EKMSecretKey) {
				EKMSecretKey ekmSecretKey = (EKMSecretKey) entry;
				secretKey = (SecretKey) ekmSecretKey.getKey();
			} else {
				throw new Exception(new StringBuffer().append(strings[137])
						.append(label).append(strings[136]).toString());
			}
		} catch (Exception e) {
			debug.trace(strings[12], strings[28],
					strings[135], e);
			throw e;
		}
		
		return secretKey;
	}

	/**
	 * @brief Retrieves a private key from the server's key store.
	 * 
	 * @param label Server key name to retrieve.
	 * 
	 * @return Private key.
	 */
	private PrivateKey getPrivateKey(String label) {
		PrivateKey privateKey = null;
		
		try {
			EKMKeyStoreInfoFW keyStoreInfo = EKMKeyStoreInfoFW
					.getInstance(keyStoreSession);
			Object entry = keyStoreInfo.getEntry(label,
					keyStoreSession.getContext());
			// Unlike getPublicKey and getSecretKey, this method traces errors and returns null
			// instead of throwing.
			if (entry == null || !(entry instanceof EKMPrivateKey)) {
				debug.trace(strings[12], strings[28],
						strings[35], strings[37] + label);
				throw new Exception(strings[36] + label);
			}
			
			if (entry instanceof EKMPrivateKey) {
				EKMPrivateKey ekmPrivateKey = (EKMPrivateKey) entry;
				privateKey = (PrivateKey) ekmPrivateKey.getKey();
			}
		} catch (Exception e) {
			debug.trace(strings[12], strings[28],
					strings[35], e);
		}
		
		return privateKey;
	}

	/**
	 * @brief Method for exporting a symmetric key from the keystore.
	 * 
	 * @param sharedKey Secret key to export.
	 *        
	 * @param keyID ID of the exported key.
	 * 
	 * @param protectKey Key protecting the exported secret key.
	 * 
	 * @param path Path for the export of the file containing the key.
	 */
	public void exportKey(SecretKey sharedKey, String keyID,
			PublicKey protectKey, String path) throws Exception {
		try {
			// The key is wrapped for a single recipient public key.
			KeyWrapper wrapper = new KeyWrapper(keyStoreSession);
			PublicKey[] protectKeys = new PublicKey[1];
			protectKeys[0] = protectKey;

			byte[][] result = wrapper.wrap(
					protectKeys, sharedKey);
			// The file is a DER sequence of three values: the key ID, then the algorithm name,
			// both as general strings, then the first wrapped result as an octet string. importKey
			// reads them back in the same order.
			DerOutputStream derOut = new DerOutputStream();
			derOut.putGeneralString(keyID);
			derOut.putGeneralString(sharedKey.getAlgorithm());
			derOut.putOctetString(result[0]);

			FileOutputStream keyFile = new FileOutputStream(path);
			try {
				derOut.writeTo(keyFile);
			} finally {
				// The file is closed in finally even when the write fails. The error is then
				// traced and rethrown.
				keyFile.close();
			}
		} catch (Exception e) {
			debug.trace(strings[12], strings[28],
					strings[184], e);
			throw e;
		}
	}

	/**
	 * @brief Imports an encoded secret key, unwrapping it with a private key.
	 * 
	 * @param localPrivateKey Local private key.
	 * 
	 * @param path Path to encoded secret key.
	 * 
	 * @return Empty string, or a message if the key already exists.
	 * 
	 * @throws Exception Catch-all.
	 */
	public String importKey(PrivateKey localPrivateKey, String path)
			throws Exception {
		String msg = "";
		byte[] abWrappedContentEncryptionKey = null;
		String keyID = null;
		byte[] encData = null;
		DerInputStream derIn = null;

		// get the encoded input data from the file
		FileInputStream keyFile = new FileInputStream(path);
		// The file size is taken from available(). An empty file closes the stream and throws.
		int n = keyFile.available();
		if (n == 0) {
			new StringBuffer().append(path).append(strings[46])
					.append(messages.getMessage(strings[158])).toString();
			keyFile.close();
			throw new Exception(path + strings[162]);
		}

		encData = new byte[n];
		keyFile.read(encData);
		keyFile.close();
		derIn = new DerInputStream(encData);

		// Reads the ID, the algorithm name and the wrapped key in the order exportKey writes them.
		keyID = derIn.getGeneralString();
		String algorithm = derIn.getGeneralString();
		abWrappedContentEncryptionKey = derIn.getOctetString();

		SecretKey secKey = null;
		try {
			KeyWrapper wrapper = new KeyWrapper(keyStoreSession);
			// The wrapped key is unwrapped with the supplied private key under the algorithm named
			// in the file. A failure is traced and rethrown.
			secKey = wrapper.unwrap(
					abWrappedContentEncryptionKey, localPrivateKey, algorithm);
		} catch (Exception e) {
			debug.trace(strings[12], strings[28],
					strings[161], e);
			messages.getMessage(strings[160]);
			throw e;
		}

		try {
			Hashtable atts = new Hashtable();
			EKMSecretKey ekmSecKey = new EKMSecretKey(secKey, 
					keyID, atts);
			EKMKeyStoreInfoFW keyStoreInfo = EKMKeyStoreInfoFW
					.getInstance(keyStoreSession);
			// If the key ID already exists, the method returns a message and the stored entry is
			// not replaced. The key was already unwrapped by then.
			if (keyStoreInfo.containsEntry(keyID)) {
				debug.trace(strings[12], strings[28],
						strings[161], strings[159]
								+ keyID);
				return messages.getMessage(strings[157]) + " " + keyID;
			}
			// New keys are stored with an empty attribute table through the session context.
			keyStoreInfo.setEntry(ekmSecKey, keyStoreSession.getContext());
		} catch (Exception e) {
			debug.trace(strings[12], strings[28],
					strings[161], e);
			throw e;
		}
		return msg;
	}	


	/**
	 * @brief Processes the parameters for the create command.
	 * 
	 * @return Empty string on success, otherwise an error or usage message.
	 */
	private String processKeyParams()  {
		String serverName = strings[28];
	
		Set<String> keys = parameters.keySet();
		String groupName = null;
		
		HashMap attribs = new HashMap();
		
		Iterator i = keys.iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			// The group name must be present, exactly 12 characters long and free of spaces. For
			// example, a 12-character name such as ABCDEF123456 passes, while 11 or 13 characters,
			// or a space anywhere, return the usage text.
			if (collator.compare(key, strings[148]) == 0) {
				groupName = (String) parameters.get(key);
				
				//no value given, return usage.
				if (groupName == null) {
					return getDefaultMessage();
				}
				
				if (groupName.length() != 12) {
					System.out.print(new StringBuffer().append(messages.getMessage(strings[177])).append(" ").toString());
					return getDefaultMessage();
				}

				if (groupName.indexOf(' ') != -1) {
					System.out.print(new StringBuffer().append(
							messages.getMessage(strings[175])).append(" ")
							.toString());
					return getDefaultMessage();
				}
			} else if (collator.compare(key, strings[182]) == 0) {
				// The column parameters map to the attribute keys strings[179] and strings[178]. A
				// parameter given without a value is skipped.
				String columnName = (String) parameters.get(key);
				if (columnName != null) {
					attribs.put(strings[179],
							columnName);
				}
			} else if (collator.compare(key, strings[181]) == 0) {
				String columnName = (String) parameters.get(key);
				if (columnName != null) {
					attribs.put(strings[178],
							columnName);
				}
			}
		}
		
		String result = "";
		
		// Without a group name, the usage text is returned and nothing is added.
		if (groupName == null) {
    		result = getDefaultMessage();
    	} else {
    		try {
    			// On success a successful audit operation is recorded and the result stays empty.
    			// On failure the localized error becomes the result and a failed operation is
    			// recorded.
    			admin.addEntry(groupName, attribs);

    			if (audit.isOn(strings[143], strings[52])) {
    				AuditOperation auditOp = new AuditOperation(this, 
    						strings[183], 
    						groupName, serverName, true);
    				audit.record(auditOp);
    			}    			  		
    		} catch (KeyManagerException e) {
    			debug.trace(strings[12], strings[28],
    					strings[180], e);
    			String msg = e.getLocalizedMessage();
    			if (msg != null) {
    				result = new StringBuffer().append(messages.getMessage(strings[176]))
    						.append(" ").append(msg).toString();
    			} else {
    				result = messages.getMessage(strings[176]);
    			}
    			    		
    			try {
    				if (audit.isOn(strings[143], strings[25])) {
    					AuditOperation auditOp = new AuditOperation(this, 
    							strings[183],
    							groupName, 
    							serverName, false);
    					if (msg != null) {
    						auditOp.setMessage(msg);
    					}
    					
    					audit.record(auditOp);
    				}
    			} catch (KeyManagerException e2) {
    				debug.trace(strings[12], strings[28],
        					strings[180], e2);
    			}
    		}
    	}
    	return result;
	}

	/**
	 * @brief Creates the drive table list report.
	 * 
	 * @return Report of the current drive table.
	 */
	private String listDriveEntries() {
		String serverName = strings[28];
	  
		String groupName = null;
		String result = null;
		boolean showAttributes = false;
		
		Iterator i = parameters.keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			if (collator.compare(key, strings[148]) == 0) {
				groupName = (String)parameters.get(key);
			} else if (collator.compare(key, strings[142]) == 0
					|| collator.compare(key, strings[150]) == 0) {
				// Either of the two attribute parameters turns on attribute output in the full
				// listing.
				showAttributes = true;
			}
		}
	
		// Without a group, every entry is listed after a header with the entry count.
		if (groupName == null) {
			StringBuffer reportBuffer = new StringBuffer();
			List<DriveTableEntry> list = null;
		
			try {
				list = admin.listEntries();
				reportBuffer.append(new StringBuffer().append(messages.getMessage(strings[147])).append(" ")
						.append(list.size()).toString());

				for (DriveTableEntry entry : list) {
					reportBuffer.append(entry.toEntryString(showAttributes));
					reportBuffer.append(entrySeparator);
				}
		
				if (audit.isOn(strings[143], strings[52])) {
					AuditOperation auditOp = new AuditOperation(this,
							strings[145],
							strings[141],
							serverName, true);
					audit.record(auditOp);
				}

				result = reportBuffer.toString();
			} catch (KeyManagerException e) {
				debug.trace(strings[12], strings[28],
						strings[149], e);
				String msg = e.getLocalizedMessage();
				
				if (msg != null) {
					result = new StringBuffer().append(messages.getMessage(strings[146]))
							.append(" ").append(msg).toString();
				} else {
					result = messages.getMessage(strings[146]);
				}
	
				try {
					if (audit.isOn(strings[143], strings[25])) {
						AuditOperation auditOp = new AuditOperation(this, 
								strings[145],
								strings[141], 
								serverName, false);
						
						if (msg != null) {
							auditOp.setMessage(msg);
						}
						audit.record(auditOp);
					}
				} catch (KeyManagerException e2) {
					debug.trace(strings[12], strings[28],
							strings[149], e2);
				}
			}
		} else {
			StringBuffer reportBuffer = new StringBuffer();
			List<DriveTableEntry> list = null;
		
			try {
				// With a group, only matching entries are listed and attributes are always shown;
				// an empty match prints a single message line instead.
				list = admin.findEntries(groupName, null);
		    
				if (list.size() == 0) {
					reportBuffer.append(messages.getMessage(strings[144]));
					reportBuffer.append(entrySeparator);
				} else {
					for (DriveTableEntry entry : list) {
						reportBuffer.append(entry.toEntryString(true));
						reportBuffer.append(entrySeparator);
					}
		    	}

				if (audit.isOn(strings[143], strings[52])) {
					AuditOperation auditOp = new AuditOperation(this,
								strings[145],
								groupName, 
								serverName, true);
					audit.record(auditOp);
				}
				result = reportBuffer.toString();
			} catch (KeyManagerException e) {
				debug.trace(strings[12], strings[28],
						strings[149], e);
				String msg = e.getLocalizedMessage();
				
				if (msg != null) {
					result = new StringBuffer().append(messages.getMessage(strings[146]))
							.append(" ").append(msg).toString();
				} else {
					result = messages.getMessage(strings[146]);
				}
		    		
				try {
		    		if (audit.isOn(strings[143], strings[25])) {
		    			AuditOperation auditOp = new AuditOperation(this, 
		    					strings[145],
		    					groupName, 
								serverName, false);
		    			if (msg != null) {
		    				auditOp.setMessage(msg);
		    			}
		    			audit.record(auditOp);
		    		}
		    	} catch (KeyManagerException e2) {
		    		debug.trace(strings[12], strings[28],
							strings[149], e2);
		    	}
			}
		}
		return result;
	}
    
	/**
	 * @brief Creates a "usage" message for outputing to the client.
	 * 
	 * @return Usage string.
	 */
	private String getDefaultMessage() {
		// Shared usage text returned by the parameter checks.
		return messages.getMessage(strings[156]);
	}
	
	/**
	 * @brief Extracts the build version from the manifest entry.
	 * 
	 * @return Build version number as a string.
	 */
	public static String getManifestVersion() {	
		ClassLoader cl;
		String result = ""; //$NON-NLS-1$
		
		try {
			// The class named in strings[42] is loaded once and cached in the static ownerClass.
			if (ownerClass == null) {
				ownerClass = loadClass(strings[42]);
			}
			cl =  ownerClass.getClassLoader();
			
			if (ownerClass == null) {
				ownerClass = loadClass(strings[42]);
			}
			// The resource name is built from the class name with dots replaced by slashes plus
			// the suffix strings[41]. The system loader is used when the class has no loader.
			String className = 
				ownerClass.getName()
				.replace('.', '/')
				+ strings[41];
			URL resource = null;
			if (cl == null)
				resource = ClassLoader.getSystemResource(className);
			else
				resource = cl.getResource(className);

    
			// The cast to JarURLConnection fails when the class was not loaded from a jar. That
			// failure, like any other here, is swallowed, and the result stays empty.
			URLConnection resourceConnection = resource.openConnection();
			JarURLConnection juc = (JarURLConnection)resourceConnection;
			Manifest mf = juc.getManifest();

			Attributes attrs = mf.getMainAttributes();
		   	Iterator i = attrs.keySet().iterator();
		   
		   	// Main manifest attributes are scanned with a case-insensitive name match. If several
		   	// match, the last one iterated wins.
		   	while (i.hasNext()) {
				Attributes.Name key = (Attributes.Name) i.next();
				String value = attrs.getValue(key);
				
				if (key.toString().equalsIgnoreCase(strings[40])) {
					result=value;
				}
			}
		
			resource = null;
		} catch (Exception e) {
		}
		
		return result;
	}

   /**
    * Loads the key of a key group entry and checks its algorithm.
    * 
    * @param alias Key group label of the key.
    * 
    * @return True if the key was accepted.
    */
	private boolean loadKeyAlias(String alias) { 
		Key keyValue=null;
		KeyGroupEntry keyGroupEntry = null;
		
		// Uses the static passphrase shared across calls. It is read from config once, and only if
		// that is empty is the user prompted.
		if (passphrase == null)
		{
			try {
				passphrase = (String) config.get(strings[31]);
			} catch (KeyManagerException e) {
				System.out.println(new StringBuffer().append(messages.getMessage(strings[111])).append(
				e.toString()).toString());
			}
		
			if (passphrase == null || passphrase.length() == 0) {
				// Prompts again while the entry is empty or 128 characters or longer, so only
				// lengths 1 to 127 are accepted. A null read ends the loop with the passphrase
				// still null.
				do {
					passphrase = promptLine(new StringBuffer().append(strings[125])
							.append(messages.getMessage(strings[108])).append(strings[122]).toString());
					if (passphrase == null) {
						break;
					}
					if (passphrase.length() >= 128) {
						System.out.println(messages.getMessage(strings[103]));
					}
				} while (passphrase.length() >= 128 || passphrase.length() <= 0);
			}
		}
		
		try {
			if (passphrase != null) {
				// A null passphrase is passed through to the key group lookup as a null char
				// array.
				keyGroupEntry = keyGroups.getKey(alias, passphrase.toCharArray());
			} else {
				keyGroupEntry = keyGroups.getKey(alias, null);
			}

			// No entry for the alias is reported in one of two ways, depending on whether every
			// key in the group is inactive. Each way records its own audit message.
			if (keyGroupEntry == null) {
				if (keyGroups.isAllInactive(alias)) {
					System.out.println(new StringBuffer().append(messages.getMessage(strings[117])).
							append(alias).toString());
					recordAudit(new StringBuffer().append(strings[130]).append(alias).
							append(strings[113]).toString(), strings[127], keyErrorKey);
				} else {
					System.out.println(new StringBuffer().append(messages.getMessage(strings[93])).
							append(alias).toString());
					recordAudit(new StringBuffer().append(strings[105]).append(alias).append
							(strings[119]).toString(), strings[132], keyErrorKey);
				}
				return false;
			}
		} catch (Exception e) {
			// An exception at this step or at any later one sets state to -1 and drops the loader.
			// The false return then makes loadAllKeys and startKeyManager end startup.
			state = -1;

			// Invalidate keystore.
			keyStoreLoader.removeAll();
        	keyStoreLoader = null;
        	
        	if (e.getLocalizedMessage() != null)
				System.out.println(new StringBuffer().append(messages.getMessage(strings[115])).
						append(" ").append(e.getLocalizedMessage()).toString());
	        else
				System.out.println(messages.getMessage(strings[115]));
			
			System.out.println(new StringBuffer().append(messages.getMessage(strings[93])).append(alias).
					toString());
			return false;
		}
		
		try {
			// An entry that exists but fails isValid is rejected and audited.
			if (!keyGroupEntry.isValid()) {
				System.out.println(new StringBuffer().append(messages.getMessage(strings[93])).append(alias).
						toString());
				recordAudit(new StringBuffer().append(alias).append(strings[107]).
						toString(), strings[121], keyErrorKey);
				return false;
			}
		} catch (Exception e) {
			state = -1;
			// Invalidate keystore.
			keyStoreLoader.removeAll();
        	keyStoreLoader = null;
        	
        	if (e.getLocalizedMessage() != null)
        		System.out.println(new StringBuffer().append(messages.getMessage(strings[115])).
        				append(" ").append(e.getLocalizedMessage()).toString());
        	else
        		System.out.println(messages.getMessage(strings[115]));
			
			System.out.println(new StringBuffer().append(messages.getMessage(strings[93])).
					append(alias).toString());
			return false;
		}
		
		try {
			keyValue = keyGroupEntry.getKey();
		} catch (Exception e) {
			state = -1;

			// Invalidate keystore.
			keyStoreLoader.removeAll();
        	keyStoreLoader = null;
        	
        	if (e.getLocalizedMessage() != null)
        		System.out.println(new StringBuffer().append(messages.getMessage(strings[115])).
        				append(" ").append(e.getLocalizedMessage()).toString());
        	else
        		System.out.println(messages.getMessage(strings[115]));
			
			System.out.println(new StringBuffer().append(messages.getMessage(strings[93])).
					append(alias).toString());
			return false;
		}
			
		// Only secret keys are accepted; any other key type is rejected and audited.
		if (!(keyValue instanceof SecretKey)) {
			System.out.println(new StringBuffer().append(messages.getMessage(strings[93])).append(alias).
					toString());
			recordAudit(new StringBuffer().append(alias).append(strings[133]).toString(),
					strings[116], keyErrorKey);
			return false;
		}
		
		String keyAlgorithm = null;
		try {
			keyAlgorithm = keyValue.getAlgorithm();
		} catch (Exception e) {
			state = -1;
			
			// Invalidate keystore.
			keyStoreLoader.removeAll();
        	keyStoreLoader = null;
        	
        	if (e.getLocalizedMessage() != null)
        		System.out.println(new StringBuffer().append(messages.getMessage(strings[115])).
        				append(" ").append(e.getLocalizedMessage()).toString());
        	else
        		System.out.println(messages.getMessage(strings[115]));
			
			return false;
		}

		String stringProperty = null;
		try {
			// The setting under strings[129], defaulting to strings[112], selects which algorithm
			// check applies below.
			stringProperty = (String) config.get(strings[129]);
		} catch (KeyManagerException e) {
			e.printStackTrace();
		}
    
		if (stringProperty == null) {
			stringProperty = strings[112];
		}

		// When the setting equals strings[126], ignoring case, only algorithm strings[109] is
		// accepted, with no length check.
		if (stringProperty.equalsIgnoreCase(strings[126])) {
			if (keyAlgorithm.equals(strings[109])) {
				EKMKeyStoreInfoProvider.vectorOfAliases.addElement(alias);
				return true;
			}			
		} else {
			// Otherwise only algorithm strings[123] is accepted, subject to the encoding checks
			// below. Keys of other algorithms fall through to the final false without an audit
			// record.
			if ( keyAlgorithm.equals(strings[123]) ) { 
				byte[] encodedKey = null;
				try {
					encodedKey = keyValue.getEncoded();
				} catch (Exception e) {	
					state = -1;

					// Invalidate keystore.
					keyStoreLoader.removeAll();
		        	keyStoreLoader = null;
		        	
		        	if (e.getLocalizedMessage() != null)
		        		System.out.println(new StringBuffer().append(messages.getMessage(strings[115])).
		        				append(" ").append(e.getLocalizedMessage()).toString());
		        	else
		        		System.out.println(messages.getMessage(strings[115]));
					return false;
				}
				
				// A key whose material cannot be read is accepted only as a PKCS11Key, and that
				// acceptance is audited. Any other key without an encoding is rejected.
				if (encodedKey == null) {
					// Key material is not exportable; accept hardware keys
					if (keyValue instanceof PKCS11Key) {
						recordAudit(strings[104], strings[118], strings[131]);
						EKMKeyStoreInfoProvider.vectorOfAliases.addElement(alias);

						return true;
					}

					recordAudit(strings[114], strings[118], strings[128]);							
					return false;
				}
				
				// The encoded key must be exactly 32 bytes, which is 256 bits. A 16-byte key is
				// rejected, and its length appears in the audit message.
				if (!(encodedKey.length == 32)) {
					System.out.println(messages.getMessage(strings[110]));
					recordAudit(new StringBuffer().append(strings[124]).append(encodedKey.length).append(strings[106]).toString(),
							strings[120], keyLengthKey);
					return false;
				}
					
				// Accepted aliases are appended to the shared static vectorOfAliases; loadAllKeys
				// derives the key count from its size.
				EKMKeyStoreInfoProvider.vectorOfAliases.addElement(alias);
				return true;
			}
		}		
		return false;
	}

	/**
	 * @brief Loads the configured set of symmetric keys.
	 * 
	 * @return False if a key could not be loaded.
	 */
	public boolean loadAllKeys()
	{
		String keyLabel = null;
		String subKeyLabel = null;
		// The provider's default key set is used only when the config read throws. A config value
		// of null replaces the default and is treated as no setting.
		String symmetricKeySet = EKMKeyStoreInfoProvider.symmetricKeySet;
		try {
			symmetricKeySet = (String) config.get(strings[87]);
		} catch (KeyManagerException e) {
			e.printStackTrace();
		}

		// With no key set configured, the condition is audited but true is returned, so startup
		// continues with no symmetric keys.
		if (symmetricKeySet == null) {
			System.out.println(messages.getMessage(strings[98]));
			recordAudit(strings[84], strings[95],
    				keyMismatchKey);
			return true;
		}

		String [] keys  = symmetricKeySet.split("");
		//there are multiple keys: none of them may name a key group
		if (keys.length > 1) 
		{
			// With several entries, none of them may be a key group name. A failure to list the
			// groups also fails the load.
			Enumeration groups = null;
			try {
				groups = keyGroups.groups();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(strings[80]);
				return false;
			}
    		HashMap labels = new HashMap();
            
			if (groups != null) {
				while (groups.hasMoreElements()) {
					String label = 
					(String) groups.nextElement();
	            
					labels.put(label, label);
				}
			}
			for (int j = 0; j < keys.length; j++)
			{
				if (labels.containsKey(keys[j])) { 
    				System.out.println(strings[89]);
					recordAudit(strings[89], strings[95],
							keyMismatchKey);
					return false;
				}
			}
		}
		//check for key groups in single entry case
		else 
		{
			// With a single entry, errors listing the groups are ignored and treated as no groups.
			Enumeration groups = null;
			try {
				groups = keyGroups.groups();
			} catch (Exception e) {

			}
			
			HashMap labels = new HashMap();
            
			if (groups != null)
				while (groups.hasMoreElements()) {
					String label = 
					(String) groups.nextElement();
	            
					labels.put(label, label);
				}
	
    		// A single entry that names a group is loaded as one alias and returns immediately.
    		// Any other single entry falls through to the parsing loop.
    		if(labels.containsKey(keys[0]))
    		{
				if (!loadKeyAlias(keys[0])) {
					System.out
						.println(messages.getMessage(strings[100]));
					recordAudit(strings[85],
							strings[96],
							keyMismatchKey);
					return false;
				} else {
					// The alias count is refreshed while holding the vector's lock. A count of
					// zero is audited, but true is still returned.
					synchronized(EKMKeyStoreInfoProvider.vectorOfAliases) {
						EKMKeyStoreInfoProvider.NumberofDKIaliases 
							= EKMKeyStoreInfoProvider.vectorOfAliases
						.size();
					}
					if ( 
							EKMKeyStoreInfoProvider.NumberofDKIaliases == 0 ) {
						System.out.println(messages.getMessage(strings[98]));
						recordAudit(
							strings[82], strings[92],
							keyMismatchKey);	   
						return true;
					}
					return true;
				}
    		}
		}
	
	//parse through the keys for ranges and single labels
	for (int i = 0; i < keys.length; i++) 
	{
		// Each entry is trimmed, and the length of its first split part decides how it is handled.
		String normalKeysParams = keys[i];
		normalKeysParams = normalKeysParams .trim();				
		String split [] = normalKeysParams.split("");
		int length = split[0].length();
	
		// Lengths up to 12 and exactly 21 are accepted; any other length above 12 fails with two
		// audit records.
		if(length > 12 && length != 21)
		{
			System.out.println(messages.getMessage(strings[91]));
			System.out.println(messages.getMessage(strings[100]));
			recordAudit(
					strings[102],
					strings[101],
					keyMismatchKey);
			recordAudit(
					strings[88],
					strings[99],
					keyMismatchKey);
			return false;
		}
		try {
			// The first three characters form the prefix, and the remainder is the suffix. A
			// 21-character entry gives a 3-character prefix and an 18-character suffix. At length
			// 4 the suffix is empty, and at length 3 or less the whole entry is the prefix.
			if (length <= 3) {
				keyLabel = normalKeysParams.substring(0,length);
				subKeyLabel = "";
			} else {
				keyLabel = normalKeysParams.substring(0,3);

				if (length <= 4) {
					subKeyLabel = "";
				} else {
					subKeyLabel = normalKeysParams.substring(3,
							normalKeysParams.length());
				}
			}
		} catch (Exception e) {
			System.out.println(messages.getMessage(strings[93]));
    		recordAudit(strings[90],
    				strings[101],
    				keyMismatchKey);
		}
			// A suffix that matches the range pattern strings[86] is split into two bounds, each
			// parsed as a hexadecimal number.
			Pattern rangePattern = Pattern.compile(strings[86]);
			if(rangePattern.matcher(subKeyLabel).matches() ) {
				byte[] encodedIndex = null;
				String [] indexSet = subKeyLabel.split("");
				BigInteger lastIndex = new BigInteger(indexSet[1],16);
				BigInteger firstIndex = new BigInteger(indexSet[0],16);
				String currentKey = null;
				// The upper bound must be strictly greater than the lower one; equal or reversed
				// bounds fail the load.
				if (lastIndex.longValue() <= firstIndex.longValue())
				{	
					System.out.println(messages.getMessage(strings[97]));
					System.out.println(messages.getMessage(strings[100]));
					recordAudit(strings[83],strings[94],keyMismatchKey);
					return false;
				}
				else 
				{
					currentKey = new StringBuffer().append(keyLabel).append(indexSet[0]).toString();
					// The loop is inclusive at both ends. Bounds 0x10 and 0x12 give the three
					// indexes 0x10, 0x11 and 0x12. Each index is encoded into 9 bytes with
					// Logic.LongToByteArray, rendered as hex and appended to the prefix to form
					// the alias.
					for (long index = firstIndex.longValue(); index <= lastIndex.longValue() ; index++) 
					{
						try 
						{
							encodedIndex = Logic.LongToByteArray(index, 9);
						} catch (Exception e) {
						}
						
						currentKey = new StringBuffer().append(keyLabel).append(Logic.byteArrayToHexString(encodedIndex)).
								toString();
						boolean load = true;
						// For an 18-character suffix, aliases are loaded only when suffix
						// characters 3 and 4 equal strings[81]; otherwise the range is skipped
						// without failing.
						if (subKeyLabel.length() == 18 ) 
						{
							if (!subKeyLabel.substring(3,5).equals(strings[81])) {
								load = false;
							}
						}
					
						if (load){
							// The first alias that fails to load stops the whole load and audits
							// the mismatch.
							if (!loadKeyAlias(currentKey)) //try to load specific alias returns true if successful
							{
								System.out
								.println(messages.getMessage(strings[100]));
								recordAudit(
										strings[85],
										strings[96],
										keyMismatchKey);
								return false;
							}		
						}
					}

					
				}
				
				
			}
			else 
			{
				// A non-range entry is loaded as a single alias using the whole trimmed text.
				if (!loadKeyAlias(normalKeysParams)) //try to load specific alias returns true if successful
				{
					System.out
					.println(messages.getMessage(strings[100]));
					recordAudit(
							strings[85],
							strings[96],
							keyMismatchKey);
					return false;
				}
			}
		}
		// After all entries load, the count is refreshed under the vector lock. Zero aliases are
		// audited but still return true.
		synchronized(EKMKeyStoreInfoProvider.vectorOfAliases) {
			EKMKeyStoreInfoProvider.NumberofDKIaliases 
				= EKMKeyStoreInfoProvider.vectorOfAliases.size();
		}
		if ( 
				EKMKeyStoreInfoProvider.NumberofDKIaliases == 0 ) {
			System.out.println(messages.getMessage(strings[98]));
			recordAudit(
					strings[82], strings[92],
					keyMismatchKey);	   
			return true;
		}
		else {
			return true;
		}
	}

	/**
	 * @brief Records a failure audit event with the given message parts.
	 */
	public void recordAudit(String prefix, String key, String code) {
		try {
			// Builds a failed audit event whose message is the prefix, then strings[38], then the
			// code. Any exception is printed, never thrown.
			if (audit.isOn(strings[6], strings[25])) {
				AuditEvent auditEvent = new AuditEvent(this,
						strings[39],
						key,
						false);
				auditEvent.setMessage(new StringBuffer().append(prefix).append(strings[38]).append(code).toString());

				audit.record(auditEvent);
		  	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }	
	
	/**
	 * @brief Sends a message to the client.
	 * 
	 * @param text Message text to send to client.
	 */
	public void sendMessage(String text) {
    	byte lenbuf[] = new byte [4];
    	// The text is encoded with the platform default charset, so the length counts bytes, not
    	// characters.
    	byte msgbuf[] = text.getBytes();
  		int length = msgbuf.length;
      
    	for (int i = 0; i < 4; i++) {
    		// The length prefix is written as 4 big-endian bytes: 300 (0x12C) becomes 00 00 01 2C.
    		lenbuf[i] = (byte) ( (length >>> ((3-i)*8)) & 0xff);
    	}
    	
    	// Every message uses the same fixed header values 1, 17 and 1.
    	MessageHeader header = new MessageHeader((byte) 1,
    			(short) 17, (short) 1);

    	TransportMessage result = new TransportMessage(header, lenbuf, msgbuf);
    	
    	try {
    		// The transport is used when present; otherwise the raw message bytes go straight to
    		// rawOutput and are flushed. An IOException is printed, not rethrown.
    		if (transport != null) {
    			transport.send(result);
    		} else {
    			rawOutput.write(result.getMessage());
    			rawOutput.flush();
    		}
    	} catch (IOException ioe) {
    		ioe.printStackTrace();
    	}
	}

	/**
	 * @brief Halts the server.
	 */
	public static void halt() {
		try {
			synchronized(stateLock) {
				// Only a running state of 1 becomes 2; any other state is left as it is.
				if (state == 1) { 
					state = 2;
				}
				
				// notify is called even when state did not change, and it wakes at most one thread
				// waiting in run.
				stateLock.notify();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * @return the AdminHolder service.
	 */
	public AdminHolder getAdminService() {
		return admin;
	}
	
	/**
	 * @return EKMServer state.
	 */
	public int getState() {
		// The static state is read without synchronization.
		return state;
	}
	
	/**
	 * @brief Program entry point for the EKM server.
	 * 
	 * @param args Command-line arguments.
	 */
	public static void main(String[] args) throws Exception {
		// At least one argument, the config path, is required; with none, only the usage line is
		// printed.
		if (args.length > 0) {
			try {
				EKMServer server = getOrCreate(args);
				// run executes on the calling thread, not on a new thread.
				server.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.out.println(strings[155]);
		}
	}

	// Package-local accessors used by helper classes

	static int getStaticState() {
		// Package-level accessors give helper classes access to private server fields. Each setter
		// returns the value it stored.
		return state;
	}

	static KeyManagerState setKeyStoreSession(EKMServer server, KeyManagerState session) {
		// Writes the volatile session field that run polls while waiting for startup.
		server.keyStoreSession = session;
		return session;
	}

	static KMSDebug setDebug(EKMServer server, KMSDebug debug) {
		server.debug = debug;
		return debug;
	}

	static KeyManagerState getKeyStoreSession(EKMServer server) {
		return server.keyStoreSession;
	}

	static Config setConfig(EKMServer server, Config config) {
		server.config = config;
		return config;
	}

	static Audit setAudit(EKMServer server, Audit audit) {
		server.audit = audit;
		return audit;
	}

	static DriveTable setDriveTable(EKMServer server, DriveTable driveTable) {
		server.driveTable = driveTable;
		return driveTable;
	}

	static KeyGroupManager getKeyGroups(EKMServer server) {
		return server.keyGroups;
	}

	static AdminHolder setAdminService(EKMServer server, AdminHolder admin) {
		server.admin = admin;
		return admin;
	}

	static Config getConfig(EKMServer server) {
		return server.config;
	}

	static KMSDebug getDebug(EKMServer server) {
		return server.debug;
	}

	static Audit getAudit(EKMServer server) {
		return server.audit;
	}

	static DriveTable getDriveTable(EKMServer server) {
		return server.driveTable;
	}

	static int setState(int newState) {
		// Unlike halt, this writes state without taking stateLock and without notifying, so a
		// thread waiting in run does not wake up because of it.
		state = newState;
		return newState;
	}
	
	static ErrorMessages getMessages(EKMServer server) {
		return server.messages;
	}

	static KeyStoreLoader getKeyStoreLoader(EKMServer server) {
		return server.keyStoreLoader;
	}

	static KeyStoreLoader setKeyStoreLoader(EKMServer server, KeyStoreLoader keyStoreLoader) {
		server.keyStoreLoader = keyStoreLoader;
		return keyStoreLoader;
	}

	/**
	 * Loads a class by name, turning a missing class into an error.
	 * 
	 * @param	s String containing name of the class to be loaded
	 * @return  The Class object.
	 * @throws  NoClassDefFoundError If the class cannot be found.
	 */
	static Class loadClass(String s) {
		try {
			// Turns the checked ClassNotFoundException into a NoClassDefFoundError that carries
			// the same message.
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}    
	
	
	
	/**
	 * @brief First decoding step for an obfuscated string literal.
	 * 
	 * @param string String to transform.
	 * 
	 * @return Characters of the string, the first one adjusted for single-character strings.
	 */
	private static char[] toDecodedChars(final String string) {
		// Strings of two or more characters are returned unchanged, and an empty string gives an
		// empty array.
		final char[] chars = string.toCharArray();

		if (chars.length < 2) {
			if (chars.length == 0) {
				return chars;
			}
			// A one-character string has its character XORed with 87 before the general transform
			// runs.
			chars[0] ^= (87);
		}
		return chars;
	}

	
	/**
	 * @brief Converts an xor-scrambled string into normal human readable ASCII or Unicode text.
	 * 
	 * @param chars   An array of characters corresponding to the bytes to transform.
	 * 
	 * @return   The decoded ASCII or Unicode string.
	 */
	private static String xorToString(final char[] chars) {
		final char[] result = chars;
		// Works in place on the array it receives. Each character is XORed with one of five values
		// chosen by i % 5, so the key repeats every five positions. Applying the same pass twice
		// restores the input.
		for (int i = 0; i < result.length; i++) {
			result[i] ^= ((i % 5) == 0 ? '+' : (i % 5) == 1 ? 'T' : (i % 5) == 2 ? 'w' : (i % 5) == 3 ? 18 : 'W');
		}

		// The result is interned, so equal results from different calls are the same String
		// object.
		return new String(result).intern();
	}
}
