/*
 * Carries an encrypted chat payload as the text of an encrypted element in the ccping:en namespace
 * and reads it back through the nested Provider. After decryption, parseDecryptedText runs the
 * plain text through one shared pull parser. It recognises a contact card, a map location, a file
 * transfer or a file link, and fills an EncryptedInfo with the matching object and type code.
 * EncryptedInfo then turns that type into a history type, a JSON extra string and a file option,
 * each with a fallback when nothing was recognised.
 */
package com.privotra.xmpp;

import android.util.Log;

import com.privotra.thetachat.beans.AttachInfo;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.db.DbProvider;
import com.privotra.thetachat.util.JsonUtils;
import com.privotra.thetachat.util.StrUtils;

import java.io.IOException;
import java.io.StringReader;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.packet.ContactInfo;
import org.jivesoftware.smackx.packet.LocationInfo;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Encrypted implements PacketExtension {
	public static final String XMLNS = "ccping:en";
	/**
	 * Raw payload text; toXML appends it without escaping, so it must already be valid element
	 * content.
	 */
	public String message;
	
	public Encrypted() {
	}
	
	public Encrypted(String message) {
		this.message = message;
	}
	@Override
	public String getElementName() {
		return "encrypted";
	}

	@Override
	public String getNamespace() {
		return XMLNS;
	}
	
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		// For a message "abc" this yields <encrypted xmlns="ccping:en">abc</encrypted>.
		buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\"").append(">")
			.append(this.message).append("</").append(getElementName()).append(">");
		return buf.toString();
	}
	
	/**
	 * Type codes held in EncryptedInfo; TYPE_OTHER means the payload matched none of the known
	 * tags.
	 */
	private static final int TYPE_OTHER = 0;
	private static final int TYPE_CONTACT = 1;
	private static final int TYPE_LOCATION = 2;
	private static final int TYPE_FILETRANSFER = 3;
	private static final int TYPE_FILE = 4;
	
	/**
	 * One parser is created lazily and reused, and each makeXmlPullParser call replaces its input,
	 * so a parse still in progress loses its place if another starts.
	 */
	private static XmlPullParser xpp = null;
	
	private static XmlPullParser makeXmlPullParser(String str) {
		try {
			if (xpp == null) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				xpp = factory.newPullParser();
			}
			xpp.setInput(new StringReader(str));
		} catch (XmlPullParserException e) {
			// Dropping the parser on failure makes parseDecryptedText return null, and the next
			// call builds a fresh parser.
			xpp = null;
			e.printStackTrace();
		}
		return xpp;
	}
	
	public static class EncryptedInfo {
		/**
		 * Starts as TYPE_OTHER and changes when parseDecryptedText meets a known start tag.
		 */
		private int typeEncrypted = TYPE_OTHER;
		
		public ContactInfo contactInfo = null;
		public LocationInfo locationInfo = null;
		public MessageCCPingTransfer ccPingTransfer = null;
		public CCPingFile dropboxFile = null;
		
		public int getTypeEncrypted() {
			return typeEncrypted;
		}
		public void setTypeEncrypted(int typeEncrypted) {
			this.typeEncrypted = typeEncrypted;
		}
		
		/**
		 * Contact and location map to fixed codes; transfers and files return the attach type
		 * parsed from their type attribute. The result is -1 when nothing was recognised or the
		 * object is missing.
		 */
		public int getHistoryType() {
			switch (typeEncrypted) {
			case TYPE_CONTACT:
				return 7;
				
			case TYPE_LOCATION:
				return 8;
				
			case TYPE_FILETRANSFER:
				if (ccPingTransfer != null)
					return ccPingTransfer.type;
				break;
				
			case TYPE_FILE:
				if (dropboxFile != null)
					return dropboxFile.type;
				break;
				
			default:
				break;
			}
			
			return -1;
		}
		
		/**
		 * Returns null for plain payloads or a missing object. Otherwise it returns the recognised
		 * object serialised by JsonUtils, with files going through AttachInfo first.
		 */
		public String getStringExtra() {
			String extra = null;
			
			switch (typeEncrypted) {
			case TYPE_CONTACT:
				if (contactInfo != null)
					extra = JsonUtils.buildContact(contactInfo);
				break;
				
			case TYPE_LOCATION:
				if (locationInfo != null)
					extra = JsonUtils.buildLocation(locationInfo);
				break;
				
			case TYPE_FILETRANSFER:
				if (ccPingTransfer != null) {
					AttachInfo attach = AttachInfo.create(ccPingTransfer);
					extra = JsonUtils.buildAttach(attach);
				}
				break;	
				
			case TYPE_FILE:
				if (dropboxFile != null) {
					AttachInfo attach = AttachInfo.create(dropboxFile);
					extra = JsonUtils.buildAttach(attach);
				}
				break;
				
			default:
				break;
			}
			
			return extra;
		}
		
		/**
		 * Returns -1 for anything that is not a file, 2 for a file transfer and 1 for a file link.
		 */
		public int getOptionFile() {
			int option = -1;
			
			switch (typeEncrypted) {
			case TYPE_FILETRANSFER:
				option = 2;
				break;
			case TYPE_FILE:
				option = 1;
				break;
			}
			return option;
		}
	}
	
	/**
	 * Returns null only when the parser cannot take the input; otherwise it returns an
	 * EncryptedInfo, of TYPE_OTHER if no known tag appeared. Parse errors stop the loop but still
	 * return whatever was read so far.
	 */
	public static EncryptedInfo parseDecryptedText(String decrypted) {
		XmlPullParser xpp = makeXmlPullParser(decrypted);
		if (xpp == null)
			return null;
		EncryptedInfo info = new EncryptedInfo();
		boolean done = false;
			        
		while (!done){
			int eventType;
			try {
				Log.e("Note", "run.....");
				eventType = xpp.next();
		        String tagname = xpp.getName();
		        
				if(eventType == XmlPullParser.START_TAG) {							//start element
					// A contact start tag fixes the type; item children are collected only while
					// that type holds, so items outside a contact are ignored.
					if (tagname.equals("contact")) {
						info.setTypeEncrypted(TYPE_CONTACT);
						info.contactInfo = new ContactInfo();
						info.contactInfo.last = xpp.getAttributeValue(null, "last");
						info.contactInfo.first = xpp.getAttributeValue(null, "first");
						continue;
					} else if (info.getTypeEncrypted() == TYPE_CONTACT && tagname.equals("item")) {
						ContactInfo.Item item = new ContactInfo.Item();
						item.jid = xpp.getAttributeValue(null, "jid");
						item.number = xpp.getAttributeValue(null, "number");
						item.userid = xpp.getAttributeValue(null, "userid");
						info.contactInfo.items.add(item);
						continue;
					} 
					else if (tagname.equals("location")) {
						// x and y are required; a missing or non-numeric value ends parsing
						// without a location.
						String xs = xpp.getAttributeValue(null, "x");
						String ys = xpp.getAttributeValue(null, "y");
						if (xs == null || ys == null)
							break;
						double x, y;
						try {
							x = Double.parseDouble(xs);
							y = Double.parseDouble(ys);
						} catch (NumberFormatException e) {
							e.printStackTrace();
							break;
						}
						info.setTypeEncrypted(TYPE_LOCATION);
						
						info.locationInfo = new LocationInfo(x, y);
						continue;
					} else if (tagname.equals("filetransfer")) {
						info.setTypeEncrypted(TYPE_FILETRANSFER);
						
						info.ccPingTransfer = new MessageCCPingTransfer();
						info.ccPingTransfer.name = xpp.getAttributeValue(null, "name");
						info.ccPingTransfer.size = StrUtils.parseLong(xpp.getAttributeValue(null, "size"), 0);
						info.ccPingTransfer.type = DbProvider.History.Type.getAttachType(xpp.getAttributeValue(null, "type"));
						info.ccPingTransfer.key = xpp.getAttributeValue(null, "key");
						// The download address is derived from the key rather than read from the
						// payload.
						info.ccPingTransfer.url = RemoteMethods.get(RemoteMethods.GetFileTransfer, info.ccPingTransfer.key);
						continue;
					}  else if (tagname.equals("file")) {
						info.setTypeEncrypted(TYPE_FILE);
						
						info.dropboxFile = new CCPingFile();
						info.dropboxFile.url = xpp.getAttributeValue(null, "url");
						info.dropboxFile.type = DbProvider.History.Type.getAttachType(xpp.getAttributeValue(null, "type"));
						info.dropboxFile.name = xpp.getAttributeValue(null, "name");
						info.dropboxFile.size = StrUtils.parseLong(xpp.getAttributeValue(null, "size"), 0);
						continue;
					}
				} else if(eventType == XmlPullParser.END_TAG) {						//end element
					switch (info.getTypeEncrypted()) {
					case TYPE_OTHER:
						done = true;
						break;
					case TYPE_CONTACT:
						if (tagname.equals("contact")) 
							done = true;
						break;
					case TYPE_LOCATION:
						if (tagname.equals("location")) 
							done = true;
						break;
					case TYPE_FILETRANSFER:
						if (tagname.equals("filetransfer")) 
							done = true;
						break;
					case TYPE_FILE:
						if (tagname.equals("file")) 
							done = true;
						break;
					default:
						break;
					}
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					done = true;
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				break;
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
		
		// Logging records only the recognised type, not the content.
		if (info != null) {
			switch (info.getTypeEncrypted()) {
			case TYPE_OTHER:
				Log.d("ParseTest", "original");
				break;
			case TYPE_CONTACT:
				Log.d("ParseTest", "contact");
				break;
			case TYPE_LOCATION:
				Log.d("ParseTest", "location");
				break;
			case TYPE_FILETRANSFER:
				Log.d("ParseTest", "ccping file transfer");
				break;
			case TYPE_FILE:
				Log.d("ParseTest", "dropbox file transfer");
				break;
			default:
				break;
			}
		}
		
		return info;
	}
	
	public static class Provider implements PacketExtensionProvider{
		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			Encrypted obj = new Encrypted();
			if (parser.getName().equals("encrypted")) {
				// nextText returns the element's text and leaves the parser on its end tag; any
				// other element name yields an Encrypted with a null message.
				obj.message = parser.nextText();
			}
			return obj;
		}
	}
}
