/*
 * Checks configured key aliases against the key group manager and collects the accepted ones in a
 * static vector shared with AdminHolder.DEFAULT. PrimeAndValidateDKIaliases makes sure a keystore
 * is ready through prime_ks, reads and splits the configured alias list, and rejects lists that
 * clash with key group names. It then expands each entry into one alias or a hex range of aliases
 * and tests each one with testAndAddVectorAlias. That method appends the alias on acceptance and
 * otherwise returns a message. Failures print a message, record an audit event through
 * QuickAndDirtyAudit, and return the message, so an empty return means success. The key group
 * manager lives in KeyManagerState.groupManager, is created on demand when null, and is shared
 * across calls.
 */
package com.ibm.keymanager.datacollection;

import com.ibm.crypto.pkcs11impl.provider.PKCS11Key;
import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.KeyManagerState;
import com.ibm.keymanager.admin.AdminHolder;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.audit.AuditEvent;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.i18n.ErrorMessages;
import com.ibm.keymanager.keygroups.KeyGroupEntry;
import com.ibm.keymanager.keygroups.KeyGroupManager;
import com.ibm.keymanager.keystore.KeyStoreLoader;
import com.ibm.keymanager.logic.Logic;
import com.ibm.keymanager.util.SecureAndSmudgePWs.PasswordMask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

/*
 Validates the configured DKI key aliases and collects the usable ones.
*/
public class EKMSymmetricKeyManager {

    /**
     * Keystore used for validation; prime_ks sets it from the keyStore field, or loads one through
     * KeyStoreLoader when that field is null.
     */
    public KeyStore ks;
    // aliases that passed validation
    public static Vector refreshedvectorOfAliases;

    /**
     * Lazily created shared instance returned by getInstance; once set, later config and debug
     * arguments are ignored.
     */
    private static EKMSymmetricKeyManager instance = null;
    /**
     * Copied into ks by prime_ks; when null, prime_ks loads a keystore instead of reusing one.
     */
    private KeyStore keyStore = null;

    /**
     * Keystore password read from configuration on first need and cached, so later calls in
     * prime_ks and testAndAddVectorAlias skip the config lookup.
     */
    private String config_keystore_password = null;

    /**
     * Set by the private constructor; the public no-argument constructor leaves both this and
     * config null, and the methods that read config assume it is set.
     */
    private KMSDebug dbg = null;
    private Config config = null;

    /**
     * Shared audit sink, used by QuickAndDirtyAudit and handed to KeyGroupManager.init when a
     * group manager has to be created here.
     */
    private Audit audit = Audit.getInstance();
    /**
     * Localized message lookup, assigned in the static initializer and used for every printed or
     * returned error text.
     */
    private static ErrorMessages messages;
    /**
     * Audit error codes passed as the errorString argument of QuickAndDirtyAudit; assigned in the
     * static initializer.
     */
    static final String DKI_NOT_FOUND;
    static final String INV_DK;
    static final String INV_ENC_ALG;

    /**
     * Separator read from a system property in the static initializer; it joins two messages when
     * an alias test fails inside PrimeAndValidateDKIaliases.
     */
    private static String LINE_SEP;


    /**
     * Leaves config and dbg null, unlike the private constructor that getInstance uses.
     */
    public EKMSymmetricKeyManager() {
        super();
    }

    /**
     * Used only by getInstance, which guarantees both arguments are non-null.
     */
    private EKMSymmetricKeyManager(Config config, KMSDebug debug) {
        super();
        this.config = config;
        this.dbg = debug;
    }

    /**
     * Both arguments are checked before the cached instance is consulted, so a null config or
     * debug throws even after the instance exists. Creation is not synchronized in this method.
     */
    public static EKMSymmetricKeyManager getInstance(Config config, KMSDebug debug) throws KeyManagerException {
        if (config == null)
        {
            throw new KeyManagerException(strings[72]);
        }

        if (debug == null)
        {
            throw new KeyManagerException(strings[73]);
        }

        if (instance != null) {

            return instance;
        }

        instance = new EKMSymmetricKeyManager(config, debug);

        return instance;
    }

    /**
     * Loader obtained in prime_ks; used there to load the keystore when none is present.
     */
    private KeyStoreLoader ksLoad;

    /**
     * Returns true once ks refers to a keystore, either the existing keyStore field or a freshly
     * loaded one. Returns false if the loader cannot be obtained, if no password is configured and
     * a load is needed, or if loading throws KeyManagerException. When keyStore is already set,
     * the method returns true even if no password is configured.
     */
    private boolean prime_ks()
    {

        try
        {
            // A failure here returns false before ks is touched, so ks keeps its previous value.
            ksLoad = KeyStoreLoader.getInstance(config, dbg);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }

        // Starts from the keyStore field; a load happens only when that is null.
        ks = keyStore;

        try
        {
            if (config_keystore_password == null) {

                config_keystore_password = (String) config.get(strings[0]);
            }

            if (ks == null)
            {

                // Without a password no load is attempted, and the caller gets false.
                if (config_keystore_password == null) {
                    return false;
                }

                ks = ksLoad.loadKeyStore(strings[71], config_keystore_password.toCharArray(), false);

            }

            return true;

        }
        catch(KeyManagerException e){
            // A KeyManagerException from the config lookup or the load is reported on the console
            // and turns into a false return.
            System.out.println(messages.getMessage(strings[70]));
            System.out.println(e.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Tests one alias and returns an empty string when it was appended to
     * refreshedvectorOfAliases. It returns strings[25] when the alias was appended but the key has
     * no encoded form and is not a PKCS11Key. Any other non-empty string is an error message
     * naming the alias. The wrong-length branch for an encoded key audits and returns an empty
     * string without appending, so callers cannot tell it apart from acceptance by the return
     * value.
     */
    private String testAndAddVectorAlias(String DKIalias_Original) {

        Key key = null;
        String keyAlgo = null;
        SecretKey skey = null;
        String alias = null;
        String ks_or_token = null;
        KeyGroupManager groupManager = null;
        String msg = "";

        // Reuses the shared group manager. Otherwise it creates and initializes one, and publishes
        // it to KeyManagerState only if init succeeds. If init throws, the unpublished local
        // manager is still used for getKey below.
        if (KeyManagerState.groupManager != null)
        {

            groupManager = KeyManagerState.groupManager;
        }
        else
        {

            groupManager = new KeyGroupManager();

            try
            {
                groupManager.init(config, audit);
                KeyManagerState.groupManager = groupManager;
            }
            catch(Exception e ){

            }
        }


        alias = DKIalias_Original;

        KeyGroupEntry keyGroupEntry = null;

        // If the password still cannot be read, the failure is only printed, and getKey is called
        // with a null password.
        if (config_keystore_password == null) {
            try {
                config_keystore_password = (String) config.get(strings[0]);
            }
            catch (KeyManagerException ex) {
                System.out.println(messages.getMessage(strings[26]) + ex.toString());
            }
        }

        try {

            if (config_keystore_password != null) {
                keyGroupEntry = groupManager.getKey(alias, config_keystore_password.toCharArray());
            }
            else
            {
                // KS password not available
                keyGroupEntry = groupManager.getKey(alias, null);
            }

            // A missing entry has two outcomes: every key for the alias is inactive, or the alias
            // is not found. Both print, audit with DKI_NOT_FOUND, and return the message with the
            // alias appended after a space.
            if (keyGroupEntry == null)
            {
                if (groupManager.isAllInactive(alias))
                {
                    System.out.println(messages.getMessage(strings[6]) + alias);

                    // we will put a audit event at this point
                    QuickAndDirtyAudit(strings[21] + alias + strings[2], strings[17],
                            DKI_NOT_FOUND);

                    msg = messages.getMessage(strings[6]) + " " + alias;
                }
                else
                {
                    System.out.println(messages.getMessage(strings[29]) + alias);

                    // we will put a audit event at this point
                    QuickAndDirtyAudit(strings[10] + alias + strings[8] , strings[23],
                            DKI_NOT_FOUND);

                    msg = messages.getMessage(strings[29]) + " " + alias;
                }
                return msg;
            }
        }
        catch (Exception ex) {

            if (ex.getLocalizedMessage() != null)
            {
                System.out.println(messages.getMessage(strings[3]) + " " + ex.getLocalizedMessage());
            }
            else
            {
                System.out.println(messages.getMessage(strings[3]));
            }

            System.out.println(messages.getMessage(strings[29]) + alias);

            msg = messages.getMessage(strings[29]) + " " + alias;

            ex.printStackTrace();

            return msg;
        }

        try
        {

            // An entry that exists but is inactive is rejected with an audit event, before its key
            // is fetched.
            if (!keyGroupEntry.isActive())
            {
                System.out.println(messages.getMessage(strings[29]) + alias);

                // we will put a audit event at this point
                QuickAndDirtyAudit(alias + strings[18], strings[33],
                        DKI_NOT_FOUND);

                return messages.getMessage(strings[29]) + " " + alias;
            }

        }
        catch (Exception ex) {

            if (ex.getLocalizedMessage() != null)
            {
                System.out.println(messages.getMessage(strings[3]) + " " + ex.getLocalizedMessage());
            }
            else
            {
                System.out.println(messages.getMessage(strings[3]));
            }

            System.out.println(messages.getMessage(strings[29]) + alias);

            msg = messages.getMessage(strings[29]) + " " + alias;

            return msg;
        }

        try
        {
            // A failure to fetch the key returns the not-found message without auditing.
            key = keyGroupEntry.getKey();

        }
        catch (Exception ex) {

            if (ex.getLocalizedMessage() != null)
            {
                System.out.println(messages.getMessage(strings[3]) + " " + ex.getLocalizedMessage());
            }
            else
            {
                System.out.println(messages.getMessage(strings[3]));
            }

            System.out.println(messages.getMessage(strings[29]) + alias);

            msg = messages.getMessage(strings[29]) + " " + alias;

            return msg;
        }

        // Only SecretKey instances go on to the algorithm checks; any other key type is rejected
        // in the final else with a DKI_NOT_FOUND audit.
        if (key instanceof SecretKey) {

            skey = (SecretKey) key;

            try
            {
                keyAlgo = key.getAlgorithm();
            }
            catch (Exception ex)
            {
                if (ex.getLocalizedMessage() != null)
                {
                    System.out.println(messages.getMessage(strings[3]) + " " + ex.getLocalizedMessage());
                }
                else
                {
                    System.out.println(messages.getMessage(strings[3]));
                }

                msg = messages.getMessage(strings[29]) + " " + alias;

                return msg;
            }

            try {
                // A lookup failure only prints a trace; a null setting falls back to strings[13]
                // before the case-insensitive comparison below.
                ks_or_token = (String) config.get(strings[32]);
            }
            catch (KeyManagerException ex) {
                ex.printStackTrace();
            }

            if (ks_or_token == null) {
                ks_or_token = strings[13];
            }

            // In this mode only algorithm strings[9] is accepted, and its encoded length is not
            // checked. Any other algorithm gets two audit events and the message is returned at
            // the end of the method.
            if (ks_or_token.equalsIgnoreCase(strings[28])) {

                if (keyAlgo.equals(strings[9]))
                {
                    refreshedvectorOfAliases.addElement(alias);

                    return "";
                }
                else
                {
                    System.out.println(messages.getMessage(strings[12]));
                    msg = messages.getMessage(strings[12]);
                    QuickAndDirtyAudit(strings[27], keyAlgo,
                            strings[7]);

                    QuickAndDirtyAudit(strings[10], alias,
                            strings[22]);

                }
            }
            else if (keyAlgo.equals(strings[24]))
            {
                // Outside that mode only algorithm strings[24] is accepted, and its encoded form
                // decides the outcome.
                byte encoded[] = null;

                try
                {
                    encoded = skey.getEncoded();
                }
                catch (Exception ex) {

                    if (ex.getLocalizedMessage() != null)
                    {
                        System.out.println(messages.getMessage(strings[3])+ " " + ex.getLocalizedMessage());
                    }
                    else
                    {
                        System.out.println(messages.getMessage(strings[3]));
                    }

                    // A getEncoded failure returns a message built from strings[4] plus the
                    // exception text, which may be the word null.
                    msg = messages.getMessage(strings[4]) + " " + ex.getLocalizedMessage();
                    ex.printStackTrace();
                    return msg;
                }

                // By the java.security.Key contract, a null encoding means the key offers no
                // encoded form. A PKCS11Key is then accepted with an audit event and an empty
                // return. Any other key is still appended but returns strings[25].
                if(encoded == null){

                    if (skey instanceof PKCS11Key)
                    {
                        refreshedvectorOfAliases.addElement(alias);

                        QuickAndDirtyAudit(strings[19], strings[34],
                                strings[15]);

                        return "";
                    }
                    else
                    {

                        refreshedvectorOfAliases.addElement(alias);

                        QuickAndDirtyAudit(strings[31], strings[34],
                                strings[11]);

                        return strings[25];
                    }
                }
                else if (encoded.length != 32) {

                    System.out.println(messages.getMessage(strings[5]));

                    // we will put a audit event at this point
                    QuickAndDirtyAudit(strings[20] + encoded.length + strings[1], strings[16],
                            INV_ENC_ALG);

                    msg = "";
                }
                else
                {
                    refreshedvectorOfAliases.addElement(alias);

                    return "";
                }
            } else
            {
                // Algorithm mismatch outside that mode: it prints, writes two audit events, and
                // returns the message below.
                System.out.println(messages.getMessage(strings[12]));
                msg = messages.getMessage(strings[12]);

                QuickAndDirtyAudit(strings[27], keyAlgo,
                        strings[7]);

                QuickAndDirtyAudit(strings[10], alias,
                        strings[22]);
            }
        }
        else {

            System.out.println(messages.getMessage(strings[29]) + alias);
            msg = messages.getMessage(strings[29]) + " " + alias;

            // we will put a audit event at this point
            QuickAndDirtyAudit(alias + strings[14], strings[30],
                    DKI_NOT_FOUND);

            return msg;
        }

        // Reached only from the two algorithm-mismatch branches, which hold a message, or from the
        // wrong-length branch, which holds an empty string.
        return msg;
    }

    /**
     * Throws RuntimeException if prime_ks fails. Otherwise it returns an empty string when
     * validation succeeds and the first error message when it does not. Accepted aliases
     * accumulate in the shared refreshedvectorOfAliases, which this method does not clear. Aliases
     * accepted before a failure stay in the vector after the error is returned.
     */
    public String PrimeAndValidateDKIaliases() {

        int keysValidated = 1;

        Object[] IDkey = null;

        Enumeration groupsEnumeration = null;
        String DKI_List = null;
        String valueStringPre = null;
        String DKI_Alias_Reference = null;
        String msg = "";

        byte[] resultKey = null;

        // Without a usable keystore nothing can be validated, so this case throws instead of
        // returning a message.
        if (prime_ks() == false) {

            System.out.println(messages.getMessage(strings[41]));
            messages.getMessage(strings[41]);

            throw new RuntimeException(strings[56]);
        }

        try {
            // A lookup failure only prints a trace and leaves the list null, which the next check
            // turns into an error return.
            DKI_List = (String) config.get(strings[67]);
        }
        catch (KeyManagerException ex){
            ex.printStackTrace();
        }

        if (DKI_List == null) {

            System.out.println(messages.getMessage(strings[51]));
            msg = messages.getMessage(strings[51]);

            // we will put a audit event at this point
            QuickAndDirtyAudit(strings[62], strings[46], INV_DK);

            return msg;
        }

        String[] DKIAliases = null;

        DKIAliases = DKI_List.split("");

        // With several entries the shared group manager is used as is; if it is null, the
        // resulting NullPointerException is caught by the handler below and reported as an error.
        if (DKIAliases.length > 1)
        {
            // DKI_List had more than one element in it
            // none of them may be the name of a key group.
            KeyGroupManager groupManager = KeyManagerState.groupManager;

            try
            {
                groupsEnumeration = groupManager.groups();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                System.out.println(messages.getMessage(strings[45]));
                msg = messages.getMessage(strings[45]);

                // we will put a audit event at this point
                QuickAndDirtyAudit(strings[55], strings[66], INV_DK);

                return msg;
            }

            // Group names are stored as both key and value, so membership can be tested with
            // containsKey.
            HashMap groupNames = new HashMap();

            if (groupsEnumeration != null) {

                while (groupsEnumeration.hasMoreElements()) {

                    String name = (String)groupsEnumeration.nextElement();
                    groupNames.put(name, name);
                }
            }

            // If any entry equals a key group name, the whole list is rejected; groups may only be
            // named on their own.
            for (int i = 0; i < DKIAliases.length; i++) {

                if (groupNames.containsKey(DKIAliases[i])) {

                    System.out.println(strings[50]);
                    msg = messages.getMessage(strings[45]);

                    // we will put a audit event at this point
                    QuickAndDirtyAudit(strings[50], strings[46],
                            INV_DK);

                    return msg;
                }
            }
        }
        else {

            // Single entry: group names are gathered, creating and publishing a group manager if
            // needed. Any failure is ignored and leaves the map empty, so the entry is then
            // treated as an ordinary alias.
            Enumeration groupAliases = null;

            if (KeyManagerState.groupManager != null)
            {
                KeyGroupManager groupManager = KeyManagerState.groupManager;

                try
                {
                    groupAliases = groupManager.groups();
                }
                catch(Exception Ex)
                {

                }
            }
            else
            {
                KeyGroupManager groupManager = new KeyGroupManager();

                try
                {
                    groupManager.init(config, audit);

                    groupAliases = groupManager.groups();
                    KeyManagerState.groupManager = groupManager;
                }
                catch(Exception Ex)
                {

                }
            }

            HashMap groupNames = new HashMap();

            if (groupAliases != null) {

                while (groupAliases.hasMoreElements()) {

                    String name = (String)groupAliases.nextElement();
                    groupNames.put(name, name);
                }
            }

            // A single entry that names a key group is tested directly and returns here, skipping
            // the range and length parsing below.
            boolean namesKeyGroup = groupNames.containsKey(DKIAliases[0]);

            if (namesKeyGroup)
            {
                // the single alias names a key group
                msg = testAndAddVectorAlias(DKIAliases[0]);

                // Any non-empty result, including strings[25], rejects the group with a generic
                // message instead of the text from testAndAddVectorAlias.
                if (msg.equals("") == false) {

                    System.out.println(messages.getMessage(strings[61]));
                    msg = messages.getMessage(strings[45]);

                    // we will put a audit event at this point
                    QuickAndDirtyAudit(strings[65], strings[49],
                            INV_DK);

                    return msg;
                }
                else
                {
                    // The size is read while holding the shared vector's lock and published to
                    // EKMKeyStoreInfoProvider.NumberofDKIaliases.
                    synchronized(refreshedvectorOfAliases){

                        EKMKeyStoreInfoProvider.NumberofDKIaliases = refreshedvectorOfAliases.size();
                    }

                    // A successful test that still leaves the vector empty is reported as an
                    // error.
                    if(EKMKeyStoreInfoProvider.NumberofDKIaliases == 0){

                        System.out.println(messages.getMessage(strings[51]));

                        msg = messages.getMessage(strings[45]);

                        QuickAndDirtyAudit(strings[60], strings[44], INV_DK);

                        return msg;
                    }
                    else
                    {
                        return msg;
                    }
                }
            }
        }

        String tempAlias = null;

        // Each entry is trimmed, length-checked, and split into a prefix and a reference. It is
        // then tested either as a range of generated aliases or as a single alias.
        for (int i = 0; i < DKIAliases.length; i++) {

            // is it a range of DKI aliases, or is it more than that?
            DKIAliases[i] = DKIAliases[i].trim();

            String[] Aliases = null;

            Aliases = DKIAliases[i].split("");

            // error. It's too long.
            if (Aliases[0].length() > 12)
            {
                if (Aliases[0].length() != 21)
                {
                    System.out.println(messages.getMessage(strings[59]));

                    System.out.println(messages.getMessage(strings[52]));

                    msg = messages.getMessage(strings[59]) + " " + messages.getMessage(strings[52]);

                    // we will put a audit event at this point
                    QuickAndDirtyAudit(strings[42], strings[57], INV_DK);

                    // we will put a audit event at this point
                    QuickAndDirtyAudit(strings[39], strings[53], INV_DK);

                    return msg;
                }
            }

            try {

                // The prefix is the first piece when that piece has at most three characters, and
                // otherwise the first three characters of the entry. The reference is the rest of
                // the entry after index 3, and only when the first piece is longer than 4. For
                // example, the entry ABCDEFG as its own first piece gives prefix ABC and reference
                // DEFG, while a four-character piece gives an empty reference.
                if (Aliases[0].length() <= 3) {

                    valueStringPre = DKIAliases[i].substring(0, Aliases[0].length());

                    DKI_Alias_Reference = "";
                } else {

                    valueStringPre = DKIAliases[i].substring(0, 3);

                    if (Aliases[0].length() > 4) {
                        DKI_Alias_Reference = DKIAliases[i].substring(3, DKIAliases[i].length());
                    } else {
                        DKI_Alias_Reference = "";
                    }
                }
            } catch (Exception ex) {
                System.out.println(messages.getMessage(strings[29]) + " " + strings[43]);
                msg = messages.getMessage(strings[29]) + " " + strings[43];

                // we will put a audit event at this point
                QuickAndDirtyAudit(strings[58], strings[40], INV_DK);

                ex.printStackTrace();
            }

            // The whole reference must match the pattern for the entry to be treated as a range; a
            // partial match does not count.
            Pattern rangePattern = Pattern.compile(strings[54]);
            boolean isRange = rangePattern.matcher(DKI_Alias_Reference).matches();

            if(isRange){

                // we have a range

                String[] rangeEnds = DKI_Alias_Reference.split("");

                // Both range ends are parsed as base-16 values; for example 0A and 0F give bounds
                // 10 and 15.
                BigInteger[] rangeBounds = new BigInteger[2];

                rangeBounds[1] = new BigInteger(rangeEnds[1], 16);
                rangeBounds[0] = new BigInteger(rangeEnds[0], 16);

                // The end must be strictly greater than the start. For example, bounds 10 and 10,
                // or 15 and 10, are rejected with an error return.
                if (rangeBounds[1].longValue() > rangeBounds[0].longValue()) {
                    // proceed
                }
                else {

                    System.out.println(messages.getMessage(strings[45]));

                    msg = messages.getMessage(strings[45]);

                    // we will put a audit event at this point
                    QuickAndDirtyAudit(strings[55], strings[66], INV_DK);

                    return msg;
                }

                String prefixBegAlias = null;

                prefixBegAlias = valueStringPre + rangeEnds[0];

                long keyValue;
                String keyValueHex = null;

                // The loop is inclusive at both ends, so bounds 10 and 15 test six aliases. Each
                // alias is the prefix followed by the hex text that Logic produces from the 9-byte
                // form of the value.
                for (keyValue = rangeBounds[0].longValue(); keyValue <= rangeBounds[1].longValue(); keyValue++)
                {
                    try {

                        // If the conversion throws, resultKey keeps its earlier value, or null on
                        // the first pass, and that value is what gets converted to hex.
                        resultKey = Logic.LongToByteArray(keyValue, 9);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    keyValueHex = Logic.byteArrayToHexString(resultKey);

                    int keepValue = 1;

                    // Only an 18-character reference is filtered. Its characters at positions 3
                    // and 4 must equal strings[68]. The test does not depend on keyValue, so it
                    // keeps or skips every value in the range alike.
                    if (DKI_Alias_Reference.length() == 18) {

                        String discardThis = DKI_Alias_Reference.substring(3, 5);

                        if (discardThis.equals(strings[68])) {
                            keepValue = 1;
                        }
                        else {
                            keepValue = 0;// skip this value
                        }
                    }

                    if (keepValue == 1) {

                        tempAlias = valueStringPre + keyValueHex;

                        msg = testAndAddVectorAlias(tempAlias);
                        // In the range path, strings[25] from testAndAddVectorAlias counts as
                        // success; the single-alias branch below does not do this mapping, so
                        // there it counts as an error.
                        if (msg.equals(strings[25])) {
                            msg = "";
                        }

                        // The first generated alias that fails stops the whole validation; its
                        // message gains a second line joined with LINE_SEP.
                        if (msg.equals("") == false) {

                            System.out.println(messages.getMessage(strings[52]));

                            msg = msg + LINE_SEP + messages.getMessage(strings[52]);

                            // we will put a audit event at this point
                            QuickAndDirtyAudit(strings[63], strings[49],
                                    INV_DK);

                            return msg;
                        }
                    }
                }
            }
            else
            {
                // it's not a range
                // single DKI Key
                msg = testAndAddVectorAlias(DKIAliases[i]);

                if (msg.equals("") == false) {
                    System.out.println(messages.getMessage(strings[52]));

                    msg = msg + LINE_SEP + messages.getMessage(strings[52]);

                    // we will put a audit event at this point
                    QuickAndDirtyAudit(strings[47], strings[49],
                            INV_DK);

                    return msg;
                }
            }
        }

        // Every entry can pass and still leave nothing accepted, for example when every key had
        // the wrong length; that case is reported as an error. Otherwise msg holds the last value
        // set in the loop.
        if (refreshedvectorOfAliases.size() == 0) {

            System.out.println(messages.getMessage(strings[51]));
            msg = messages.getMessage(strings[51]);

            // we will put a audit event at this point
            QuickAndDirtyAudit(strings[64], strings[48], INV_DK);

            return msg;
        }

        return msg;
    }

    /**
     * Shows a prompt while a PasswordMask thread masks the typed input, reads one line from
     * standard input, and stops the mask. Returns null on an IOException or when input has ended,
     * since BufferedReader.readLine returns null at end of stream.
     */
    private String prompt_for_ks_Password() {

        BufferedReader keyboard = null;

        PasswordMask mask = new PasswordMask(null);
        mask.start();
        mask.setMask(true);
        System.out.print(strings[69]);
        String password_st = null;

        if (keyboard == null) {

            keyboard = new BufferedReader(new InputStreamReader(System.in));
        }

        try {

            password_st = keyboard.readLine();

        } catch (IOException e) {
            e.printStackTrace();
        }

        mask.setMask(false);
        mask.setDone(true);

        // Returns only after the masking thread has terminated; the loop spins without sleeping.
        while (mask.isAlive()) {

        }

        return password_st;
    }

    /**
     * Writes an audit event only when auditing is on for the category checked in isOn. The data
     * argument becomes the event data, and the detail is the resource string plus a separator plus
     * the error code. Any exception is printed and swallowed, so a failing audit never interrupts
     * validation.
     */
    public void QuickAndDirtyAudit(String resource_String, String data, String errorString) {

        AuditEvent event = null;

        try {

            if (audit.isOn(strings[36], strings[35]))
            {
                event = new AuditEvent(this, strings[38], data, false);

                event.setDetail(resource_String + strings[37] + errorString);

                audit.record(event);

            }}
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Text table filled once by the static initializer; the code indexes it from 0 to 73.
     */
    private static String[] strings;
    // XOR-decodes a string constant with a five-character key
    private static String decodeString(char[] encryptedChars) {
        // Rewrites the passed array in place and builds the result from it. Interning makes equal
        // results share one String instance. An empty array yields an empty string.
        int i = 0;
        if (encryptedChars.length == 0) return "";
        do {
            char c = encryptedChars[i];
            int keyIndex = i % 5;
            int xorKey = keyIndex != 0 ? (keyIndex != 1 ? (keyIndex != 2 ? (keyIndex != 3 ? 17 : 17) : 63) : 47) : 5;
            encryptedChars[i] = (char)(c ^ xorKey);
            i++;
        } while (i < encryptedChars.length);
        return new String(encryptedChars).intern();
    }
    static {
        // The static initializer runs before any instance exists. It fills the string table before
        // getInstance or any other method can index it.
        DKI_NOT_FOUND = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        INV_DK = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        INV_ENC_ALG = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        String[] stringArray = new String[74];
        stringArray[0] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[1] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[2] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[3] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[4] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[5] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[6] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[7] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[8] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[9] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[10] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[11] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[12] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[13] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[14] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[15] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[16] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[17] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[18] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[19] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[20] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[21] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[22] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[23] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[24] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[25] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[26] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[27] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[28] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[29] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[30] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[31] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[32] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[33] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[34] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[35] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[36] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[37] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[38] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[39] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[40] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[41] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[42] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[43] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[44] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[45] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[46] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[47] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[48] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[49] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[50] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[51] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[52] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[53] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[54] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[55] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[56] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[57] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[58] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[59] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[60] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[61] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[62] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[63] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[64] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[65] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[66] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[67] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[68] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[69] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[70] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[71] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[72] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        stringArray[73] = EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars(""));
        strings = stringArray;
        // The accepted-alias vector is the one AdminHolder.DEFAULT hands out, so aliases added
        // here are visible through that holder.
        refreshedvectorOfAliases = AdminHolder.DEFAULT.getAliasVector();
        messages = ErrorMessages.getInstance(EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars("")));
        // The property lookup can yield null, in which case joined messages contain the word null.
        LINE_SEP = System.getProperties().getProperty(EKMSymmetricKeyManager.decodeString(EKMSymmetricKeyManager.obfuscateChars("")));
    }
    /**
     * Returns the string's characters unchanged, except that a one-character string has that
     * character XORed with a fixed value.
     */
    private static char[] obfuscateChars(String string) {
        char[] encryptedChars = string.toCharArray();
        if (encryptedChars.length == 1) {
            encryptedChars[0] = (char)(encryptedChars[0] ^ 0x11);
        }
        return encryptedChars;
    }
}
