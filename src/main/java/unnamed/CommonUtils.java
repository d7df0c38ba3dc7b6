/*
 * Static helpers for a client that parses compact timestamps, dumps mail item fields for
 * debugging, runs case-insensitive prefix tests, fetches a URL over HTTP and sends SMS text
 * messages. The network helpers share the one log taken from LogCanvas when the class loads.
 * httpGet and sendSms each open a Connector connection and close it in a finally block. httpGet
 * hands the stream to readAll, which decodes the whole body before it is returned.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Methode: Diese Klasse enthält Hilfmethoden
 */
public final class CommonUtils {

	/**
	 * Obtained once when the class loads; every logging call in the class goes through this
	 * instance.
	 */
	private static LogCanvas log = LogCanvas.getInstance();
	
	
	/**
	 * @param dateString of the form yyyyMMdd'T'HHmm
	 * @return the converted date or null
	 */
	public static Date parseDate(String dateString) {
		// Thirteen characters match yyyyMMdd'T'HHmm; index 8, the 'T', is skipped by the substring
		// ranges below.
		if (dateString.length() != 13)	return null;
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, Integer.parseInt(dateString.substring(0, 4)));
		// Calendar months start at zero, so the digits 03 become 2.
		calendar.set(Calendar.MONTH, Integer.parseInt(dateString.substring(4, 6))-1);
		calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateString.substring(6, 8)));
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateString.substring(9, 11)));
		calendar.set(Calendar.MINUTE, Integer.parseInt(dateString.substring(11, 13)));
		return calendar.getTime();
	}	
	

	/**
	 * Test: outputs more indepth information about the mail message
	 */
	public static String describeMessage(SyncItemData item) {
		StringBuffer sb = new StringBuffer();
		// A missing read flag defaults to true, so the item is then shown as unread.
		sb.append("[unread] = "); 	sb.append(item.getBoolean(ResourceCodes.epsilonCode4, true)); 
		sb.append("\n[sub] = "); 	sb.append(item.getString(ResourceCodes.epsilonCode1));
		sb.append("\n[sender] = "); sb.append(item.get(ResourceCodes.epsilonCode5));
		sb.append("\n[imprtance] = "); sb.append(item.getString(ResourceCodes.epsilonCode12));
		sb.append("\n[date] = ");	sb.append(item.getDate(ResourceCodes.epsilonCode3));		
		return sb.toString();
	}	
	
	/**
	 * @return true if any of the elements of match starts with s (ignoring case).
	 * false otherwise.
	 */
	public static final boolean startsWithAny(String s, String[] match) {
		if (match == null)
			return false;
		// Here s is the prefix being sought; an element shorter than s cannot start with it, and
		// an empty s matches every non-null element.
		int len = s.length();
		for (int i = 0; i < match.length; i++) {
			if ((match[i] != null) && (match[i].length() >= len)
					&& (match[i].toLowerCase().startsWith(s.toLowerCase()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if s starts with match (ignoring case).
	 * false otherwise.
	 */
	public static final boolean startsWithIgnoreCase(String match, String s) {
		// Here match is the prefix and s the text; a null s gives false.
		if ((s != null) && (s.length() >= match.length())
			&& (s.toLowerCase().startsWith(match.toLowerCase()))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Public interface to send an HTTP GET request
	 *
	 * @param urlPrefix the first part of the URL
	 * @param relUrl the parameters
	 */
	public static String httpGet(String urlPrefix, String relUrl) throws Exception {

		HttpConnection conn = null;
		InputStream isAux = null;
		String result = "";
		
		try {
			log.debug("Sending HTTP: " + urlPrefix + relUrl);
			// The two parts are joined as they are, so relUrl must carry its own separator.
			conn = (HttpConnection)Connector.open((urlPrefix + relUrl));
			int rc = conn.getResponseCode();
			// Any status other than 200 becomes an IOException, which the catch below logs and
			// rethrows.
			if (rc != HttpConnection.HTTP_OK) {
				throw new IOException("Error " + rc);
			}
			final InputConnection inCon = conn;
			isAux = inCon.openInputStream();
			result = readAll(isAux);
			log.debug("HTTP Response: " + result);

		} catch (IOException ioe) {
			log.errorWithCause("Exception while sending HTTP Request :", ioe);
			throw ioe;
		} catch (Exception e) {
			log.errorWithCause("Exception while sending HTTP Request ", e);
		} finally {
			// Separate try blocks let the connection close even when closing the stream fails.
			try {
				if (isAux != null) isAux.close();
			} catch (IOException e) {
			}
			try {
				if (conn != null) conn.close();
			} catch (IOException e) {
			}
		}
		
		return result;
	}
	
	
	/**
	 * Reads all input in UTF8
	 */	
	private static String readAll(InputStream is) throws IOException {
		InputStreamReader isr;
		try {
			isr = new InputStreamReader(is, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default encoding when UTF-8 is not supported.
			isr = new InputStreamReader(is);
		}
		StringBuffer message = new StringBuffer();
		int ch;
		// A read error is passed to the caller, so no partial body is returned.
		while ((ch = isr.read()) != -1) {
			message.append((char) ch);
		}

		return message.toString();

	}	
	
	/**
	 * Sends message to destination. 
	 * @param destination sms://Nummer
	 */
	public static boolean sendSms(String destination, String message) {

		if (!destination.startsWith("sms://")) {
			destination = "sms://" + destination;
		}

		MessageConnection con = null;
		try {
			log.debug("Sending SMS: " + message);
			con = (MessageConnection)Connector.open(destination);
			TextMessage txtMsg = (TextMessage)con.newMessage(MessageConnection.TEXT_MESSAGE);
			txtMsg.setPayloadText(message);
			con.send(txtMsg);
		} catch (ConnectionNotFoundException e) {
			log.errorWithCause("Could not open SMS connection to " + destination, e);
			return false;
		} catch (IOException ioe) {
			log.errorWithCause("IOException while sending SMS to " + destination, ioe);
			return false;
		} catch (SecurityException se) {
			log.errorWithCause("SecurityException while sending SMS to " + destination, se);
			return false;
		} catch (Exception e) {
			log.errorWithCause("Exception while sending SMS to " + destination, e);
			return false;
		} finally {
			// Runs after both success and failure; an error while closing is ignored and leaves
			// the result unchanged.
			if (con != null) {
				try {
					con.close();
				} catch (IOException e) {
				}
			}
		}
		// Reached only when send returned without throwing.
		return true;
	}	
	
	
}
