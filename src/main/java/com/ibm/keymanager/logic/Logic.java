/*
 * Runs one client connection on its own thread and routes each incoming key request to a per-drive
 * ClientHandler. The first message is checked in turn for a working KeyWrapper, a valid data key
 * and a known or auto-created drive entry. Any failure sends an error status and closes the
 * transport. A passing message is queued to the handler keyed by world-wide name plus drive name,
 * and later messages go through the same checks inside a receive loop. The static helpers convert
 * between bytes, hex text and 12-byte DKI aliases, and use the strings table and HEX that the
 * static initializer builds.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.KeyManagerState;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.audit.AuditEvent;
import com.ibm.keymanager.drivetable.DriveTableEntry;
import com.ibm.keymanager.i18n.ErrorMessages;
import com.ibm.keymanager.transport.MessageHeader;
import com.ibm.keymanager.transport.Transport;
import com.ibm.keymanager.transport.TransportMessage;

import java.util.Enumeration;

/**
 *
 * This class is responsible for processing the incoming messages from the clients and then sending the appropriate handlers to handle the incoming request appropriately. 
 * @see		com.ibm.keymanager.logic.ClientHandler
 */
public class Logic extends Thread {
	/**
	 * Radix for every hex conversion here: digit lookup in byteArrayToHexString, Character.digit
	 * in the byte-array builders and the BigInteger parse in getDKIhighWaterMark.
	 */
	static final private int BASE = 16;

	/**
	 * Audit singleton set in the constructor; every record below is guarded by isOn with a
	 * category pair, so events are built only when that category is enabled.
	 */
	Audit audit = null;

	// transport for this logic to use for communication
	// with the client this Logic object is servicing

	Transport trans;
	KeyManagerState params;
	/**
	 * Maps WWName+DriveName text to its ClientHandler; each handler created here gets this
	 * object's transport, so one connection can feed several handler threads. dispose and the
	 * error paths enumerate it to shut every handler down.
	 */
	java.util.Hashtable table = new java.util.Hashtable(10);
	/**
	 * Volatile because dispose may clear it from another thread; the receive loop tests it only
	 * between messages, so a receive already waiting is not interrupted by it.
	 */
	volatile boolean run = true;
	/**
	 * Left null when KeyWrapper construction fails; processMessages then answers the first message
	 * with an error status and closes the connection.
	 */
	KeyWrapper crypto = null;
	private com.ibm.keymanager.KMSDebug debug = com.ibm.keymanager.KMSDebug.getInstance();

	private static String className;
	final static private String HEX;
	final static private int HIGHORDERMASK = 0x000000F0;
	final static private int LOWORDERMASK = 0x0000000F;

	/**
	 * Static, so it is shared by every Logic in the process: the mode audit block runs for the
	 * first looped message handled by any instance, not once per client.
	 */
	private static boolean do_oem_audit_msg_once = false;
	
	
	/**
	 * Stores the transport and shared state and builds the KeyWrapper; the transport address and
	 * port are traced, so trans must be non-null.
	 */
	public Logic(Transport trans, KeyManagerState params) {
		audit = Audit.getInstance();
		debug.entry(strings[4],className, strings[46]);
		this.trans = trans;
		this.params = params;

		debug.trace(strings[4],className, strings[45], strings[44] + this.trans.getInetAddress());
		debug.trace(strings[4],className, strings[45], strings[43] + this.trans.getPort());

		// A failed KeyWrapper is only traced, so the thread can still start and reject the client
		// with a status response instead of failing here.
		try {
			crypto = new KeyWrapper(params);
		} catch (Exception ex) {
			debug.trace(strings[4],className, strings[46], ex);
			crypto = null;

		}

		debug.exit(strings[4],className, strings[46]);
	}

	/**
	 * Thread entry point; all work happens in processMessages, which returns when the connection
	 * ends or is rejected.
	 */
	public void run(){

		debug.entry(strings[4],className, strings[39] + this.getName());

		processMessages();

		debug.exit(strings[4],className, strings[39] + this.getName());
	}

	/**
	 * Shuts down every registered handler before clearing run, so the handlers stop even while the
	 * receive loop is still blocked waiting for a message.
	 */
	public void dispose(){

		debug.entry(strings[4],className, strings[38]);

		java.util.Enumeration e = table.elements();
		while(e.hasMoreElements())
			((ClientHandler)e.nextElement()).shutdown();
			
		run = false;

		debug.exit(strings[4],className, strings[38]);
	}

	/**
	 * Handles the whole life of the connection. The outer try turns any KeyManagerException or
	 * IOException not caught inside into handler shutdown, an audit record and a transport close.
	 */
	void processMessages(){
			
		debug.entry(strings[4],className, strings[30]);

		try{
			// Records the connection being accepted before anything is read from the client.
			if (audit.isOn(strings[12],strings[25]))
			{
				AuditEvent  evAccess = new 
				AuditEvent( this, 
				            strings[9], 
				            strings[22], 
				            true );
				audit.record(evAccess);
			}

			byte[] receivedMessage = null;
			// the first message decides whether the client is served;
			// later messages are received in the loop below and routed to the handlers
			receivedMessage = trans.receive().getMessageBody();

			if (debug.isOn(strings[4])){
				debug.trace(strings[4],className, strings[30], receivedMessage);
			}

			MessageParser mp = new MessageParser(receivedMessage);

			// Without a KeyWrapper no response can be built normally, so the client gets status
			// (-18, 0x0F) and the connection is dropped before the key block is used.
			if (crypto == null){
				if (audit.isOn(strings[12],strings[36])) {
					AuditEvent  evAccess = new AuditEvent( this, 
					                                       strings[18], 
					                                       strings[32], 
					                                       false);
					evAccess.setDetail(strings[14]);
					audit.record(evAccess);
				}
				statusMessage(receivedMessage, (byte)-18, (byte)0x0F);
				try
				{
					trans.close();
				}
				catch (java.io.IOException ex)
				{
					debug.trace(strings[4],className, strings[30], strings[26] + ex.getMessage());
				}
				return;
			}

			KeyBlock keyBlock = mp.getKeyBlock();
			byte[] WWName = keyBlock.getWWName();
			byte[] DriveName = keyBlock.getDriveName();
			// Same world-wide name and drive name always give the same key, so repeated requests
			// for one drive reuse one handler thread.
			String handlerKey =
			new String(WWName,strings[27])
			+new String(DriveName,strings[27]);

			String strDrive = null;
		        // Falls back to the platform default charset if the named one is unsupported;
		        // strDrive is used only in audit text.
		        try { strDrive = new String (DriveName,strings[2]); }
		        catch (Exception e){ strDrive = new String (DriveName);}

			
			//--- before asking if this entity exists, check that the data key is valid
			if (KeyManagerState.keyValidator.isValidKey(
			      keyBlock.getDataKey(),null)==false)
			{
				// A key that fails validation is rejected before any drive table lookup: status
				// (-18, 0x02), then the transport is closed.
				if (audit.isOn( strings[12],strings[36]))
				{
					AuditEvent  evAccess = new AuditEvent( this, 
					                                       strings[18], 
					                                       strings[24], 
					                                       false);
					evAccess.setDetail( strings[7] + 
					                        keyBlock.getDataKey() + strings[20]);
					audit.record(evAccess);
				}
				statusMessage(receivedMessage, (byte)-18, (byte)0x02);
				try
				{
					trans.close();
				}
				catch (java.io.IOException ex)
				{
					debug.trace(strings[4],className, strings[30], strings[26] + ex.getMessage());
				}
				return;
			}


			// A drive entry marked deleted is treated exactly like a missing one.
			DriveTableEntry DTE = params.getDriveTable().fetchDriveEntry(DriveName, null);
			if((DTE!=null) && (DTE.isDeleted()))
				DTE = null;
			if (DTE==null)
			{
								// Auto-creation happens only when the property is present and
								// equals strings[29], ignoring case; an absent property means
								// unknown drives are rejected.
								String prop = (String)params.getProperties().get(strings[34]);
								if (prop != null)
									debug.trace(strings[4],className, strings[30], strings[16] + prop);

								if (prop != null)
									if (prop.compareToIgnoreCase(strings[29]) == 0){
									try {
										// If either create or save throws, DTE is reset to null,
										// so the drive is rejected below rather than served
										// half-registered.
										DTE = params.getDriveTable().createDriveEntry(WWName, DriveName, null);
										params.getDriveTable().saveDriveEntry(DTE);

										if (audit.isOn( strings[12],
														 strings[25]))
										{
											AuditEvent  evAccess = new AuditEvent( this, 
											                                    strings[18], 
											                                    strings[11] + strDrive + " " + byteArrayToHexString(WWName) + strings[8],
											                                    true);
											audit.record(evAccess);
										}
										
									} catch (KeyManagerException kme) {
										debug.trace(strings[4],className, strings[30], strings[21]);
										DTE = null;
									}
								}
			}

			// Unknown drive on the first message: status (-17, 0x01) and the connection is closed,
			// with no handler created.
			if (DTE == null)
			{
				debug.trace(strings[4],className, strings[30], strings[35]);

				if (audit.isOn( strings[12],
											        strings[36]))
				{
					AuditEvent  evAccess = new AuditEvent( this, 
					                                                 strings[18], 
					                                                 strings[17] + strDrive 
					                                               + " " + byteArrayToHexString(WWName) + strings[31],
					                                                 false);
					evAccess.setDetail(strings[13]);
					audit.record(evAccess);
				}

				statusMessage(receivedMessage, (byte)-17, (byte)0x01);
				try
				{
					trans.close();
				}
				catch (java.io.IOException ex)
				{
					debug.trace(strings[4],className, strings[30], strings[26] + ex.getMessage());
				}


			} else {

				// Fills in the world-wide name on an entry that lacks one, using the value from
				// this request.
				if (DTE.getWWName() == null) {
					DTE.setWWName(WWName);
				}

				// Creates and starts a handler only for a key not yet in the table; otherwise the
				// message joins the existing handler's queue.
				ClientHandler ch = (ClientHandler)table.get(handlerKey);

				if (ch==null)
				{
					ch = 
					new ClientHandler(trans, params, this);
					
					table.put(handlerKey, ch);
					ch.start();
				}

				java.util.LinkedList list = ch.getMessageQueue();

				// Appends hold the list's own lock, the object any other code touching this queue
				// must synchronize on.
				synchronized(list)
				{
					list.addLast(receivedMessage);
				}
				
				if (audit.isOn( strings[12],
											        strings[25]))
				{
					AuditEvent  evAccess = new AuditEvent( this, 
					                             strings[18],
					                             strings[22], 
					                                                 true );
					audit.record(evAccess);
				}

				// Each later message repeats the first message's checks, but an unknown drive here
				// only gets a status reply and the loop goes on.
				while(run)
				{
					try {
						// A failed receive ends the connection: every handler is shut down and the
						// transport closed, but run is not cleared.
						receivedMessage = trans.receive().getMessageBody();
					} catch (com.ibm.keymanager.KeyManagerException kme) {

						Enumeration e = table.elements();
						while(e.hasMoreElements())
							((ClientHandler)e.nextElement()).shutdown();

						try
						{
							trans.close();
						}
						catch (java.io.IOException ex)
						{
							debug.exit(strings[4],className, strings[30], strings[26] +
									            ex.getMessage());

						}

						debug.exit(strings[4],className, strings[30], strings[10] 
							+ kme.getMessage());
						return;
					}


					// Every message is parsed and keyed again, so one connection can address
					// several drives, each with its own handler.
					mp = new MessageParser(receivedMessage);
					keyBlock = mp.getKeyBlock();
					WWName = keyBlock.getWWName();
					DriveName = keyBlock.getDriveName();

					handlerKey =
					new String(WWName,strings[27])
					+new String(DriveName,strings[27]);

					strDrive = null;
					try { strDrive = new String (DriveName,strings[2]); }
					catch (Exception e){ strDrive = new String (DriveName);}

   // Writes the mode records at most once per process; audit failures in this block are ignored so
   // they cannot end the connection.
   if(do_oem_audit_msg_once==false){

     // OEM mode and OEM version mode are exclusive branches; the version branch adds
     // ProtocolConstants.OEM_INFO to the record text.
     if (com.ibm.keymanager.KeyManagerState.keyValidator.isOemMode()) {
	try {
        if (audit.isOn(
                strings[ 12],
                strings[ 25]))
        {
        AuditEvent  evAccess = new AuditEvent(this,
                                              strings[ 18],
                                              messages.getMessage(strings[ 23]) + strings[ 37],
                                              true);
            audit.record(evAccess);
        }
	} catch (KeyManagerException e1) {}
     }
     else if (com.ibm.keymanager.KeyManagerState.keyValidator.isOemVersionMode()) {
	try { 
        if (audit.isOn(
                strings[ 12],
                strings[ 25]))
        {
        AuditEvent  evAccess = new AuditEvent(this,
                                              strings[ 18],
                                              messages.getMessage(strings[ 23])+
strings[ 19]+
ProtocolConstants.OEM_INFO,
                                              true);
           audit.record(evAccess);
        }
	} catch (KeyManagerException e1) {}
     }

	// Written whichever mode branch ran, including when neither did.
	try { 
        if (audit.isOn(
                strings[ 12],
                strings[ 25]))
        {
        AuditEvent  evAccess = new AuditEvent(this,
                                              strings[ 18],
                                              messages.getMessage(strings[ 33]),
                                              true);
             audit.record(evAccess);
        }
	} catch (KeyManagerException e1) {}

	// these audit messages are written only once
	do_oem_audit_msg_once = true;
   }

			//--- before asking if this entity exists, check that the data key is valid
			if (KeyManagerState.keyValidator.isValidKey(
			      keyBlock.getDataKey(),null)==false)
			{
				// An invalid key inside the loop ends the whole connection, not just this request.
				if (audit.isOn( strings[12],
											        strings[36]))
				{
					AuditEvent  evAccess = new AuditEvent( this, 
					                                                     strings[18], 
					                                                     strings[24], 
					                                                     false);
					evAccess.setDetail( strings[7] + 
					                        keyBlock.getDataKey() + strings[20]);
					audit.record(evAccess);
				}
				statusMessage(receivedMessage,(byte)-18,(byte)0x02);
				// dispose runs before the close so that every handler is stopped and the loop flag
				// is cleared first.
				dispose();
				try
				{
					trans.close();
				}
				catch (java.io.IOException ex)
				{
					debug.trace(strings[4],className, strings[30], strings[26] + ex.getMessage());
				}
				return;
			}
			
			// Same lookup and auto-create rules as for the first message.
			DTE = params.getDriveTable().fetchDriveEntry(DriveName, null);
			if((DTE!=null) && (DTE.isDeleted()))
				DTE = null;
			if (DTE==null)
			{
				String prop = (String)params.getProperties().get(strings[34]);
				if (prop != null)
					debug.trace(strings[4],className, strings[30], strings[16] + prop);

				if (prop != null)
					if (prop.compareToIgnoreCase(strings[29]) == 0){
					try {
						DTE = params.getDriveTable().createDriveEntry(WWName, DriveName, null);
						params.getDriveTable().saveDriveEntry(DTE);

						if (audit.isOn( strings[12],
												 strings[25]))
						{
							AuditEvent  evAccess = new AuditEvent( this, 
							                                    strings[18], 
							                                    strings[11] + strDrive + " " + byteArrayToHexString(WWName) + strings[8],
							                                    true);
							audit.record(evAccess);
						}
						
					} catch (KeyManagerException kme) {
						debug.trace(strings[4],className, strings[30], strings[21]);
						DTE = null;
					}
				}
			}

			// Unlike the first message, an unknown drive here leaves the connection open, and
			// audit failures are swallowed.
			if (DTE == null)
			{
				debug.trace(strings[4],className, strings[30], strings[35]);

				try
				{
					if (audit.isOn( strings[12],
												        strings[36]))
					{
						AuditEvent  evAccess = new AuditEvent( this, 
						                                                 strings[18], 
						                                                 strings[17] + strDrive 
						                                               + " " + byteArrayToHexString(WWName) + strings[31],
						                                                 false);
						audit.record(evAccess);
					}
				} catch (KeyManagerException e1) {}

				statusMessage(receivedMessage, (byte)-17, (byte)0x01);



			} else {

				if (DTE.getWWName() == null) {
					DTE.setWWName(WWName);
				}

				// Same get-or-create-and-start step as for the first message, keyed by this
				// message's names.
				ClientHandler ch2 = (ClientHandler)table.get(handlerKey);

				if (ch2==null)
				{
					ch2 = 
					new ClientHandler(trans, params, this);
					
					table.put(handlerKey, ch2);
					ch2.start();
				}

				java.util.LinkedList list2 = ch2.getMessageQueue();

				synchronized(list2)
				{
					list2.addLast(receivedMessage);
				}
				
				if (audit.isOn( strings[12],
											        strings[25]))
				{
					AuditEvent  evAccess = new AuditEvent( this, 
					                            strings[18], 
					                            strings[22], 
					                                                true );
					audit.record(evAccess);
				}
			}
				}
			}

		}catch(KeyManagerException kme){

			// Reached from the first receive or from audit calls outside their own try; handlers
			// are shut down before the transport closes.
			Enumeration e = table.elements();
			while(e.hasMoreElements())
				((ClientHandler)e.nextElement()).shutdown();

			try
			{
				if (audit.isOn( strings[12], 
							strings[36]))
				{
				  AuditEvent  evAccess = new AuditEvent( this, 
				                             strings[18], 
				                             strings[15],
				                             false );
				  audit.record(evAccess);
				}
			} catch (KeyManagerException e1) {}

			try
			{
				trans.close();
			}
			catch (java.io.IOException e1)
			{
				debug.exit(strings[4],className, strings[30], strings[26] +
						e1.getMessage());
			}

			debug.exit(strings[4],className, strings[30], strings[10] 
				+ kme.getMessage());
			
			return;
		} catch (java.io.IOException ioe) {
			// An I/O failure gets the same cleanup; its audit record uses strings[9] and is marked
			// successful, unlike the KeyManagerException path.
			Enumeration e = table.elements();
			while(e.hasMoreElements())
				((ClientHandler)e.nextElement()).shutdown();

			try
			{
				if (audit.isOn( strings[12], 
							strings[36]))
				{
					AuditEvent  evAccess = new AuditEvent( this, 
					                                    strings[9], 
					                                    strings[15], 
					                            true );
					audit.record(evAccess);
				}
			} catch (KeyManagerException e1) {}

			try
			{
				trans.close();
			}
			catch (java.io.IOException e1)
			{
				debug.trace(strings[4],className, strings[30], strings[26] + e1.getMessage());
			}


			debug.exit(strings[4],className, strings[30], strings[28] + ioe.getMessage());
			return;
		}

		debug.exit(strings[4],className, strings[30]);
	}

	/**
	 * Builds and sends a status reply for a request that will not be served. The header and
	 * payload blocks are located in the raw request, and request and type are passed to
	 * ResponseBuilder.
	 */
	void statusMessage(byte[] message, byte request, byte type){

		debug.entry(strings[4],className, strings[42]);

		KeyBlock kb = null;
		ParsedMessage hb = null;
		PayloadBlock pb = null;
		MessageParser mp = null;
		try {
			mp = new MessageParser(message);
			kb = mp.getKeyBlock();
			// Offset just past the key block; the optional blocks are recognised only in the order
			// tested below.
			int off = mp.getOffset();


			// skip the optional blocks that may precede the header block
			if (  (message[off]==(byte)0x21) 
			    & (message[off+1]==(byte)0x00) ) {
			    		// Example: key block ending at 40 with bytes 0x21,0x00 at 40 moves off to
			    		// 52; if bytes 52 and 53 are then 0x20,0x20, off becomes 84 and the header
			    		// is read at 96.
			    		off += 8+4;
			 }

			if (  (message[off]==(byte)0x21) 
			    & (message[off+1]==(byte)0xfe) ) {
			    		off += 4;
			 }

			if (  (message[off]==(byte)0x20) 
			    & (message[off+1]==(byte)0x20) ) {
			    		off += 32;
			 }




			// The header starts 12 bytes past off, and the payload starts right after the header's
			// own length.
			hb = new ParsedMessage(message, off + 12);
			pb = new PayloadBlock(message, off + 12 + hb.getLength());
		}
		catch(Exception mpe){
			debug.trace(strings[4],className, strings[42], strings[41] + mpe.getMessage());
			debug.exit(strings[4],className, strings[42], strings[40]);
			return;
		}

		ResponseBuilder rb = null;
		try
		{
			// A failure here also returns without sending anything, so the client gets no status.
			rb = new ResponseBuilder(kb, hb, pb, (byte)0xFE, (byte)0x70, (byte)0x05, 
							request, type, crypto);
		}
		catch(KeyManagerException kme){
			debug.trace(strings[4],className, strings[42], strings[41] + kme.getMessage());
			debug.exit(strings[4],className, strings[42], strings[40]);
			return;
		}

		message = rb.toByteArray();
		sendMsg(message);
		debug.exit(strings[4],className, strings[42]);
	}

	/**
	 * Wraps the data in a fixed header (1, 1, 0). An IOException is traced and not rethrown, so
	 * callers cannot tell a send failed.
	 */
	void sendMsg(byte[] data){

		debug.entry(strings[4],className, strings[5]);

		MessageHeader msgHeader = new MessageHeader((byte)1,(short)1,(short)0);
		TransportMessage msg = new TransportMessage(msgHeader, data);

		try
		{
			// Sends are serialised on the transport object, the same instance handed to every
			// ClientHandler this Logic creates.
			synchronized(trans)
			{
				trans.send(msg);
			}
		}
		catch(java.io.IOException ioe){
			
			debug.exit(strings[4],className, strings[5], ioe.getMessage());
			return;
		}

		debug.exit(strings[4],className, strings[5]);
	}


	/**
	 * Each byte becomes two HEX characters, high nibble first; byte -1 gives value 255, so index
	 * 15 twice. A null array gives null, and an empty array gives an empty string.
	 */
	public static String byteArrayToHexString(byte[] b) {

		if (b == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer();
		for (int i=0;
			 i<(b.length);
			 i++) {
				 int value = (b[i] & 0x000000FF);
				 char first = HEX.charAt(value/BASE);
				 char second = HEX.charAt(value%BASE);
				 sb.append(first);
				 sb.append(second);
		}
		return sb.toString();
	}

	/**
	 * Writes intSrc big-endian and right-aligned into length bytes. Example: 0xABC gives "abc",
	 * padded to "0abc", so with length 4 the result is {0,0,0x0A,0xBC}. A negative value gives 8
	 * hex digits and needs length 4.
	 */
	public static byte[] IntToByteArray(int intSrc, int length) throws KeyManagerException {

        byte[] ret = new byte[length];
        String hexStringBuffer = Integer.toHexString(intSrc);

        if(hexStringBuffer.length() % 2 == 1)
            hexStringBuffer = "0" + hexStringBuffer;

        // Throws when the significant bytes don't fit; zero needs one byte, because toHexString
        // returns "0", which is padded to "00".
        if ((hexStringBuffer.length()/2)> length)
		throw new KeyManagerException(2,
                        99,
                   strings[ 0]);


        // Leading zero bytes come from the array's default value; only the last hex-length/2
        // positions are written.
        int offset = length-hexStringBuffer.length()/2;
        int byteValue = 0;


        // i is advanced twice per pass, so after the inner increment i is odd and i/2 is the byte
        // index: i=1 writes byte 0, i=3 writes byte 1.
        for( int i = 0; i < hexStringBuffer.length(); i++ )
        {         //  16^ this
                byteValue = Character.digit( hexStringBuffer.charAt( i ), BASE);
                i++;
                byteValue <<= 4;
                byteValue = byteValue | Character.digit( hexStringBuffer.charAt( i ), BASE);
                ret[offset+i/2] = (byte) byteValue;
        }
        return ret;
    }

    /**
     * Inverse of byteArrayToHexString using positions in HEX: two characters per byte. Odd length
     * throws IllegalArgumentException, and null gives an empty array.
     */
    public static byte[] hexStringToByteArray(String s) {
        byte[] b=null;
        if(s!=null){
            if (s.length() % 2 != 0)
                throw new IllegalArgumentException();
            b = new byte[s.length() / 2];
            for (int i = 0, j = 0; j < s.length(); i++) {
                int high = HEX.indexOf(s.charAt(j)) << 4;
                int low = HEX.indexOf(s.charAt(j+1));
                b[i] = (byte) (high | low);
                j += 2;
            }
        }else{
            b = new byte[0];
        }
        return b;
    }

    /**
     * Names of up to 12 characters are space-padded by formatShortDKI. Longer names keep their
     * first three characters as bytes 0-2, and the rest is read as hex into 9 bytes. Example:
     * "XYZ" followed by 16 zeros and "FF" gives bytes 3-10 zero and byte 11 0xFF.
     */
    public static byte[] convertAliasToDki(String name) throws KeyManagerException{

	if ( name.length() <= 12 ) {
        	return formatShortDKI(name);
        }

        byte[] DKI = new byte[12];
        byte[] DKItemp = new byte[3];
        byte[] hwm = null;

	long hwmLong = 0;

	String tempStr = name.substring(0,3);
	// An encoding failure is only printed, leaving the three zero bytes from the new array in
	// place.
	try { DKItemp = tempStr.getBytes(strings[2]); }
	catch (Exception e) { e.printStackTrace();}
	
	System.arraycopy(DKItemp, 0, DKI, 0, DKItemp.length);

	try{
		// Characters from index 3 on must be hex; a parse failure becomes a KeyManagerException.
		hwmLong = (Logic.getDKIhighWaterMark(name)).longValue(); // returns current HWM
	}	  
	catch (Exception ke){
		ke.printStackTrace();
		throw new KeyManagerException(ke);
	}

	try {
		// More than 9 significant bytes makes LongToByteArray throw, which is rewrapped; longValue
		// keeps only the low 64 bits of the parsed number.
		hwm = Logic.LongToByteArray(hwmLong++ , 9); 
	}	
	catch (Exception ke){
		ke.printStackTrace();
		throw new KeyManagerException(ke);
	}
	
	System.arraycopy(hwm,0,DKI, 3, hwm.length);

	return DKI;
    }

    /**
     * Left-pads with spaces to exactly 12 characters, so "AB" becomes ten spaces then "AB".
     * Exactly 12 characters are encoded as they are; longer keys fall through and return an empty
     * array; null throws.
     */
    public static byte[] formatShortDKI(String key) throws KeyManagerException{

	byte[] b = new byte[0];
	if (key != null){
	    if (key.length() < 12){
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i< (12 - key.length()); i++){
		    sb.append(' ');
		}
		sb.append(key);
		try { b = sb.toString().getBytes(strings[2]); }
		catch (Exception e){ b = sb.toString().getBytes();}
	    }
	    else if (key.length() == 12){
		try { b = key.getBytes(strings[2]); }
		catch (Exception e){ b = key.getBytes();}
	    }

	}
	else{
	    throw new KeyManagerException(strings[3]);
	}
	return b;
    }

    /**
     * Parses the text after the first three characters as base 16, so a string of the first three
     * characters followed by "1F" gives 31. A string shorter than 4 characters or one with non-hex
     * digits throws, wrapped as KeyManagerException.
     */
    public static java.math.BigInteger getDKIhighWaterMark(String asciiDKI) throws KeyManagerException {

	java.math.BigInteger hwm = null;
	try{
		hwm = new java.math.BigInteger(asciiDKI.substring(3, asciiDKI.length()), Logic.BASE);
	}
	catch (Exception e){
		e.printStackTrace();
		throw new KeyManagerException(e);
	}
	return hwm;
    }

    /**
     * Same right-aligned big-endian hex conversion as IntToByteArray, but for long values, and
     * overflow throws a plain Exception.
     */
    public static byte[] LongToByteArray(long longSrc, int length) throws Exception{

		byte[] ret = new byte[length];
        String hexStringBuffer = Long.toHexString(longSrc);

        if(hexStringBuffer.length() % 2 == 1)
            hexStringBuffer = "0" + hexStringBuffer;

        if ((hexStringBuffer.length()/2)> length)
		throw new Exception(strings[1]);


        int offset = length-hexStringBuffer.length()/2;
        int byteValue = 0;


        for( int i = 0; i < hexStringBuffer.length(); i++ )
        {         //  16^ this
                byteValue = Character.digit( hexStringBuffer.charAt( i ), BASE);
                i++;
                byteValue <<= 4;
                byteValue = byteValue | Character.digit( hexStringBuffer.charAt( i ), BASE);
                ret[offset+i/2] = (byte) byteValue;
        }
        return ret;

    }

    /**
     * Reverses convertAliasToDki: exactly 12 bytes are required. All-printable bytes give the text
     * with padding spaces trimmed; otherwise the result is the first three characters plus 18 hex
     * characters for bytes 3-11.
     */
    public static String convertDkiToAlias(byte[] DKI)
        throws KeyManagerException{

        String alias = null;

        if(DKI.length != 12)
            throw new KeyManagerException(strings[6] + DKI.length);

        String tempStr = null;
	try {tempStr = new String(DKI,strings[2]); }
	catch (Exception e){ tempStr = new String(DKI);}

        boolean hasNonPrintableChars = false;
        char tempChar;

        for(int i=0; i<tempStr.length(); i++){
            tempChar = tempStr.charAt(i);
            if((tempChar < 32 || tempChar > 126)) { // not in printable range; USASCII 32->126
                hasNonPrintableChars = true;
                break;
            }
	}

	if(!hasNonPrintableChars){
            alias = tempStr.trim();
	}
	else{ // return hex string
            // The first three characters are kept as text even in the hex branch, matching the
            // three-character prefix that convertAliasToDki copies.
            String enterpriseID = tempStr.substring(0, 3);
	    byte[] hexData = new byte[DKI.length - 3];
	    for (int i=0; i<hexData.length; i++){
		hexData[i] = DKI[i+3];
	    }
            String hexString = Logic.byteArrayToHexString(hexData);
	    alias = enterpriseID + hexString;
	}
        return alias;
    }

   /*
    * A one-character string gets its character XORed with 0x20; longer and empty
    * strings are returned unchanged.
    */
   final private static char[] xorChars(String in) {

      char chars[] = in.toCharArray();
      int length;
      do {
         length = chars.length;
         if (length != 1) {
            return chars;
         }
      } while (length == 0);
      chars[0] ^= 0x20;
      
      return chars;
   }
   
  /**
   * method to decode the strings: XORs each character with a repeating five-value key
   */
   final private static String decodeString(char[] literal) {

      // An empty array gives an empty string; results are interned, so equal decoded texts share
      // one String instance.
      int length = literal.length;
      int i = 0;
      if (length == 0) return "";
      do {
         literal[i] ^= (((i%5) == 0) ? 97 : ((i%5) == 1) ? 98 : ((i%5) == 2) ? 40 : ((i%5) == 3) ? 80 : 32);
         i++;
      } while (i < length);
      return new String(literal).intern();
   }

	private static ErrorMessages messages;
	private static String[] strings;

	static {
		// Runs at class load, before any constructor or static helper, so HEX, strings, className
		// and messages are ready for every method above.
		String[] decoded = new String[47];
		HEX = decodeString(xorChars(""));
		decoded[0] = decodeString(xorChars(""));
		decoded[1] = decodeString(xorChars(""));
		decoded[2] = decodeString(xorChars(""));
		decoded[3] = decodeString(xorChars(""));
		decoded[4] = decodeString(xorChars(""));
		decoded[5] = decodeString(xorChars(""));
		decoded[6] = decodeString(xorChars(""));
		decoded[7] = decodeString(xorChars(""));
		decoded[8] = decodeString(xorChars(""));
		decoded[9] = decodeString(xorChars(""));
		decoded[10] = decodeString(xorChars(""));
		decoded[11] = decodeString(xorChars(""));
		decoded[12] = decodeString(xorChars(""));
		decoded[13] = decodeString(xorChars(""));
		decoded[14] = decodeString(xorChars(""));
		decoded[15] = decodeString(xorChars(""));
		decoded[16] = decodeString(xorChars(""));
		decoded[17] = decodeString(xorChars(""));
		decoded[18] = decodeString(xorChars(""));
		decoded[19] = decodeString(xorChars(""));
		decoded[20] = decodeString(xorChars(""));
		decoded[21] = decodeString(xorChars(""));
		decoded[22] = decodeString(xorChars(""));
		decoded[23] = decodeString(xorChars(""));
		decoded[24] = decodeString(xorChars(""));
		decoded[25] = decodeString(xorChars(""));
		decoded[26] = decodeString(xorChars(""));
		decoded[27] = decodeString(xorChars(""));
		decoded[28] = decodeString(xorChars(""));
		decoded[29] = decodeString(xorChars(""));
		decoded[30] = decodeString(xorChars(""));
		decoded[31] = decodeString(xorChars(""));
		decoded[32] = decodeString(xorChars(""));
		decoded[33] = decodeString(xorChars(""));
		decoded[34] = decodeString(xorChars(""));
		decoded[35] = decodeString(xorChars(""));
		decoded[36] = decodeString(xorChars(""));
		decoded[37] = decodeString(xorChars(""));
		decoded[38] = decodeString(xorChars(""));
		decoded[39] = decodeString(xorChars(""));
		decoded[40] = decodeString(xorChars(""));
		decoded[41] = decodeString(xorChars(""));
		decoded[42] = decodeString(xorChars(""));
		decoded[43] = decodeString(xorChars(""));
		decoded[44] = decodeString(xorChars(""));
		decoded[45] = decodeString(xorChars(""));
		decoded[46] = decodeString(xorChars(""));
		// The table is published only after all 47 entries are filled.
		strings = decoded;
		className = decodeString(xorChars(""));
		do_oem_audit_msg_once = false;
		// The ErrorMessages instance is used for the mode audit texts in processMessages.
		messages = ErrorMessages.getInstance(decodeString(xorChars("")));
	}
}
